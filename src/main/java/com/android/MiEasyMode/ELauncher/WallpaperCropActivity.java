/*
 * Activity that closes as soon as it is created, because init only calls finish.
 */
package com.android.MiEasyMode.ELauncher;

import android.app.Activity;
import android.os.Bundle;

public class WallpaperCropActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    protected void init() {
        finish();
    }
}
