package com.android.MiEasyMode.ELauncher;

import android.app.Activity;
import android.os.Bundle;

/*
 * Placeholder activity that finishes as soon as it is created.
 */
public class MockHome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Finishes immediately, so this activity never shows any UI.
        finish();		
	}

}
