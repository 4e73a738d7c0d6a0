/*
 * Shows a full-screen popup window whose ListView lists menu rows held in menuData. Each row is a
 * HashMap with "itemText", which the row layout's item_text view shows, and "itemId", which
 * getItemIdAt reads back. The first row added through addItem, addTextItem or appendItem goes
 * through setItems, which builds the adapter over menuData. Later rows are appended straight to
 * menuData and the adapter is notified. The constructor runs initView, and menuList must exist
 * before rows are added or listeners are set.
 */
package com.android.MiEasyMode.Common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.android.MiEasyMode.Common.Utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonPopupMenu extends PopupWindow {
    private List<CommonMenuItem> pendingItems = new ArrayList<>();
    Context mContext;
    private RelativeLayout menuLayout;
    /**
     * The only row list. Every adapter made here is built over this same list, so adds and clears
     * go through it and are followed by notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> menuData = new ArrayList<>();
    private ListView menuList;

    public CommonPopupMenu(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    /**
     * Appends to menuData rather than replacing it, so earlier rows stay unless clearItems runs
     * first. Rows made here hold "itemText" and the matching id from textIds as "itemId".
     */
    private SimpleAdapter createTextAdapter(String[] datas, int[] textIds) {
        for (int i = 0; i < datas.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("itemText", datas[i]);
            map.put("itemId", textIds[i]);
            menuData.add(map);
        }
        // The row layout and its text view are looked up by resource name through ThemeUtils.
        int layout = ThemeUtils.getResId(mContext,
                "common_activity_option_menu_item", "layout");
        int textid = ThemeUtils
                .getResId(mContext, "item_text", "id");
        String[] nm = new String[] { "itemText" };
        int[] ids = new int[] { textid };
        return new MenuTextAdapter(this, mContext, menuData, layout, nm, ids);

    }

    /**
     * Appends one row per item to menuData and returns an adapter over the whole list.
     */
    private SimpleAdapter createAdapter(List<CommonMenuItem> data) {
        for (int i = 0; i < data.size(); i++) {
            CommonMenuItem item = data.get(i);
            HashMap<String, Object> map = new HashMap<>();
            // An item without its own id and with iconId other than -1 gets its index within data
            // as its id. For example, the third item in data gets 2, even if menuData already held
            // rows.
            if (item.getItemId() != -1) {
                map.put("itemId", item.getItemId());
            } else if (item.getIconId() != -1) {
                map.put("itemId", i);
            }
            // A text title takes priority over titleId.
            if (item.getTitle() != null) {
                map.put("itemText", item.getTitle());
            } else if (item.getTitleId() != -1) {
                map.put("itemText", this.mContext.getResources().getString(
                        item.getTitleId()));
            }
            menuData.add(map);
        }
        int layout = ThemeUtils.getResId(this.mContext,
                "common_activity_option_menu_item", "layout");
        int textid = ThemeUtils
                .getResId(this.mContext, "item_text", "id");
        String[] nm = new String[] { "itemText" };
        int[] ids = new int[] { textid };
        return new MenuItemAdapter(this, this.mContext, menuData, layout, nm,
                ids);
    }

    /**
     * position indexes menuData, the same list the adapter shows. A row without "itemId" gives -1.
     */
    public int getItemIdAt(int position) {
        if (this.menuData != null) {
            // position must be within menuData, or ArrayList.get throws.
            Integer itemId = (Integer) this.menuData.get(position).get("itemId");
            return itemId != null ? itemId : -1;
        }
        return -1;
    }

    /**
     * Unlike createAdapter, this path has no index fallback: an item with itemId -1 gets no
     * "itemId", so getItemIdAt returns -1 for it.
     */
    public void addItem(CommonMenuItem item) {
        // The first item goes through setItems so that an adapter bound to menuData exists before
        // rows are appended directly.
        if (this.menuList.getAdapter() == null) {
            List<CommonMenuItem> items = new ArrayList<>();
            items.add(item);
            setItems(items);
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        if (item.getItemId() != -1) {
            map.put("itemId", item.getItemId());
        }
        if (item.getTitle() != null) {
            map.put("itemText", item.getTitle());
        } else if (item.getTitleId() != -1) {
            map.put("itemText",
                    this.mContext.getResources().getString(item.getTitleId()));
        }
        menuData.add(map);
        ((SimpleAdapter) this.menuList.getAdapter()).notifyDataSetChanged();
    }

    public void addTextItem(String item, int itemId) {
        CommonMenuItem menuItem = new CommonMenuItem(item, itemId);
        if (this.menuList.getAdapter() == null) {
            List<CommonMenuItem> items = new ArrayList<>();
            items.add(menuItem);
            setItems(items);
            return;
        }

        HashMap<String, Object> map = new HashMap<>();

        if (menuItem.getTitle() != null) {
            map.put("itemText", menuItem.getTitle());
        }
        if (menuItem.getItemId() != -1) {
            map.put("itemId", menuItem.getItemId());
        }
        menuData.add(map);

        if (this.menuList.getAdapter() != null) {
            ((SimpleAdapter) this.menuList.getAdapter()).notifyDataSetChanged();
        }

    }

    public void setItems(List<CommonMenuItem> items) {
        if (this.menuList != null) {
            this.menuList.setAdapter(createAdapter(items));
        }
    }

    public void setTexts(String[] items, int[] itemIds) {
        if (this.menuList != null) {
            this.menuList.setAdapter(createTextAdapter(items, itemIds));
        }
    }

    public void appendItem(String item) {
        // The id is the row count before adding, so when only appendItem is used, ids match
        // positions. On an empty menu the first row gets 0 and the second gets 1. After clearItems
        // the count restarts at 0.
        CommonMenuItem menuItem = new CommonMenuItem(item, menuData.size());
        if (this.menuList.getAdapter() == null) {
            List<CommonMenuItem> items = new ArrayList<>();
            items.add(menuItem);
            setItems(items);
            return;
        }
        HashMap<String, Object> map = new HashMap<>();

        map.put("itemText", menuItem.getTitle());
        if (menuItem.getItemId() != -1) {
            map.put("itemId", menuItem.getItemId());
        }
        menuData.add(map);

        if (this.menuList.getAdapter() != null) {
            ((SimpleAdapter) this.menuList.getAdapter()).notifyDataSetChanged();
        }

    }

    public void initView() {
        // The inflated layout must be a RelativeLayout and its "common_list_menu" view a ListView,
        // because both are cast.
        this.menuLayout = (RelativeLayout) ThemeUtils.inflateView(
                this.mContext, "common_activity_option_menu", null);

        setContentView(this.menuLayout);
        this.menuLayout.setFocusable(true);
        this.menuLayout.setFocusableInTouchMode(true);

        this.menuList = (ListView) ThemeUtils.findViewByIdName(this.mContext,
                this.menuLayout, "common_list_menu");
        // No divider, background or selector highlight is drawn by the list itself; the row layout
        // supplies the look.
        this.menuList.setDividerHeight(0);
        this.menuList.setBackgroundColor(Color.TRANSPARENT);
        this.menuList.setSelector(new ColorDrawable(Color.TRANSPARENT));

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        setOutsideTouchable(true);
        // 0xB0000000 is black at alpha 0xB0 (176 of 255), which dims the screen behind the menu.
        setBackgroundDrawable(new ColorDrawable(0xB0000000));
        setAnimationStyle(ThemeUtils.getStyleTheme(this.mContext,
                "commonDialogStyle"));
    }

    /**
     * The adapter is kept, so rows added later take the append path rather than setItems.
     */
    public void clearItems() {
        menuData.clear();
        if ((menuList.getAdapter()) != null) {
            ((SimpleAdapter)menuList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Counts the same rows the list shows, including rows added by every add method.
     */
    public int getItemCount() {
        if (this.menuData != null) {
            return this.menuData.size();
        }
        return -1;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.menuList.setOnItemClickListener(listener);
    }

    public void setOnKeyListener(View.OnKeyListener listener) {
        // The key listener goes on the content layout, which was made focusable in initView so
        // that it can receive keys.
        this.menuLayout.setOnKeyListener(listener);
    }
}
