package com.android.MiEasyMode.ELauncher2;

import android.view.View;

import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

/**
 * Desktop of style 2: the style-1 desktop with its own layout, tiles and app list.
 */
public class HomeActivity2 extends HomeActivity {

    @Override
    protected int getStyle() {
        return 2;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.launcher2_home;
    }

    @Override
    protected Class<?> getAppsActivityClass() {
        return AppsActivity.class;
    }

    @Override
    protected void register(LauncherApplication app) {
        app.setHomeActivity2(this);
    }

    @Override
    protected boolean isVariableTile(View tile) {
        return ((AppItemBase) tile).isVariableItem();
    }

    @Override
    protected boolean isContactTile(View tile) {
        return ((AppItemBase) tile).getItemType() != AppItemBase.ITEM_APP;
    }

    @Override
    protected String getTileKey(View tile) {
        return ((AppItemBase) tile).mItemID_Key;
    }

    @Override
    protected void setTileKey(View tile, String key) {
        ((AppItemBase) tile).mItemID_Key = key;
        ((AppItemBase) tile).setImageResource(!isVariableTile(tile));
    }
}
