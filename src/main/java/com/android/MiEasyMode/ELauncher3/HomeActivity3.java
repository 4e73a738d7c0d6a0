package com.android.MiEasyMode.ELauncher3;

import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.ELauncher2.HomeActivity2;

/**
 * Desktop of style 3: the style-2 desktop and tiles, with what default_workspace gives style 3.
 */
public class HomeActivity3 extends HomeActivity2 {

    @Override
    protected int getStyle() {
        return 3;
    }

    @Override
    protected void register(LauncherApplication app) {
        app.setHomeActivity3(this);
    }
}
