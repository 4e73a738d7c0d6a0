/*
 * Shows an about screen with the app's version name, a release-date label and an update button.
 * When any network is active, the button asks an external update service to check for a new
 * version. With no network it shows an alert dialog instead, built once and reused. The button is
 * made visible only when a string resource flag is not "false".
 */
package com.android.MiEasyMode.ESettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

public class About extends BaseActivity
{
    private TextView version;
    private TextView time;
    /**
     * Built on the first offline click and then kept, so later offline clicks show the same dialog
     * again.
     */
    private AlertDialog dialog;
    private Button updateButton;
    private boolean showUpdate;
    private ConnectivityManager mConnMgr;

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Any active network counts, whatever its type or connection state; a missing
            // connectivity service is treated the same as no network.
            NetworkInfo info = mConnMgr != null ? mConnMgr.getActiveNetworkInfo() : null;
            boolean isNetworkAvailable = info != null;
            if (isNetworkAvailable)
            {
                startUpdate();
            }
            else
            {
                if (dialog == null)
                {
                    dialog = new AlertDialog.Builder(v.getContext()).
                    setTitle(R.string.launcher_update_title).
                    setIcon(R.drawable.launcher_icon).
                    setMessage(R.string.launcher_no_network).
                    setNegativeButton(R.string.launcher_cancel, null).
                    create();
                }
                dialog.show();
            }
        }
    };

    private void startUpdate()
    {
        // Starts the service with this package's name, asks it to show its own UI, and passes a
        // fixed descriptor string as the version name; nothing here waits for or reads a result.
        Intent intent = new Intent("com.talletia.AliveUpdate.AliveUpdateService.checkUpdate");
        intent.putExtra("packageName", this.getPackageName());
        intent.putExtra("showUI", true);
        intent.putExtra("versionName", "ZTE_appName|Mi-EasyMode_country|GENERIC_operator|GENERIC_device|GENERIC");
        startService(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate so that the views created afterwards pick
        // it up.
        setTheme(((LauncherApplication)getApplication()).getMyTheme());
        super.onCreate(savedInstanceState);
        // Any resource value other than the literal "false" enables the update button.
        showUpdate = !getString(R.string.launcher_show_things_about_network).equals("false");
        
        setContentLayout(R.layout.launcher_about);
        mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        
        updateButton = (Button)findViewById(R.id.about_update);
        if (showUpdate)
        {
            updateButton.setVisibility(View.VISIBLE);
        }
        // The listener is attached even when the button is not made visible here.
        updateButton.setOnClickListener(clickListener);
        
        version = (TextView)findViewById(R.id.about_version);
        
        try
        {
            String versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            version.setText(getString(R.string.launcher_about_version) + versionName );
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        time = (TextView)findViewById(R.id.about_time);
        time.setText(getString(R.string.launcher_about_time) + getString(R.string.launcher_about_release_date));
    }
    
    /**
     * This screen has no options or bottom menu actions, so these hooks do nothing.
     */
    @Override
    protected void onCreateMiOptionsMenu()
    {
    }
    
    @Override
    protected void onPrepareMiOptionsMenu()
    {
    }
    
    @Override
    protected void onBottomMenuItemClick(int which)
    {
    }
    
    @Override
    protected void onOptionMenuItemClick(int which)
    {
    }

}
