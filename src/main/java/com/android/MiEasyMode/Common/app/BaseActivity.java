/*
 * Gives subclasses a shared screen made of a title bar, a content area and a bottom menu bar, plus
 * a popup option menu. onCreate applies the theme, inflates the common main layout, finds the
 * three areas in the decor view, builds the popup and then lets the subclass fill it. Bottom items
 * are inflated views whose ids come from their menu item or their position, and their clicks reach
 * onBottomMenuItemClick through BottomMenuClickListener. The menu key opens the popup instead of
 * the platform menu, and popup clicks reach onOptionMenuItemClick through PopupItemClickListener.
 * The view fields stay null until onCreate, so most helpers check them first.
 */
package com.android.MiEasyMode.Common.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.MiEasyMode.Common.Utils.ThemeUtils;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.Common.widget.CommonPopupMenu;

import java.util.List;

/**
 * Base class for activities with a title bar, a bottom menu and a popup option menu.
 */
public abstract class BaseActivity extends Activity {
    /**
     * Area that setContentLayout fills; found in onCreate.
     */
    private transient RelativeLayout contentLayout = null;

    private transient RelativeLayout titleBar = null;
    private transient LinearLayout bottomBar = null;
    /**
     * Package-private so the listener classes in this package can check and dismiss it.
     */
    transient CommonPopupMenu optionMenu = null;

    /**
     * Built at field initialisation, before onCreate, so both exist when createOptionMenu and the
     * bottom-menu builders attach them.
     */
    AdapterView.OnItemClickListener optionMenuItemClickListener = new PopupItemClickListener(this);
    View.OnClickListener bottomMenuClickListener = new BottomMenuClickListener(this);

    /**
     * Receives the id of the clicked bottom item view: the menu item's own id, or a position-based
     * id when that id is -1.
     */
    protected abstract void onBottomMenuItemClick(int itemId);

    /**
     * Called at the end of onCreate, after the popup exists, so the addOptionMenuItem methods take
     * effect here.
     */
    protected abstract void onCreateMiOptionsMenu();

    /**
     * Receives the id the popup reports for the clicked position.
     */
    protected abstract void onOptionMenuItemClick(int itemId);

    /**
     * Runs from onPrepareOptionsMenu each time the platform prepares the menu, before the popup is
     * shown.
     */
    protected abstract void onPrepareMiOptionsMenu();

    /**
     * Appends one item with weight 1 and FILL_PARENT size, so items share the bar's width. Without
     * its own id (-1), the item takes the current child count, so with three items present it gets
     * id 3. A title string wins over the title resource id, and a drawable wins over an icon id.
     * An icon id of 0 leaves the item without an icon.
     */
    public void addBottomMenuItem(final CommonMenuItem menuItem) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT,
                1);
        RelativeLayout relativeLayout = (RelativeLayout)
                ThemeUtils.inflateView(this,
                        "common_activity_bottom_menu_item", null);
        TextView titleView = (TextView) ThemeUtils.findViewByIdName(this, relativeLayout,
                "common_activity_menu_item");
        if (menuItem.getItemId() != -1) {
            relativeLayout.setId(menuItem.getItemId());
        } else {
            relativeLayout.setId(bottomBar != null ? bottomBar.getChildCount() : 0);
        }

        if (menuItem.getTitle() != null) {
            titleView.setText(menuItem.getTitle());
        } else {
            titleView.setText(menuItem.getTitleId());
        }

        if (menuItem.getIcon() != null) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(menuItem.getIcon(), null, null, null);
        } else if (menuItem.getIconId() != 0) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(menuItem.getIconId(), 0, 0, 0);
        }

        relativeLayout.setOnClickListener(bottomMenuClickListener);

        if (bottomBar != null) {
            // If the bar was not found, the item is built but never shown.
            bottomBar.addView(relativeLayout, params);
        }
    }

    // add menu item which has a title id
    public void addOptionMenuItem(int iTitleId) {
        // Each addOptionMenuItem form does nothing before onCreate has created the popup.
        if (optionMenu != null) {
            optionMenu.appendItem(getResources().getString(iTitleId));
        }
    }

    // add menu item which has a title id and a icon id
    public void addOptionMenuItem(int iTitleId, int iIconId) {
        if (optionMenu != null) {
            optionMenu.addTextItem(getResources().getString(iTitleId), iIconId);
        }
    }

    public void addOptionMenuItem(final CommonMenuItem menuItem) {
        if (optionMenu != null) {
            optionMenu.addItem(menuItem);
        }
    }

    // add menu item which has a title
    public void addOptionMenuItem(String title) {
        if (optionMenu != null) {
            optionMenu.appendItem(title);
        }
    }

    // add menu item which has a title and a icon id
    public void addOptionMenuItem(String title, int iIconId) {
        if (optionMenu != null) {
            optionMenu.addTextItem(title, iIconId);
        }
    }

    public void clearBottomMenus() {
        if (bottomBar != null) {
            bottomBar.removeAllViews();
        }
    }

    public void clearOptionMenus() {
        if (optionMenu != null) {
            optionMenu.clearItems();
        }
    }

    /**
     * Must run before onCreateMiOptionsMenu, which fills this popup.
     */
    private void createOptionMenu() {
        optionMenu = new CommonPopupMenu(this);
        optionMenu.setOnItemClickListener(optionMenuItemClickListener);
        optionMenu.setOnKeyListener(new KeyListener(this));
    }

    public View getContentLayout() {
        return contentLayout;
    }

    public View getTitleBarLayout() {
        return titleBar;
    }

    /**
     * Order matters: the theme is set before inflating, the layout is set before the areas are
     * looked up in the decor view, and the popup exists before the subclass hook adds items.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ThemeUtils.setTheme(this);
        setContentView(ThemeUtils.inflateView(this,
                "common_activity_main_layout", null));

        contentLayout = (RelativeLayout)
                ThemeUtils.findViewByIdName(this,
                        getWindow().getDecorView(), "common_content_layout");
        titleBar = (RelativeLayout) ThemeUtils.findViewByIdName(this,
                getWindow().getDecorView(), "common_titlebar");
        bottomBar = (LinearLayout) ThemeUtils.findViewByIdName(this,
                getWindow().getDecorView(), "common_bottombar");

        createOptionMenu();
        onCreateMiOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // placeholder item so that the menu key leads to onMenuOpened
        menu.add("menu");
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes an open popup so it is not left showing once the activity is gone.
        if (optionMenu != null && optionMenu.isShowing()) {
            optionMenu.dismiss();
        }
    }

    /**
     * Every path returns false, so the platform menu with its placeholder item never appears. The
     * popup is shown at the bottom of the main layout only when it has items and is not already
     * open. When it is already open, nothing happens here, and KeyListener closes it on the menu
     * key.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (optionMenu != null) {
            if (optionMenu.getItemCount() == 0) {
                return false;
            }

            if (!optionMenu.isShowing()) {
                optionMenu.showAtLocation(ThemeUtils.findViewByIdName(this,
                        getWindow().getDecorView(), "common_main_layout"),
                        Gravity.BOTTOM, 0, 0);
                return false;
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes an open popup when the activity leaves the foreground.
        if (optionMenu != null && optionMenu.isShowing()) {
            optionMenu.dismiss();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs the subclass hook, then returns true so the menu key keeps reaching onMenuOpened.
        onPrepareMiOptionsMenu();
        return true;
    }

    /**
     * Replaces all bottom items. Unlike addBottomMenuItem, items here use WRAP_CONTENT with weight
     * 1. An item without its own id takes its list index, so the second item gets id 1. An empty
     * list leaves the bar empty.
     */
    public void onSetupBottomMenu(List<CommonMenuItem> menuItemList) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        if (bottomBar != null) {
            bottomBar.removeAllViews();
        }

        for (int i = 0; i < menuItemList.size(); i++) {
            CommonMenuItem menuItem = menuItemList.get(i);
            RelativeLayout relativeLayout = (RelativeLayout)
                    ThemeUtils.inflateView(this, "common_activity_bottom_menu_item",
                            null);
            TextView titleView = (TextView) ThemeUtils.findViewByIdName(this, relativeLayout,
                    "common_activity_menu_item");
            if (menuItem.getItemId() != -1) {
                relativeLayout.setId(menuItem.getItemId());
            } else {
                relativeLayout.setId(i);
            }

            if (menuItem.getTitle() != null) {
                titleView.setText(menuItem.getTitle());
            } else {
                titleView.setText(menuItem.getTitleId());
            }

            if (menuItem.getIcon() != null) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(menuItem.getIcon(), null, null,
                        null);
            } else if (menuItem.getIconId() != 0) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(menuItem.getIconId(), 0, 0, 0);
            }

            relativeLayout.setOnClickListener(bottomMenuClickListener);
            if (bottomBar != null) {
                bottomBar.addView(relativeLayout, params);
            }
        }
    }

    /**
     * Replaces the bottom items with text-only entries whose ids are their array indices, so a
     * click on the first entry reports 0.
     */
    public void onSetupBottomMenu(String[] strArray) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        if (bottomBar != null) {
            bottomBar.removeAllViews();
        }

        for (int i = 0; i < strArray.length; i++) {
            RelativeLayout relativeLayout = (RelativeLayout)
                    ThemeUtils.inflateView(this, "common_activity_bottom_menu_item",
                            null);
            TextView titleView = (TextView) ThemeUtils.findViewByIdName(this, relativeLayout,
                    "common_activity_menu_item");
            relativeLayout.setId(i);
            titleView.setText(strArray[i]);
            relativeLayout.setOnClickListener(bottomMenuClickListener);
            if (bottomBar != null) {
                bottomBar.addView(relativeLayout, params);
            }
        }
    }

    /**
     * Hands the items to the popup. Before onCreate the call is ignored.
     */
    public void onSetupOptionsMenu(List<CommonMenuItem> menuItemList) {
        if (optionMenu != null) {
            optionMenu.setItems(menuItemList);
        }
    }

    public void onSetupOptionsMenu(String[] strArray, int icons[]) {
        if (optionMenu != null) {
            optionMenu.setTexts(strArray, icons);
        }
    }

    /**
     * Inflates the layout without a parent and makes it the only child of the content area,
     * stretched to fill it.
     */
    public void setContentLayout(int iLayoutId) {
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(iLayoutId, null);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        view.setLayoutParams(params);
        if (view != null && this.contentLayout != null) {
            this.contentLayout.removeAllViews();
            this.contentLayout.addView(view, params);
        }

    }

    /**
     * Same as above for an existing view. A null view leaves the content unchanged.
     */
    public void setContentLayout(View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            if (this.contentLayout != null) {
                this.contentLayout.removeAllViews();
                this.contentLayout.addView(view, params);
            }
        }
    }

    /**
     * Replaces the title bar's children with the inflated layout. Needs onCreate to have found the
     * title bar.
     */
    public void setTitileBarLayout(int layoutId) {
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, null);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        view.setLayoutParams(params);
        if (view != null) {
            titleBar.removeAllViews();
            titleBar.addView(view, params);
        }
    }

    @Override
    public void setTitle(int iResId) {
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }

        TextView titleView = (TextView) ThemeUtils.findViewByIdName(this, titleBar,
                "common_activity_titlebar_view");
        if (titleView != null) {
            titleView.setText(getResources().getString(iResId));
        }
    }

    /**
     * Same as the resource form, but takes the text directly.
     */
    public void setTitle(String strTitle) {
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }

        TextView titleView = (TextView) ThemeUtils.findViewByIdName(this, titleBar,
                "common_activity_titlebar_view");
        if (titleView != null) {
            titleView.setText(strTitle);
        }
    }

    /**
     * Adds the view beside any existing title bar children, while setTitileBarLayout clears them
     * first.
     */
    public void setTitleBarLayout(View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            titleBar.addView(view, params);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar also gives up its space.
     */
    public void showBottomMenu(boolean isShow) {
        if (bottomBar != null) {
            if (isShow) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    public void showTitleBar(boolean isShow) {
        if (titleBar != null) {
            if (isShow) {
                titleBar.setVisibility(View.VISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }
        }
    }
}
