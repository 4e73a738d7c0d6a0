/*
 * Robolectric tests for the shared UI pieces. They cover a BaseListActivity screen's title, bottom
 * menu, option popup and list clicks, and CommonDialog with text, buttons or an item list. They
 * also cover CommonSwitch toggled by tap and drag with its accessibility text, and ThemeUtils
 * choosing a theme from the font preference. Views are found by resource name through
 * ThemeUtils.findViewByIdName, and callbacks are checked by recording ids into lists.
 */
package com.android.MiEasyMode.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.Utils.ThemeUtils;
import com.android.MiEasyMode.Common.app.BaseListActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.Common.widget.CommonSwitch;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.ProgramTestBase;
import com.android.MiEasyMode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    /** A list screen as ConversationListDelete and Contact build it. */
    public static class ListScreen extends BaseListActivity {
        /**
         * Each list records, in arrival order, the ids or positions the base class forwards, so
         * tests can compare them with List.of.
         */
        final List<Integer> bottomClicks = new ArrayList<>();
        final List<Integer> optionClicks = new ArrayList<>();
        final List<Integer> listClicks = new ArrayList<>();

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            ListView list = new ListView(this);
            list.setId(android.R.id.list);
            setContentLayout(list);
            setTitle("Messages");
            // Id 7 becomes the bottom button's view id, which the first test finds with
            // findViewById(7).
            addBottomMenuItem(new CommonMenuItem("Delete", 7));
            setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                    new String[] {"first", "second"}));
        }

        @Override
        protected void onListItemClick(ListView l, View v, int position, long id) {
            listClicks.add(position);
        }

        @Override
        protected void onBottomMenuItemClick(int itemId) {
            bottomClicks.add(itemId);
        }

        @Override
        protected void onCreateMiOptionsMenu() {
            // Appended before Settings, so it is row 0 and Settings is row 1.
            addOptionMenuItem("Select all");
            addOptionMenuItem(new CommonMenuItem("Settings", 42));
        }

        @Override
        protected void onOptionMenuItemClick(int itemId) {
            optionClicks.add(itemId);
        }

        @Override
        protected void onPrepareMiOptionsMenu() {
        }
    }

    /**
     * The Robolectric application, shared by the dialog, switch and theme tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup drives the activity through create, start and resume, so onCreate has built the title,
     * bottom menu and list before the checks.
     */
    @Test
    public void listScreenShowsTitleBottomMenuAndForwardsClicks() {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        TextView title = (TextView) ThemeUtils.findViewByIdName(screen,
                screen.getWindow().getDecorView(), "common_activity_titlebar_view");
        assertEquals("Messages", title.getText().toString());

        View bottom = screen.findViewById(7);
        bottom.performClick();
        assertEquals(List.of(7), screen.bottomClicks);

        ListView list = screen.getListView();
        // Measuring and laying out at 480 by 800 creates the row views; without it getChildAt(1)
        // would be null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Position 1 and id 1 are the second row, recorded as position 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(List.of(1), screen.listClicks);
    }

    /**
     * The popup is opened through the menu callback and read from the latest popup window
     * Robolectric recorded.
     */
    @Test
    public void optionPopupOpensOnMenuAndReportsItemIds() {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        screen.onMenuOpened(0, null);
        // Runs work posted to the main looper, so the popup is showing before its content is read.
        ShadowLooper.idleMainLooper();
        ListView menuList = (ListView) ThemeUtils.findViewByIdName(screen,
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                "common_list_menu");
        assertEquals(2, menuList.getAdapter().getCount());
        // Row 1 is clicked before row 0, so the recorded ids are in click order, not row order.
        menuList.performItemClick(null, 1, 1);
        menuList.performItemClick(null, 0, 0);
        // "Select all" was appended first and takes the row count as its id.
        assertEquals(List.of(42, 0), screen.optionClicks);

        // A row without an id reports -1; rows set from texts report their given ids.
        screen.addOptionMenuItem(new CommonMenuItem("Help", -1));
        // The popup's list is not rebuilt, so rows added after it opened sit at positions 2 and 3
        // of the same menuList.
        screen.onSetupOptionsMenu(new String[] {"Call"}, new int[] {9});
        menuList.performItemClick(null, 2, 2);
        menuList.performItemClick(null, 3, 3);
        assertEquals(List.of(42, 0, -1, 9), screen.optionClicks);
    }

    /**
     * Covers three dialog shapes: title, message and two buttons; title only; and an item list
     * with no buttons.
     */
    @Test
    public void dialogShowsTitleMessageButtonsAndItems() {
        final List<String> calls = new ArrayList<>();
        CommonDialog dialog = new CommonDialog.Builder(context)
                .setTitle("Delete")
                .setMessage("Delete this message?")
                .setPositiveButton("OK", (d, which) -> calls.add("ok"))
                .setNegativeButton("Cancel", (d, which) -> calls.add("cancel"))
                .show();
        View root = dialog.getWindow().getDecorView();
        TextView title = (TextView) ThemeUtils.findViewByIdName(context, root, "dialog_title");
        assertEquals("Delete", title.getText().toString());
        assertTrue(title.isShown());
        assertEquals("Delete this message?", ((TextView) ThemeUtils.findViewByIdName(context, root,
                "dialog_message")).getText().toString());
        // No neutral button was set, so its view is gone.
        assertEquals(View.GONE,
                ThemeUtils.findViewByIdName(context, root, "dialog_button_neutral").getVisibility());
        ((Button) ThemeUtils.findViewByIdName(context, root, "dialog_button_ok")).performClick();
        assertEquals(List.of("ok"), calls);
        // Clicking OK both ran the listener and dismissed the dialog.
        assertFalse(dialog.isShowing());

        CommonDialog noMessage = new CommonDialog.Builder(context).setTitle("Notice")
                .setPositiveButton("OK", null).show();
        // Without setMessage, the message view holds empty text.
        assertEquals("", ((TextView) ThemeUtils.findViewByIdName(context,
                noMessage.getWindow().getDecorView(), "dialog_message")).getText().toString());

        final List<Integer> picked = new ArrayList<>();
        CommonDialog list = new CommonDialog.Builder(context)
                .setItems(new CharSequence[] {"Call", "Message"},
                        (parent, view, position, id) -> picked.add(position))
                .show();
        // show registers the dialog with Robolectric, so it is the latest one.
        assertTrue(ShadowDialog.getLatestDialog() == list);
        View listRoot = list.getWindow().getDecorView();
        // A list dialog hides the whole button row.
        assertEquals(View.GONE,
                ThemeUtils.findViewByIdName(context, listRoot, "common_dialog_btn_layout")
                        .getVisibility());
        ListView listView = ProgramTestBase.findList(listRoot);
        assertEquals(2, listView.getAdapter().getCount());
        // Picking row 1 reports position 1 and closes the dialog.
        listView.performItemClick(null, 1, 1);
        assertEquals(List.of(1), picked);
        assertFalse(list.isShowing());
    }

    /**
     * The switch is measured and laid out inside a sized parent; otherwise its width and padding
     * would be 0 and the drag would start at the wrong point.
     */
    @Test
    public void switchTogglesByTapAndByDrag() {
        // The theme is set before the switch is built so its style attributes resolve.
        context.setTheme(R.style.em_theme_normal);
        CommonSwitch commonSwitch = new CommonSwitch(context, null);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(commonSwitch);
        parent.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 600, 200);

        // Two taps return it to off, so the drag below starts from unchecked.
        commonSwitch.performClick();
        assertTrue(commonSwitch.isChecked());
        commonSwitch.performClick();
        assertFalse(commonSwitch.isChecked());

        // Press on the thumb at the left end of the track (top right of the view) and drag it to
        // the right end.
        float y = 10;
        float x = commonSwitch.getWidth() - commonSwitch.getCompoundPaddingRight() + 20;
        long t = SystemClock.uptimeMillis();
        commonSwitch.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The moves go 40 and then 400 px right over 1.2 s, a drag rather than a tap; releasing
        // there must leave the switch on.
        commonSwitch.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        commonSwitch.onTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x + 400, y, 0));
        commonSwitch.onTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x + 400, y, 0));
        assertTrue(commonSwitch.isChecked());

        // A label set after the first measure is the one announced.
        commonSwitch.setTextOn("Yes");
        // Measures again after setTextOn so the switch takes up the new label before the event is
        // filled.
        parent.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        AccessibilityEvent event = AccessibilityEvent.obtain();
        commonSwitch.populateAccessibilityEvent(event);
        // The switch is checked, so the first event text is the on label.
        assertEquals("Yes", event.getText().get(0).toString());
    }

    @Test
    public void fontPreferenceChoosesTheTheme() {
        // commit writes the BIG font choice before getCustemTheme reads it.
        context.getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("Settings_Font", "BIG").commit();
        assertEquals(R.style.em_theme_large, ThemeUtils.getCustemTheme(context));
        // Built after the preference is set, so the activity's theme already uses the large style.
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        TextView title = (TextView) ThemeUtils.findViewByIdName(screen,
                screen.getWindow().getDecorView(), "common_activity_titlebar_view");
        // 36 sp converted to pixels with the test display's metrics; the title must match within
        // half a pixel.
        float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36,
                context.getResources().getDisplayMetrics());
        assertEquals(large, title.getTextSize(), 0.5f);
    }

    @Test
    public void themedBackgroundFromAStringIdWithoutDrawableLeavesTheView() {
        View view = new View(context);
        // R.string.switch_on names a string, not a drawable; the call must leave the background
        // unset rather than fail.
        ThemeUtils.setBackgroundDrawable(view, R.string.switch_on);
        assertEquals(null, view.getBackground());
    }
}
