/*
 * Before the launcher's own startup runs, onCreate uses Robolectric shadows of this context and
 * its package manager to register the services the program binds to, the content providers it
 * queries, the package entries it looks up and one mounted storage volume. All registration
 * happens first and super.onCreate comes last, so whatever LauncherApplication touches at startup
 * already resolves. The nested classes are Robolectric shadows which, where applied, change
 * platform behaviour: service-intent validation by target SDK, country detection from the default
 * locale, refusal of CALL_PRIVILEGED starts and the SMS subscription id. The two static fields
 * keep the created service instances so tests can reach them.
 */
package com.android.MiEasyMode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.location.Country;
import android.location.CountryDetector;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.storage.StorageManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyModeAPI.MiEasyModeAPIService;
import com.android.phone.easymode.PhoneEasyModeService;
import com.android.providers.calllog.CallLogProvider;
import com.android.providers.contacts.ContactsProvider;
import com.android.providers.media.MediaProvider;
import com.android.providers.telephony.MmsSmsProvider;

import hf.weather.WeatherProvider;

import org.zx.AuthComp.AccountService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.ShadowSmsManager;

import talletia.com.cn.providers.numberlocatorprovider.NumberLocatorProvider;

import java.util.Locale;

/**
 * The host's part, done as the device would before the program starts: the companion app's
 * service, the account app's service, the phone app's easy-mode service, the weather, contacts,
 * media, messages, call-log and number-locator providers (stand-ins from stubs/), the package
 * entries, each with its apk, of the speech engine, the weather app (com.hf) and the number
 * locator, and the phone's shared storage.
 * Then LauncherApplication starts as it is.
 */
public class HostApplication extends LauncherApplication {
    /**
     * The instance whose onBind result is handed to any bindService call with the companion
     * action, so a test sees the same object the program is bound to.
     */
    public static MiEasyModeAPIService apiService;
    /**
     * Kept for the same reason as apiService; its binder answers the action-only intent registered
     * below.
     */
    public static AccountService accountService;

    @Override
    public void onCreate() {
        // setupService runs the service's onCreate before onBind(null) takes its binder; the
        // binder is then tied to an intent that names only an action, so bindService with that
        // action connects to the given component and gets this binder.
        apiService = Robolectric.setupService(MiEasyModeAPIService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.MiEasyModeAPI.MiEasyModeAPIService"),
                new ComponentName("com.android.MiEasyModeAPI", MiEasyModeAPIService.class.getName()),
                apiService.onBind(null));
        Robolectric.setupContentProvider(WeatherProvider.class, "hf.weather");
        // The authority string lists three authorities separated by semicolons, the platform's
        // form for one provider serving several.
        Robolectric.setupContentProvider(MmsSmsProvider.class, "sms;mms;mms-sms");
        // Only a package entry with a source path is added; the entry declares no activities,
        // services or providers.
        installApp(this, "com.iflytek.tts");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Built inline rather than with installApp because its sourceDir is a system priv-app
        // path, not the /data/app form installApp writes.
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.android.phone.easymode";
        phone.applicationInfo = new ApplicationInfo();
        // its classes are on this host's class path, where the program's class loader finds them
        phone.applicationInfo.sourceDir = "/system/priv-app/PhoneEasyMode/PhoneEasyMode.apk";
        // PhoneTest removes this entry to run the card without the phone app, while the service
        // binding registered below stays in place.
        shadowOf(getPackageManager()).installPackage(phone);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.phone.easymode.PhoneEasyModeService"),
                new ComponentName(phone.packageName, PhoneEasyModeService.class.getName()),
                Robolectric.setupService(PhoneEasyModeService.class).onBind(null));
        installApp(this, "com.hf");
        accountService = Robolectric.setupService(AccountService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("org.zx.AuthComp.IMyService"),
                new ComponentName("org.zx.AuthComp", AccountService.class.getName()),
                accountService.onBind(null));
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // One volume rooted at the external storage directory, owned by the current user and
        // already mounted, so StorageManager queries report it as available.
        shadowOf(getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "internal", Environment.getExternalStorageDirectory(), "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        // setupContentProvider only answers queries made through the content resolver; the package
        // entry and the ProviderInfo below also let package-manager lookups by this authority find
        // the provider's class and package.
        Robolectric.setupContentProvider(NumberLocatorProvider.class,
                NumberLocatorProvider.AUTHORITY);
        installApp(this, NumberLocatorProvider.AUTHORITY);
        ProviderInfo locator = new ProviderInfo();
        // Authority and package name are both AUTHORITY, matching the package installed just
        // above.
        locator.authority = locator.packageName = NumberLocatorProvider.AUTHORITY;
        locator.name = NumberLocatorProvider.class.getName();
        shadowOf(getPackageManager()).addOrUpdateProvider(locator);
        // Last, so LauncherApplication's startup finds every service, provider and package above
        // already in place.
        super.onCreate();
    }

    /** The package entry of an installed app, with its apk as every package on a device has. */
    public static void installApp(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        // For a package name "abc" the path is "/data/app/abc-1/base.apk".
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "-1/base.apk";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * The device's rule for service intents by target SDK: an intent naming only its action, as
     * the companion service's, is allowed below SDK 21 (the manifest targets 19).
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Sdk19ContextImpl extends ShadowContextImpl {
        @Implementation
        @Override
        protected void validateServiceIntent(Intent service) {
            // targetSdkVersion is read from the running application on every call, so the rule
            // follows whatever the loaded manifest declares.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
                super.validateServiceIntent(service);
            }
        }
    }

    /**
     * The device's country detector, which falls back on the locale when nothing better is known.
     */
    @Implements(value = CountryDetector.class, isInAndroidSdk = false)
    public static class LocaleCountryDetector {
        @Implementation
        protected Country detectCountry() {
            // The ISO code comes from the default locale at call time, so Locale.CHINA gives "CN";
            // a locale without a country gives an empty code.
            return new Country(Locale.getDefault().getCountry(), Country.COUNTRY_SOURCE_LOCALE);
        }
    }

    /**
     * The device's rule for CALL_PRIVILEGED: only the system may start it; other apps get a
     * SecurityException.
     */
    @Implements(Instrumentation.class)
    public static class CallPrivilegedRule extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who,
                IBinder contextThread, IBinder token, Activity target, Intent intent,
                int requestCode, Bundle options) {
            // Only the action is compared, so data, component and flags make no difference;
            // because the check runs before super, a refused intent is never recorded as started.
            if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction())) {
                throw new SecurityException("Permission Denial: CALL_PRIVILEGED");
            }
            // Every other intent goes through Robolectric's recording, so peekNextStartedActivity
            // and similar checks still see it.
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode,
                    options);
        }
    }

    /**
     * The device's SMS service, which names the default subscription that a message is split
     * for; the texts are recorded as Robolectric's SmsManager records them.
     */
    @Implements(SmsManager.class)
    public static class DeviceSmsManager extends ShadowSmsManager {
        @Implementation
        protected int getSubscriptionId() {
            // Read at each call rather than fixed when the manager is obtained, so a change of the
            // default SMS subscription shows on the next call.
            return SubscriptionManager.getDefaultSmsSubscriptionId();
        }
    }
}
