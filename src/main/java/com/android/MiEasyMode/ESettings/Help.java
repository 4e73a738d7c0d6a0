/*
 * Shows a three-page introduction in a ViewFlipper that the user moves through with horizontal
 * flings, then hands off to a home screen when the use button is pressed. onTouchEvent forwards
 * each touch to a GestureDetector, whose onFling changes the page and keeps current in step with
 * the flipper's shown child. The button and the back key both write to the
 * "PREFERENCE_DESKTOP_SETTINGS" preferences: the button clears "first_time" before leaving, and
 * back clears "accept_permissions".
 */
package com.android.MiEasyMode.ESettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.android.MiEasyMode.Common.Utils.AppUtils;
import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.ELauncher2.HomeActivity2;
import com.android.MiEasyMode.ELauncher3.HomeActivity3;
import com.android.MiEasyMode.R;

public class Help extends Activity implements GestureDetector.OnGestureListener {
	private static final String APP_PACKAGE_NAME = "com.android.MiEasyMode";

	private Context mContext;
    /**
     * Leaving by back clears "accept_permissions" before the screen closes.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        SharedPreferences sp = this.getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS",
                Context.MODE_PRIVATE);
        sp.edit().putBoolean("accept_permissions", false).commit();
        finish(); 
    }
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		this
		.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.launcher_help);

		views = new View[3];
		views[0] = findViewById(R.id.p1);
		views[1] = findViewById(R.id.p2);
		views[2] = findViewById(R.id.p3);

		btnUse = (Button) findViewById(R.id.button31);
		btnUse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled at once so repeated taps before finish cannot start more than one
				// launch.
				btnUse.setEnabled(false);
				SharedPreferences sp = getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS",
                        Context.MODE_PRIVATE);
				sp.edit()
                    .putBoolean("first_time", false).commit();
                LauncherApplication.getApplication().setDefaultLauncher(1);
                // If the default launcher is this app, tries HomeActivity, falling back to
                // HomeActivity2 and then HomeActivity3 whenever starting one throws; otherwise
                // opens ELauncherLock. Either way finish closes the help screen.
                if (AppUtils.existDefaultLauncherIsEasyMode(mContext)) {
                    try {
                        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                    } catch (Exception e) {
                        try {
                            Help.this.startActivity(new Intent(Help.this.getApplicationContext(),
                                    HomeActivity2.class));
                        }catch (Exception e2){
                            try {
                                Help.this.startActivity(new Intent(Help.this.getApplicationContext(),
                                        HomeActivity3 .class));
                            }catch (Exception e3){
                                AppLog.e("help", "---startActivity--home--e3=" + e3);
                            }
                        }
                    }
                } else {
                Help.this.startActivity(new Intent(Help.this.getApplicationContext(), ELauncherLock.class));
                }
				finish();
			}
		});
		viewFlipper = (ViewFlipper) findViewById(R.id.imageSwitcher1);
		
		// Index of the page shown, kept between 0 and 2 to match the three pages, starting on the
		// first.
		current = 0;
		gestureDetector = new GestureDetector(this);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Only horizontal travel over 120 pixels counts, and vertical movement is ignored.
		// Example: a fling from x 300 to x 100 gives -200 and shows the next page unless current
		// is already 2. The method returns true even for shorter flings.
		if ((e2.getX() - e1.getX()) > 120) { //右滑动
			if(current > 0) {
				viewFlipper.setInAnimation(this, R.anim.launcher_help_left_in);
				viewFlipper.setOutAnimation(this, R.anim.launcher_help_right_out);
				viewFlipper.showPrevious();
				current--;
			}

			return true;
		} else if (e2.getX() - e1.getX() < -120) { //左滑动
			if(current < 2) {
				viewFlipper.setInAnimation(this, R.anim.launcher_help_right_in);
				viewFlipper.setOutAnimation(this, R.anim.launcher_help_left_out);
				viewFlipper.showNext();
				current++;
			}

			return true;
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {

		// Any touch stops automatic flipping, since an automatic advance would change the page
		// without updating current.
		viewFlipper.stopFlipping();
		viewFlipper.setAutoStart(false);
		return this.gestureDetector.onTouchEvent(event);
	}

	Button btnUse;

	View[] views;

	private GestureDetector gestureDetector = null;
	private ViewFlipper viewFlipper = null;

	int current;

}
