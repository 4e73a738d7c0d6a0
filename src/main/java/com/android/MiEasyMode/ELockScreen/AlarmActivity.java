/*
 * Full-screen screen for switching the shared emergency alarm sound on and off and dismissing it.
 * Taps on the two images start or stop the alarm through MainActivity.getEmergencyAlarm() and swap
 * which image is shown. The cancel button stops the alarm and finishes the activity. The image
 * shown is set to on at creation, then matched to the alarm's real state on every resume, so
 * changes made elsewhere are reflected.
 */
package com.android.MiEasyMode.ELockScreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

public class AlarmActivity extends Activity implements View.OnClickListener {
	
    private ImageView mEmergencyAlarmOff;
    private ImageView mEmergencyAlarmOn;
    private Button mEmergencyCancel;

    /**
     * Exactly one of the two images is visible. Passing true shows the "on" image.
     */
    private void updateBackground(boolean alarmOn) {
        if (alarmOn) {
            this.mEmergencyAlarmOn.setVisibility(View.VISIBLE);
            this.mEmergencyAlarmOff.setVisibility(View.GONE);
            return;
        }
        this.mEmergencyAlarmOff.setVisibility(View.VISIBLE);
        this.mEmergencyAlarmOn.setVisibility(View.GONE);
    }

    /**
     * Chooses the action by which view was tapped. The visible image shows the current state, so
     * tapping the on image silences the alarm and shows the off image, and the reverse. Cancel
     * stops the sound before closing.
     */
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

    public void onCreate(Bundle savedInstanceState) {
        // The theme comes from the application object and is set before super.onCreate, so the
        // window is built with it.
        setTheme(((LauncherApplication) getApplication()).getMyTheme());
        
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView. The flag makes the window
        // full screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lock_alarm_screen);
        this.mEmergencyCancel = (Button) findViewById(R.id.emergencyCancel);
        this.mEmergencyCancel.setOnClickListener(this);
        this.mEmergencyAlarmOn = (ImageView) findViewById(R.id.emergencyAlarmOn);
        this.mEmergencyAlarmOn.setOnClickListener(this);
        this.mEmergencyAlarmOff = (ImageView) findViewById(R.id.emergencyAlarmOff);
        this.mEmergencyAlarmOff.setOnClickListener(this);
        // This assumes the alarm is already sounding when the screen opens. onResume, which runs
        // after onCreate, then corrects the image from the alarm's actual state.
        updateBackground(true);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are swallowed, so only the cancel button closes this screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onResume() {
        super.onResume();
        if (MainActivity.getEmergencyAlarm().isAlarmOn()) {
            updateBackground(true);
        } else {
            updateBackground(false);
        }
    }
}
