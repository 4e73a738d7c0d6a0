/*
 * Countdown screen that, on reaching zero, calls the first emergency number. About twelve seconds
 * later it texts the configured emergency contacts, optionally adding a map link to the current
 * position. A Handler drives both steps: UPDATE_CALL_TIME messages tick the countdown once a
 * second through updateTime, and a delayed SEND_SMS message runs sendSms. A location client,
 * started in onCreate and asked for a fix on resume, fills myLocation through the listener. It is
 * stopped once the texts are sent, or on destroy if no texts are pending.
 */
package com.android.MiEasyMode.ELockScreen;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

public class EmergencyCallActivity extends BaseActivity implements View.OnClickListener{
    
	private Button mEmergencyAlarm;
	private Button mEmergencyCancel;
	private TextView mTime;

	private static String TAG = "EmergencyCallActivity";

	public static int UPDATE_CALL_TIME = 100;
	public static int SEND_SMS = 200;
	private long start;
	private SmsManager smsManager;
	private String myLocation;

	public emergencyNumberUtil myEmergencyNumberUtil;
    private int BOTTOM_MENU_FIRST = 0;
    private int BOTTOM_MENU_SECOND = 1;
    
    /**
     * The field is set when the activity is constructed on the main thread, so both message kinds
     * are handled there alongside the view updates.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (UPDATE_CALL_TIME == msg.what) {
                updateTime();
            } else if (SEND_SMS == msg.what) {
                AppLog.e(TAG,"SEND_SMS == msg.what");
                sendSms();
                // Drops any duplicate SEND_SMS still queued, so one trigger sends one round of
                // messages. The location is needed no longer.
                mHandler.removeMessages(SEND_SMS);
                mLocationClient.stop();
            }
        }
    };
    
	private void placeEmergencyCall() {
		// A call is placed only when the call option is non-zero, and the emergency state is saved
		// as 1 before dialling. The privileged call action is tried first. A SecurityException
		// falls back to the plain call action for the same number, and an
		// ActivityNotFoundException from the first attempt is only printed.
		if (0 != myEmergencyNumberUtil.getCallItem()) {
			myEmergencyNumberUtil.saveEmergencyState(1);
			try {
				Intent callIntent = new Intent(
						"android.intent.action.CALL_PRIVILEGED", Uri.parse(String.format(
								"tel:%s",
								myEmergencyNumberUtil.getFirstEmergencyNum())));
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);

			} catch (SecurityException e) {
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format(
						"tel:%s", myEmergencyNumberUtil.getFirstEmergencyNum())));
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);
			}catch(ActivityNotFoundException e){
				e.printStackTrace();
			}
		}
	}

	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName(
				"com.android.MiEasyMode",
				"com.android.MiEasyMode.Common.service.LocationService"));
	}
	
	private LocationClient mLocationClient = null;
    private final MyLocationListenner locationListener = new MyLocationListenner();
    
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Each fix replaces myLocation with a map link built from the latitude, the longitude
            // and the address. sendSms appends that link to the text. A null fix keeps the
            // previous value.
            if (location != null) {
                StringBuffer sb = new StringBuffer();
                sb.append("http://api.map.baidu.com/marker?location=");
                sb.append(location.getLatitude());
                sb.append(",");
                sb.append(location.getLongitude());
                sb.append("&title=");
                sb.append(location.getAddrStr());
                sb.append("&content=");
                sb.append(location.getAddrStr());
                sb.append("&output=html");
                AppLog.i(TAG, sb.toString());
                myLocation = sb.toString();
            }
        }

        @Override
        public void onReceivePoi(BDLocation location) {}
    }
    
    /**
     * Must run before mLocationClient.start() in onCreate. It asks for GPS, gcj02 coordinates and
     * full address details, with the cache disabled.
     */
    private void setLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("gcj02");
        option.setServiceName("com.baidu.location.service_v2.9");
        option.setPoiExtraInfo(true);
        option.setAddrType("all");
        option.setPriority(2);
        option.setPoiNumber(10);
        option.disableCache(true);
        
        mLocationClient.setLocOption(option);
    }

	private void sendSms() {
		AppLog.e(TAG, "****sendSms*********************");
		// Texts go out only when the SMS option is non-zero. A null or empty stored text falls
		// back to the default helper message. Contact slots 0 to 4 are checked, and each slot that
		// has a contact gets the message.
		if (0 != myEmergencyNumberUtil.getSmsItem()) {
			String msg = myEmergencyNumberUtil.getSmsContext();
			if ((msg == null) || (msg.equals(""))) {
				msg = getResources().getString(R.string.lock_emegency_helper_sms);
			}
			
			for (int j = 0; j < 5; j++) {
				if (myEmergencyNumberUtil.hasContacts(j)) {
					// With the location option on, the text plus the link may not fit one SMS, so
					// it is split and sent as a multipart message. If no fix has arrived, an empty
					// string is appended instead of "null". With the option off, the plain text
					// goes out as a single message.
					if (myEmergencyNumberUtil.getSmsLocation()) {
						if (null == myLocation) {
							myLocation = "";
						}
						String msgWithLocation = msg + myLocation;
						ArrayList<String> smsArray = smsManager.divideMessage(msgWithLocation);
						int len = smsArray.size();
						ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(len);
						ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(len);
						smsManager.sendMultipartTextMessage(myEmergencyNumberUtil.getNumbersOutOfName(j), null, smsArray, sentIntents, deliveryIntents);
					} else {
						smsManager.sendTextMessage(myEmergencyNumberUtil.getNumbersOutOfName(j), null, msg, null, null);
						AppLog.e(TAG, "****sendSms****myEmergencyNumberUtil.getNumbers(i) =" + myEmergencyNumberUtil.getNumbersOutOfName(j));
					}
				}
			}
		}
	}
	
	private void updateTime() {
		// start is an uptime deadline, so total is the number of whole seconds left, truncated.
		// For example, 10999 ms left shows 10, and 999 ms left already counts as 0 and triggers
		// the call.
		long now = SystemClock.uptimeMillis();
		long total = (start - now) / 1000;//如果改为毫秒，修改此处即可
		// At zero the ticking stops, the call is placed, and the alarm is stopped if the alarm
		// option is 1. The texts are then scheduled 12000 ms later and the screen closes.
		// onDestroy leaves SEND_SMS queued, so the texts still go out after the screen is gone.
		if (total <= 0) {
			mHandler.removeMessages(UPDATE_CALL_TIME);
			placeEmergencyCall();
			if (myEmergencyNumberUtil.getAlarmItem() == 1)
				MainActivity.getEmergencyAlarm().stopAlarm();
            mHandler.sendEmptyMessageDelayed(SEND_SMS, 12000);
			finish();
		} else {
			String showTime = total+getString(R.string.lock_second);
			AppLog.e(TAG,"****sendSms**********showTime="+showTime);
			mTime.setText(showTime);
			// Each tick schedules the next one, so a single UPDATE_CALL_TIME stays pending while
			// the countdown runs.
			mHandler.sendEmptyMessageDelayed(UPDATE_CALL_TIME, 1000);//如果改为毫秒，修改此处
		}
	}
	
	@Override
	protected void onBottomMenuItemClick(int itemId) {
		AppLog.e("mq","onBottomMenuItemClick!!");
        if(itemId == BOTTOM_MENU_FIRST) {
        	MainActivity.getEmergencyAlarm().stopAlarm();
			finish();
        }else if(itemId == BOTTOM_MENU_SECOND) {
        	MainActivity.getEmergencyAlarm().stopAlarm();
			AppLog.e(TAG,"mEmergencyAlarm"); 		
        }
	}

	@Override
	protected void onCreateMiOptionsMenu() {
        addBottomMenuItem(new CommonMenuItem(R.string.lock_reset_emergemcy_finish, R.drawable.common_btn_bottom_cancel_nor, BOTTOM_MENU_FIRST));
        addBottomMenuItem(new CommonMenuItem(R.string.lock_close_alarm, R.drawable.common_btn_bottom_right_nor, BOTTOM_MENU_SECOND));
	}

	@Override
	protected void onOptionMenuItemClick(int itemId) {
		
	}

	@Override
	protected void onPrepareMiOptionsMenu() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mLocationClient = new LocationClient(getApplicationContext()); 
        mLocationClient.registerLocationListener(locationListener);    
        
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.lock_emergency_call_screen);
        setTitle(R.string.lock_set_num_title);
		showBottomMenu(true);
		mTime = (TextView)findViewById(R.id.time);
		smsManager = SmsManager.getDefault();
		AppLog.e(TAG,"start*********************smsManager = "+smsManager);
		myEmergencyNumberUtil = new emergencyNumberUtil(EmergencyCallActivity.this);
		// The deadline is 11000 ms after the starttime extra, or after now if the extra is
		// missing. For example, a starttime of 50000 gives a deadline of 61000, and a screen
		// opened at once shows 11 seconds.
		start = getIntent().getLongExtra("starttime",
				SystemClock.uptimeMillis()) + 11000L;
		// The first tick runs at once, so the time shows immediately. If the deadline has already
		// passed, this places the call and finishes right away.
		updateTime();
		AppLog.e(TAG,"start*********************"+start);
		setLocationOption();
		mLocationClient.start();
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(UPDATE_CALL_TIME);
		// Without texts to come, the location is needed no longer.
		if (!mHandler.hasMessages(SEND_SMS)) {
			mLocationClient.stop();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				|| event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onClick(View view) {
		
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		AppLog.e(TAG,"start******myEmergencyNumberUtil.getAlarmItem() = "+ myEmergencyNumberUtil.getAlarmItem());
		startLocation();
	}
	
	public void startLocation() {
        // requestLocation needs a started client. onResume runs after onCreate has called start(),
        // so the normal path asks for a fix.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.requestLocation();
        } else {
            AppLog.d(TAG, "locClient is null or not started");
        }
    }
}
