/*
 * Holds one menu entry: a title given as text or as a string resource id, an optional icon given
 * as a Drawable or as a resource id, and the caller's item id. Each constructor first resets icon,
 * iconId, title and itemId to their empty values and then sets only what it takes. The text
 * constructors leave titleId at 0.
 */
package com.android.MiEasyMode.Common.widget;

import android.graphics.drawable.Drawable;

public class CommonMenuItem {

    public static final int NO_ICON = 0;

    private Drawable icon;
    private int iconId;
    int itemId;
    CharSequence title;
    private int titleId;

    public CommonMenuItem(int titleId, int iconId, int itemId) {
        this.icon = null;
        this.iconId = NO_ICON;
        this.title = null;
        // -1 stands for "no id"; CommonPopupMenu checks for it before storing "itemId".
        this.itemId = -1;
        this.iconId = iconId;
        this.titleId = titleId;
        this.itemId = itemId;
    }

    public CommonMenuItem(int titleId, int itemId) {
        this.icon = null;
        this.iconId = NO_ICON;
        this.title = null;
        this.itemId = -1;
        this.titleId = titleId;
        this.itemId = itemId;
    }

    public CommonMenuItem(CharSequence title, Drawable icon, int itemId) {
        this.icon = null;
        this.iconId = NO_ICON;
        this.title = null;
        this.itemId = -1;
        this.icon = icon;
        // The text title and titleId are kept side by side, and CommonPopupMenu uses the text
        // first when both are present.
        this.title = title;
        this.itemId = itemId;
    }

    public CommonMenuItem(CharSequence title, int itemId) {
        this.icon = null;
        this.iconId = NO_ICON;
        this.title = null;
        this.itemId = -1;
        this.title = title;
        this.itemId = itemId;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public int getIconId() {
        return this.iconId;
    }

    public int getItemId() {
        return this.itemId;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    public int getTitleId() {
        return this.titleId;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }
}
