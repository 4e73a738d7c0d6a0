package com.android.MiEasyMode.ELockScreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

import java.util.Date;

/**
 * The easy-mode lock screen. Not an Activity: one controller per process, set going by
 * LauncherApplication. When the screen goes off it lays the lock view (time, date and unlock) over
 * everything through the window manager; a long press on unlock takes it away. While the emergency
 * switch is on, its SOS entry takes it away and starts the SOS.
 */
public class MainActivity {
    private static MainActivity sInstance = null;
    private static EmergencyAlarm sEmergencyAlarm = new EmergencyAlarm();

    private Context mContext;
    private WindowManager mWindowManager;
    private View mLockView = null;

    public static MainActivity getInstance() {
        if (sInstance == null) {
            sInstance = new MainActivity();
        }
        return sInstance;
    }

    public static EmergencyAlarm getEmergencyAlarm() {
        return sEmergencyAlarm;
    }

    /**
     * The SOS, from the lock view or the desktop, while the emergency switch is on: the alarm
     * sounds if its item is on, then the countdown to the call and texts follows if either is
     * set, else the alarm screen.
     */
    public static void startEmergency(Context context) {
        emergencyNumberUtil util = new emergencyNumberUtil(context);
        if (!util.getEmergencySwitch()) {
            return;
        }
        if (util.getAlarmItem() == 1) {
            getEmergencyAlarm().playAlarm();
        }
        Intent intent = new Intent(context, util.getCallItem() != 0 || util.getSmsItem() != 0
                ? EmergencyCallActivity.class : AlarmActivity.class);
        intent.putExtra("starttime", SystemClock.uptimeMillis());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void onCreate() {
        mContext = LauncherApplication.getApplication();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_TIME_TICK);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    showLockView();
                }
                updateTime();
            }
        }, filter);
    }

    private void showLockView() {
        if (mLockView != null) {
            return;
        }
        mLockView = LayoutInflater.from(mContext).inflate(R.layout.lock_screen, null);
        mLockView.findViewById(R.id.lock_unlock).setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        unlock();
                        return true;
                    }
                });
        View sos = mLockView.findViewById(R.id.lock_sos);
        sos.setVisibility(new emergencyNumberUtil(mContext).getEmergencySwitch()
                ? View.VISIBLE : View.GONE);
        sos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
                startEmergency(mContext);
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.OPAQUE);
        mWindowManager.addView(mLockView, params);
    }

    private void updateTime() {
        if (mLockView != null) {
            Date now = new Date();
            ((TextView) mLockView.findViewById(R.id.lock_time)).setText(
                    DateFormat.getTimeFormat(mContext).format(now));
            ((TextView) mLockView.findViewById(R.id.lock_date)).setText(
                    DateFormat.getLongDateFormat(mContext).format(now));
        }
    }

    private void unlock() {
        mWindowManager.removeView(mLockView);
        mLockView = null;
    }
}
