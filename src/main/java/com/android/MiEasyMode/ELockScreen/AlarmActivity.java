package com.android.MiEasyMode.ELockScreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

/**
 * Emergency alarm screen with two images; tapping the visible one toggles the shared alarm, and
 * the cancel button stops it and leaves.
 */
public class AlarmActivity extends Activity implements View.OnClickListener {
	
    private ImageView mEmergencyAlarmOff;
    private ImageView mEmergencyAlarmOn;
    private Button mEmergencyCancel;

    /**
     * Exactly one of the two images is visible: 0 is VISIBLE and 8 is GONE. Passing true shows the
     * "on" image.
     */
    private void updateBackground(boolean z) {
        if (z) {
            this.mEmergencyAlarmOn.setVisibility(0);
            this.mEmergencyAlarmOff.setVisibility(8);
            return;
        }
        this.mEmergencyAlarmOff.setVisibility(0);
        this.mEmergencyAlarmOn.setVisibility(8);
    }

    public void onClick(View view) {
        if (view == this.mEmergencyCancel) {
            MainActivity.getEmergencyAlarm().stopAlarm();
            AppLog.e("mq", "mEmergencyCancel");
            finish();
        } else if (view == this.mEmergencyAlarmOn) {
            MainActivity.getEmergencyAlarm().stopAlarm();
            updateBackground(false);
            AppLog.e("mq", "mEmergencyAlarmOn->off");
        } else if (view == this.mEmergencyAlarmOff) {
            MainActivity.getEmergencyAlarm().playAlarm();
            updateBackground(true);
            AppLog.e("mq", "mEmergencyAlarmOff->on");
        }
    }

    public void onCreate(Bundle bundle) {
        LauncherApplication launcherApplication = (LauncherApplication)getApplication();
        // The theme is applied before super.onCreate so the window is built with it.
        setTheme(launcherApplication.getMyTheme());
        
        super.onCreate(bundle);
        // Feature 1 (no title) must be requested before setContentView. Flag 1024 makes the window
        // full screen.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.lock_alarm_screen);
        this.mEmergencyCancel = (Button) findViewById(R.id.emergencyCancel);
        this.mEmergencyCancel.setOnClickListener(this);
        this.mEmergencyAlarmOn = (ImageView) findViewById(R.id.emergencyAlarmOn);
        this.mEmergencyAlarmOn.setOnClickListener(this);
        this.mEmergencyAlarmOff = (ImageView) findViewById(R.id.emergencyAlarmOff);
        this.mEmergencyAlarmOff.setOnClickListener(this);
        updateBackground(true);
    }

    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Back (4) and Home (3) are swallowed, so only the cancel button closes this screen.
        if (keyEvent.getKeyCode() == 4 || keyEvent.getKeyCode() == 3) {
            return true;
        }
        return super.onKeyDown(i, keyEvent);
    }

    protected void onResume() {
        super.onResume();
        // The alarm object is shared through MainActivity, so the images are synced to its real
        // state on every resume.
        if (MainActivity.getEmergencyAlarm().isAlarmOn()) {
            updateBackground(true);
        } else {
            updateBackground(false);
        }
    }
}
