/*
 * Builds an eight-row settings list from parallel arrays of titles, subtitles, view ids and launch
 * intents that share one index order (0 switcher, 1 Wi-Fi, 2 mobile data, 3 emergency call, 4
 * general settings, 5 share, 6 about, 7 feedback). Clicking a row starts the intent stored in its
 * tag. The Wi-Fi, data and emergency rows also carry check boxes that switch Wi-Fi through
 * WifiManager, switch mobile data through a reflected ConnectivityManager method, and store a
 * preference. Between onResume and onPause a broadcast receiver keeps the Wi-Fi and data boxes in
 * step with system state. Each resume also rereads state and rebuilds the intents and row
 * bindings.
 */
package com.android.MiEasyMode.ESettings;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.ELockScreen.EmergencyHelper;
import com.android.MiEasyMode.ELockScreen.EmergencySecondSettings;
import com.android.MiEasyMode.ESwitcher.ESwitcherActivity;
import com.android.MiEasyMode.R;
import com.talletia.feedback.sdk.FeedbackManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class DesktopSettings extends BaseActivity
{
    /**
     * Holds the emergency-call flag under the key carried in the emergency check box's tag.
     */
    private SharedPreferences preferences;
    /**
     * views, viewIDs, titleStrings, subTitleStrings and intents are parallel arrays, so index i in
     * each describes the same row.
     */
    private RelativeLayout[] views;
    private int[] viewIDs;
    private String[] titleStrings;
    private String[] subTitleStrings;
    private Intent[] intents;
    private boolean showFeedBack;
    WifiManager wManager;
    ConnectivityManager mConnectivityManager;
    CompoundButton wifiButton;
    CompoundButton dataButton;
    CompoundButton emergencyButton;
    IntentFilter mIntentFilter;
    NetworkConnectChangedReceiver netChangeReceiver;
    FeedbackManager feedbackManger;
    private Locale mCurrentLocale;
    
    /**
     * Binds each row to its title, optional subtitle and launch intent, then wires the three check
     * boxes. It must run after initIntents, because it copies intents[i] into each row's tag. It
     * runs again on every resume, so the tags pick up freshly built intents.
     */
    private void initFields()
    {
        preferences = getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", MODE_PRIVATE);
        for (int i = 0; i < titleStrings.length; i++)
        {
            views[i] = (RelativeLayout)findViewById(viewIDs[i]);
            ((TextView)views[i].findViewById(R.id.text)).setText(titleStrings[i]);
            views[i].setTag(intents[i]);
            views[i].setOnClickListener(clickListener);
            // A null or empty subtitle leaves the subtitle view in its layout state.
            if (subTitleStrings[i] != null && ! subTitleStrings[i].equals(""))
            {
                TextView subtitle = (TextView)views[i].findViewById(R.id.subtitle);
                subtitle.setText(subTitleStrings[i]);
                subtitle.setVisibility(View.VISIBLE);
            }
        }
        if (! showFeedBack)
        {
            // The feedback row is last in every array, so hiding the final view removes just that
            // row.
            views[views.length - 1].setVisibility(View.GONE);
        }
        //emergency call button
        emergencyButton = (CompoundButton)views[3].findViewById(R.id.checkbox);
        // The tag doubles as the preference key: checkedChangeListener writes it and initState
        // reads it back.
        emergencyButton.setTag("Settings_emergency_call");
        emergencyButton.setOnCheckedChangeListener(checkedChangeListener);
        //Wifi
        wifiButton = (CompoundButton)views[1].findViewById(R.id.checkbox);
        wifiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The enabled guard lets code change the box while it is disabled without
                // switching Wi-Fi. getWifiState and the receiver disable the box before each
                // programmatic setChecked for this reason.
                if (buttonView.isEnabled())
                {
                    wManager.setWifiEnabled(isChecked);
                }
            }
        });
        //Data
        dataButton = (CompoundButton)views[2].findViewById(R.id.checkbox);
        dataButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (buttonView.isEnabled())
                {
                    // setMobileDataEnabled is looked up by name at run time with one boolean
                    // parameter. Any lookup or invocation failure is only printed, and the box
                    // stays as the user left it.
                    final Class<?> conmanClass = mConnectivityManager.getClass();
                    Class<?>[] aClasses = {boolean.class};
                    try
                    {
                        final Method setMobileDataEnabledMethod = conmanClass.getMethod("setMobileDataEnabled", aClasses);
                        setMobileDataEnabledMethod.invoke(mConnectivityManager, isChecked);
                    }
                    catch (NoSuchMethodException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InvocationTargetException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * Rebuilds the intent table on every call. Index 2 stays null, so clickListener's null-tag
     * check ignores clicks on the data row. Index 7 is an empty intent, because feedback clicks
     * are handled by view id instead.
     */
    private void initIntents()
    {
        intents = new Intent[titleStrings.length];
        Intent intent = new Intent(getApplicationContext(), ESwitcherActivity.class);
        intents[0] = intent;
        intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory("android.intent.category.VOICE_LAUNCH");
        intents[1] = intent;
        int secondId = 1;
        SharedPreferences sharedPreferences = this.getSharedPreferences("LOCK_EMERGENCY_PEFERENCE", MODE_PRIVATE);
        // A stored value of 1, or no stored value at all, opens EmergencyHelper; any other value,
        // for example 2, opens EmergencySecondSettings.
        secondId = sharedPreferences.getInt("emergency_first_setting", 1);
        if (secondId == 1)
        {
            intent = new Intent(this, EmergencyHelper.class);
        }
        else
        {
            intent = new Intent(this, EmergencySecondSettings.class);
        }
        intents[3] =intent;
        intent = new Intent(this, DesktopSettingsCommon.class);
        intents[4] = intent;
        intents[5] = new Intent();
        intents[5].setClass(getApplicationContext(), EShare.class);
        intents[6] = new Intent();
        intents[6].setClass(getApplicationContext(), About.class);
        intents[7] = new Intent();
    }
    
    /**
     * Relies on initFields having already created the check boxes. The emergency box defaults to
     * checked when nothing has been stored.
     */
    private void initState()
    {
        emergencyButton.setChecked(preferences.getBoolean("Settings_emergency_call", true));
        getDataState();
        getWifiState();
    }

    private static final String TAG = "DesktopSettings";
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // commit writes synchronously, so the flag is saved before the listener returns.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean((String)buttonView.getTag(), isChecked);
            editor.commit();
        }
    };
    
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            // The general-settings row is started for a result with request code 987, which
            // onActivityResult watches for so it can reload this screen.
            if (v.getId() == R.id.normal_settings)
            {
                try
                {
                    
                    startActivityForResult((Intent)v.getTag(), 987);
                }
                catch (ActivityNotFoundException e)
                {
                    AppLog.i(TAG, "DesktopSettings-startActivityForResult-e=" + e);
                }
            }
            else if (v.getId() == R.id.feedback)
            {
                AppLog.i("feedback", "v.getId() == R.id.feedback");
                feedbackManger.feedback();
            } 
            else if (v.getTag() != null)
            {
                try
                {
                    startActivity((Intent)v.getTag());
                }
                catch (ActivityNotFoundException e)
                {
                    AppLog.i(TAG, "DesktopSettings-startActivity-e=" + e);
                }
            }
        }
    };

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When the general-settings screen returns, this activity finishes and relaunches its own
        // launching intent. Transitions are zeroed both before and after finish, and the
        // no-animation flag is added, so the swap is not animated. Any other request code is
        // ignored.
        if (requestCode == 987)
        {
            Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                AppLog.i(TAG, "DesktopSettings-startActivity-e=" + e);
            }
        }
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.i(TAG, "------onCreate-----");
        setContentLayout(R.layout.launcher_desktop_settings);
        setTitle(R.string.launcher_desktop_settings);
        // Same rule as the update flag: any value other than "false" keeps the feedback row
        // visible.
        showFeedBack = !getString(R.string.launcher_show_things_about_network).equals("false");
        wManager = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
        mConnectivityManager = (ConnectivityManager)getSystemService(
              Context.CONNECTIVITY_SERVICE);
        titleStrings = new String[]{
                getString(R.string.launcher_menu_one_two),
                getString(R.string.launcher_wifi_setting),
                getString(R.string.launcher_data_setting),
                getString(R.string.launcher_emergency), 
                getString(R.string.launcher_normal_settings),
                getString(R.string.launcher_menu_share),
                getString(R.string.launcher_menu_about),
                getString(R.string.launcher_menu_advice),};
        subTitleStrings = new String[]{
                getString(R.string.launcher_settings_subtiltile1),
                getString(R.string.launcher_settings_subtiltile2),
                getString(R.string.launcher_settings_subtiltile3),
                getString(R.string.launcher_settings_subtiltile4),
                getString(R.string.launcher_settings_subtiltile5),
                getString(R.string.launcher_settings_subtiltile6),
                getString(R.string.launcher_settings_subtiltile7),
                getString(R.string.launcher_settings_subtiltile7),};
        
        // initIntents has to run before initFields, which copies each intent into its row's tag.
        initIntents();
        viewIDs = new int[]{R.id.switcher_settings, R.id.net_settings_wifi, R.id.net_settings_data, R.id.emergency_enabled, R.id.normal_settings, R.id.share_us,R.id.about_us, R.id.feedback};
        // Sized from viewIDs, whose length matches the title, subtitle and intent arrays.
        views = new RelativeLayout[viewIDs.length];
        initFields();
        mIntentFilter = new IntentFilter();
        // Listens for data-state and Wi-Fi state broadcasts; the receiver is registered with this
        // filter only while the activity is resumed.
        mIntentFilter.addAction("android.intent.action.ANY_DATA_STATE");
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        netChangeReceiver = new NetworkConnectChangedReceiver();
         
        feedbackManger = new FeedbackManager(this);
        
        mCurrentLocale = Locale.getDefault();
    }
    
    @Override
    protected void onCreateMiOptionsMenu()
    {
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    protected void onOptionMenuItemClick(int which)
    {
    }
    
    @Override
    protected void onPause()
    {
        // Pairs with the registration in onResume, so the receiver only touches the boxes while
        // the screen is in front.
        unregisterReceiver(netChangeReceiver);
        super.onPause();
    }
    
    @Override
    protected void onPrepareMiOptionsMenu()
    {
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        registerReceiver(netChangeReceiver, mIntentFilter);
        // initState uses the check boxes created by onCreate's initFields. The intents and row
        // bindings are then rebuilt, so a changed emergency preference selects the matching
        // screen.
        initState();
        initIntents();
        initFields();    
    }
    
    /**
     * Finds a method declared directly on clazz (inherited methods are not searched), makes it
     * accessible and calls it on obj. Every failure is logged and yields null, so callers must
     * treat null as unknown. A null cls array means a method with no parameters.
     */
    private Object invokeMethod(Class<?> clazz, Object obj, String methodName, Class<?>[]  cls, Object... args)
    {
        Method method = null;
        Object object = null;
        try
        {
            method = clazz.getDeclaredMethod(methodName, cls);
            method.setAccessible(true);
            AppLog.e(TAG,"method = " +method);
        }
        catch (NoSuchMethodException e)
        {
            AppLog.e(TAG,"reflectException NoSuchMethodException e2 = " +e);
            e.printStackTrace();
        }
        if (method != null)
        {
            try
            {
                object = method.invoke(obj, args) ;
                AppLog.e(TAG,"invoke OK Object = " +object);
            }
            catch (IllegalArgumentException e1)
            {
                AppLog.e(TAG,"reflectException e1 = " +e1);
                e1.printStackTrace();
            }
            catch (IllegalAccessException e2)
            {
                AppLog.e(TAG,"reflectException e2 = " +e2);
                e2.printStackTrace();
            }
            catch (InvocationTargetException e3)
            {
                AppLog.e(TAG,"reflectException e3 = " +e3);
                // The exception thrown inside the called method is logged, not rethrown.
                Throwable thowable = e3.getTargetException();
                AppLog.e(TAG,"reflectException TargetException = " +thowable);
            }
        }
        return object;
    }

    /**
     * Reads the mobile data state by calling getMobileDataEnabled by name. Only a Boolean result
     * updates the box, so a null from invokeMethod leaves it unchanged.
     */
    private void getDataState() {
        Object obj = null;
        boolean dataEnabled = false;
        try {
            obj = invokeMethod(ConnectivityManager.class,this.getSystemService(Context.CONNECTIVITY_SERVICE),
                    "getMobileDataEnabled",null, new Object[]{});
            if (obj instanceof Boolean) {
                dataEnabled = (Boolean) obj;
                // If the box is enabled when this changes it, its listener also calls
                // setMobileDataEnabled with the value just read, which matches the current state.
                dataButton.setChecked(dataEnabled);
                AppLog.d(TAG, "retvalue is boolean type, dataEnabled == " + dataEnabled);
            }else
                AppLog.d(TAG, "retvalue is not boolean type!");
        } catch (Exception e) {
            AppLog.d(TAG, "Failed to getMobileDataEnabled!!!");
        }
    }
    
    /**
     * With no WifiManager the box is disabled and unchecked. Otherwise each known state disables
     * the box before setChecked, so the listener skips setWifiEnabled. The settled states DISABLED
     * and ENABLED re-enable it afterwards, while the transitional states leave it disabled.
     * Unknown states leave the box untouched.
     */
    private void getWifiState() {
        if(wManager == null) {
            wifiButton.setEnabled(false);
            wifiButton.setChecked(false);
            return;
        }
        int wifiSDKInt = wManager.getWifiState();
        switch (wifiSDKInt) {
            case WifiManager.WIFI_STATE_DISABLING:
                wifiButton.setEnabled(false);
                wifiButton.setChecked(false);
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                wifiButton.setEnabled(false);
                wifiButton.setChecked(false);
                wifiButton.setEnabled(true);
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                wifiButton.setEnabled(false);
                wifiButton.setChecked(true);
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                wifiButton.setEnabled(false);
                wifiButton.setChecked(true);
                wifiButton.setEnabled(true);
                break;
            default:
                
                break;
        }
    }
    
    /**
     * Updates the Wi-Fi and data boxes from broadcasts with the same disable-before-setChecked
     * rule. In the settled states it only rechecks a box that disagrees with the new state, then
     * re-enables it.
     */
    class NetworkConnectChangedReceiver extends BroadcastReceiver
          {    
                @Override
                public void onReceive(Context context, Intent intent) 
                {   
                    Log.d(TAG, "NetworkConnectChangedReceiver action == " + intent.getAction());
                    if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))          
                    {    
                        // A missing extra reads as 0, which WifiManager defines as
                        // WIFI_STATE_DISABLING.
                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                        switch (wifiState) {
                            case WifiManager.WIFI_STATE_DISABLING:
                                wifiButton.setEnabled(false);
                                wifiButton.setChecked(false);
                                break;
                            case WifiManager.WIFI_STATE_DISABLED:
                                if (wifiButton.isChecked()) {
                                    wifiButton.setEnabled(false);
                                    wifiButton.setChecked(false);
                                }
                                wifiButton.setEnabled(true);
                                break;
                            case WifiManager.WIFI_STATE_ENABLING:
                                wifiButton.setEnabled(false);
                                wifiButton.setChecked(true);
                                break;
                            case WifiManager.WIFI_STATE_ENABLED:
                                if (!wifiButton.isChecked()) {
                                    wifiButton.setEnabled(false);
                                    wifiButton.setChecked(true);
                                }
                                wifiButton.setEnabled(true);
                                break;
                            default:
                                break;
                        }
                    }
                    else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
                    {
                        NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        // Only mobile network changes move the data box; a Wi-Fi connectivity
                        // change, for example, returns here without touching it.
                        if (info.getType() != ConnectivityManager.TYPE_MOBILE)
                            return;
                        NetworkInfo.State state = info.getState();
                        switch (state) {
                            case CONNECTED:
                                if (!dataButton.isChecked()) {
                                    dataButton.setEnabled(false);
                                    dataButton.setChecked(true);
                                }
                                dataButton.setEnabled(true);
                                break;
                            case CONNECTING:
                                // The transitional states leave the box disabled until CONNECTED
                                // or DISCONNECTED arrives, so the user cannot toggle it
                                // mid-change.
                                dataButton.setEnabled(false);
                                if (!dataButton.isChecked())
                                    dataButton.setChecked(true);
                                break;
                            case DISCONNECTED:
                                if (dataButton.isChecked()) {
                                    dataButton.setEnabled(false);
                                    dataButton.setChecked(false);
                                }
                                dataButton.setEnabled(true);
                                break;
                            case DISCONNECTING:
                                dataButton.setEnabled(false);
                                if (dataButton.isChecked())
                                    dataButton.setChecked(false);
                                break;
                            default:
                                break;
                        }
                    }
                    else if("android.intent.action.ANY_DATA_STATE".equals(intent.getAction()))
                    {
                        // For this broadcast the data box is re-read through reflection rather
                        // than taken from the broadcast's extras.
                        getDataState();
                        Log.d(TAG, "NetworkConnectChangedReceiver action == TelephonyIntents.ACTION_ANY_DATA_CONNECTION_STATE_CHANGED");
                    }
                }  
            }; 

    
    /**
     * There are no bottom menu actions on this screen.
     */
    @Override
    protected void onBottomMenuItemClick(int which)
    {
    }
    
    
}
