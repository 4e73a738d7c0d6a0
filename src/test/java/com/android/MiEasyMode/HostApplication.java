package com.android.MiEasyMode;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyModeAPI.MiEasyModeAPIService;

import hf.weather.WeatherProvider;

import org.robolectric.Robolectric;

/**
 * The host's part, done as the device would before the program starts: the companion app's
 * service and the weather provider (stand-ins from stubs/) and the speech engine's package entry.
 * Then LauncherApplication starts as it is.
 */
public class HostApplication extends LauncherApplication {
    public static MiEasyModeAPIService apiService;

    @Override
    public void onCreate() {
        apiService = Robolectric.setupService(MiEasyModeAPIService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.MiEasyModeAPI.MiEasyModeAPIService"),
                new ComponentName("com.android.MiEasyModeAPI", MiEasyModeAPIService.class.getName()),
                apiService.onBind(null));
        Robolectric.setupContentProvider(WeatherProvider.class, "hf.weather");
        PackageInfo tts = new PackageInfo();
        tts.packageName = "com.iflytek.tts";
        shadowOf(getPackageManager()).installPackage(tts);
        super.onCreate();
    }
}
