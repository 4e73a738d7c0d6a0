/*
 * A focusable popup menu that shows one text row per added item. Items are kept as maps holding a
 * single "title" entry; updateDatas wraps them in a SimpleAdapter, inflates the list layout and
 * sets it as the popup content. The list view and root layout exist only after that call, so
 * listeners must be set after updateDatas and set again after each later call.
 */
package com.android.MiEasyMode.PublicTool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublicPopupMenu extends PopupWindow {
    private Context mContext;
    private LayoutInflater inflater;
    private LinearLayout mLinearLayout;
    private ListView mListView;
    private SimpleAdapter adapter;
    private List<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();

    public PublicPopupMenu(Context mContext) {
        super(mContext);
        this.mContext = mContext;
        // Applies the application's theme to the given context before any layout is inflated from
        // it; the cast needs the application object to be a LauncherApplication.
        mContext.setTheme(((LauncherApplication) (mContext.getApplicationContext())).getMyTheme());
        this.setFocusable(true);
        this.setAnimationStyle(R.style.public_tool_PopupAnimation);
        this.setInputMethodMode(android.widget.PopupWindow.INPUT_METHOD_NOT_NEEDED);
        this.setOutsideTouchable(true);
    }

    /**
     * Rows keep the order they were added in, and duplicates stay as separate rows; they reach the
     * screen only through the adapter that updateDatas builds.
     */
    public void addMenuItem(String item) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("title", item);
        itemList.add(map);
    }

    public void addMenuItem(String[] item) {
        for (int i = 0; i < item.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("title", item[i]);
            itemList.add(map);
        }

    }


    public void clearAllMenuItem() {
        itemList.clear();
    }


    /**
     * Reads the adapter field, so it depends on updateDatas having set it first. Each call
     * inflates a new layout and list view, replacing the old ones and any listeners attached to
     * them.
     */
    public void initViewInWin() {
        this.inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        mLinearLayout = (LinearLayout) inflater.inflate(R.layout.public_tool_popup_menu_list, null);
        mLinearLayout.setFocusable(true);
        mLinearLayout.setFocusableInTouchMode(true);
        mListView = (ListView) mLinearLayout.findViewById(R.id.menu_listView);
        mListView.setAdapter(adapter);
        this.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.public_tool_bgcolor));

    }

    /**
     * Before updateDatas() mListView is null.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemLis) {
        mListView.setOnItemClickListener(itemLis);
    }

    public void setOnKeyListener(View.OnKeyListener lis) {
        // Key events go to the root layout, which initViewInWin made focusable so it can receive
        // them; like the item listener, this needs updateDatas first.
        mLinearLayout.setOnKeyListener(lis);
    }


    public void updateDatas() {
        adapter = new SimpleAdapter(mContext, itemList, R.layout.public_tool_popup_menu_item, new String[]{"title"},
                new int[]{R.id.menu_text});
        initViewInWin();
        this.setContentView(mLinearLayout);
        this.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
