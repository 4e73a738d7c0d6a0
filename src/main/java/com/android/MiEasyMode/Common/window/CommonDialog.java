/*
 * Builds bottom-anchored, themed dialogs from a fluent Builder that collects the title, message,
 * buttons, custom views and list items. create() inflates one shared layout, shows or hides its
 * parts, and attaches the package's listener classes. Those listener classes read the Builder's
 * listener fields only when a click happens, so changes made to the Builder after create() still
 * take effect. show() calls create(), then sets gravity and animations before showing the dialog.
 */
package com.android.MiEasyMode.Common.window;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.Utils.ThemeUtils;

public class CommonDialog extends BaseDialog {

    private Context mContext = null;

    /**
     * Public constructor that uses the font-based theme from the base class; the Builder uses the
     * private constructor instead.
     */
    public CommonDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreateContentView(Bundle savedInstanceState) {
    }

    /**
     * Used only by Builder.create(), with the style looked up by the name "CommonDialog".
     */
    private CommonDialog(Context context, int theme) {
        super(context, theme);

    }

    /**
     * common dialog builder
     */
    public static class Builder {

        /**
         * Copied to the dialog at the end of create().
         */
        private boolean cancelable = true;
        /**
         * the display context *
         */
        Context mContext = null;
        /**
         * all click listener of button *
         */
        public DialogInterface.OnClickListener mOnClickListItemListener = null;
        /**
         * This field and the other package-private listener fields are read by the listener
         * classes at click time; a null listener still lets the click dismiss the dialog.
         */
        DialogInterface.OnClickListener negativeBtnClickListener = null;
        /**
         * Shared by setItems and setAdapter, and called by ListItemClickListener before it
         * dismisses the dialog.
         */
        public AdapterView.OnItemClickListener mOnItemClickListItemListener;
        DialogInterface.OnClickListener positiveBtnClickListener = null;
        DialogInterface.OnClickListener neutralBtnClickListener = null;
        private DialogInterface.OnKeyListener keyListener = null;
        /**
         * Passed as the left compound drawable of the title; 0 leaves the title without an icon.
         */
        private int icon = 0;
        /**
         * Goes into layout_content; contentView is added after it, so when both are set,
         * contentView replaces it.
         */
        private View layoutView = null;//content layout
        private String message = null;
        private String negativeBtnTxt = null;
        private String positiveBtnTxt = null;
        private String neutralBtnTxt = null;
        private String title = null;
        private View contentView = null;
        private View titleBarView = null;
        private int mBtnOrientation = -1;
        /**
         * Used only when mAdapter is null.
         */
        public CharSequence[] mItems = null;
        private ListView mListView = null;
        private ListAdapter mAdapter = null;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder(Context context, int orentation) {
            mContext = context;
            mBtnOrientation = orentation;//any value other than -1 stacks the buttons vertically
        }

        /**
         * Builds the list shown in the content area: a caller adapter if one was given, otherwise
         * a themed adapter over mItems. Either way, a tap forwards to the item listener and then
         * dismisses the dialog.
         */
        private ListView createListView(final CommonDialog dialog) {

            //Init one ListView Object
            ListView lv = new ListView(mContext);
            // Drops dividers and the selection highlight, so the row backgrounds from the adapter
            // are the only visual separation.
            lv.setDividerHeight(0);

            lv.setBackgroundColor(Color.TRANSPARENT);
            lv.setSelector(new ColorDrawable(Color.TRANSPARENT));

            if (mAdapter != null) {
                lv.setAdapter(mAdapter);
            } else {
                // The default rows inflate the layout named "common_dialog_list_item" and put each
                // item's text in its view with the id name "text".
                int roundBackgroundRes = ThemeUtils.getResId(mContext,
                        "common_dialog_list_item", "layout");
                int roundBackgroundTxt = ThemeUtils.getResId(mContext, "text",
                        "id");
                ArrayAdapter<CharSequence> adapter = new ThemedListAdapter(this,
                        mContext, roundBackgroundRes,
                        roundBackgroundTxt, mItems);
                lv.setAdapter(adapter);
            }
            lv.setOnItemClickListener(new ListItemClickListener(this, dialog));

            return lv;

        }

        /**
         * Builds the dialog without showing it. The steps run in this order: button bar layout,
         * message, title, the three buttons, key listener, custom title bar, custom content, list,
         * then cancelability.
         */
        public CommonDialog create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CommonDialog dialog = new CommonDialog(mContext,
                    ThemeUtils.getStyleTheme(mContext, "CommonDialog"));
            View layout = ThemeUtils.inflateView(mContext,
                    "common_dialog_main_layout", null);

            // Attaches the root layout early so the Builder can fill in its views before returning
            // the dialog.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // set the dialog message
            ((TextView) ThemeUtils.findViewByIdName(mContext, layout,
                    "dialog_message")).setText("");

            // When exactly two of the three button texts are non-null, the bar is set to
            // horizontal with weight sum 2. These checks test only for null, so an empty string
            // counts as present here even though its button is hidden further down. With all three
            // texts set, none of these branches matches and the bar keeps its inflated settings.
            if ((positiveBtnTxt == null) && (negativeBtnTxt != null)
                    && (neutralBtnTxt != null)) {
                LinearLayout linearLayout = (LinearLayout) ThemeUtils
                        .findViewByIdName(mContext, layout,
                                "common_dialog_btn_layout");
                linearLayout.setWeightSum(2.0F);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
            if ((positiveBtnTxt != null) && (negativeBtnTxt == null)
                    && (neutralBtnTxt != null)) {
                LinearLayout linearLayout = (LinearLayout) ThemeUtils
                        .findViewByIdName(mContext, layout,
                                "common_dialog_btn_layout");
                linearLayout.setWeightSum(2.0F);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
            if ((positiveBtnTxt != null) && (negativeBtnTxt != null)
                    && (neutralBtnTxt == null)) {
                LinearLayout linearLayout = (LinearLayout) ThemeUtils
                        .findViewByIdName(mContext, layout,
                                "common_dialog_btn_layout");
                linearLayout.setWeightSum(2.0F);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
            // Runs after the two-button checks, so a vertical request overrides their horizontal
            // setting. For example, positive "OK" plus negative "Cancel" with Builder(ctx, 1) ends
            // up vertical, and neither button gets the left or right background.
            if (mBtnOrientation != -1) {
                LinearLayout linearLayout = (LinearLayout) ThemeUtils
                        .findViewByIdName(mContext, layout,
                                "common_dialog_btn_layout");
                linearLayout.setWeightSum(2.0F);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
            }
            // With no button texts at all, the whole bar is removed from the layout flow.
            if ((positiveBtnTxt == null) && (negativeBtnTxt == null)
                    && (neutralBtnTxt == null)) {
                ThemeUtils.findViewByIdName(mContext, layout,
                        "common_dialog_btn_layout").setVisibility(View.GONE);
            }
            if (message != null) {
                ((TextView) ThemeUtils.findViewByIdName(mContext, layout,
                        "dialog_message")).setText(message);
            }
            // set the title and its icon, left of the text
            if (title != null) {
                // A title also makes the title bar visible; with no title, the bar keeps its
                // inflated visibility.
                TextView titleView = (TextView) ThemeUtils.findViewByIdName(mContext, layout,
                        "dialog_title");
                titleView.setText(title);
                // Setting icon 0 clears any left drawable.
                titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                ThemeUtils.findViewByIdName(mContext, layout, "layout_titlebar")
                        .setVisibility(View.VISIBLE);
            }
            // set the Positive button
            if ((this.positiveBtnTxt != null)
                    && (!"".equals(this.positiveBtnTxt))) {
                // The bottom divider is shown whenever any button, the list or the items are
                // present.
                ThemeUtils.findViewByIdName(mContext, layout, "titleDividerBottom").setVisibility(
                        View.VISIBLE);
                Button positiveButton = (Button) ThemeUtils.findViewByIdName(
                        mContext, layout, "dialog_button_ok");
                LinearLayout linearLayout = (LinearLayout) ThemeUtils
                        .findViewByIdName(mContext, layout,
                                "common_dialog_btn_layout");
                // This reads back the state set above. For example, with positive and negative set
                // and neutral null, the bar is horizontal with weight sum 2, so the positive
                // button gets the left background and the negative button gets the right one.
                if ((linearLayout.getWeightSum() == 2.0F)
                        && (linearLayout.getOrientation() == LinearLayout.HORIZONTAL)) {

                    positiveButton
                            .setBackgroundDrawable(ThemeUtils.getDrawable(
                                    mContext, "common_dialog_left_btn_bg", -1));

                }
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(this.positiveBtnTxt);
                positiveButton
                        .setOnClickListener(new PositiveButtonListener(this,
                                dialog));
            } else {
                // A null or empty text hides the button, and no listener is attached to it.
                ThemeUtils.findViewByIdName(mContext, layout,
                        "dialog_button_ok").setVisibility(View.GONE);
            }
            // set the Negative button
            if ((this.negativeBtnTxt != null)
                    && (!"".equals(this.negativeBtnTxt))) {
                ThemeUtils.findViewByIdName(mContext, layout, "titleDividerBottom").setVisibility(
                        View.VISIBLE);
                Button negativeButton = (Button) ThemeUtils.findViewByIdName(
                        mContext, layout, "dialog_button_cancel");

                LinearLayout linearLayout = (LinearLayout) ThemeUtils
                        .findViewByIdName(mContext, layout,
                                "common_dialog_btn_layout");

                if ((linearLayout.getWeightSum() == 2.0F)
                        && (linearLayout.getOrientation() == LinearLayout.HORIZONTAL)) {

                    negativeButton
                            .setBackgroundDrawable(ThemeUtils.getDrawable(
                                    mContext, "common_dialog_right_btn_bg", -1));

                }
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(this.negativeBtnTxt);
                negativeButton
                        .setOnClickListener(new NegativeButtonListener(this,
                                dialog));
            } else {
                ThemeUtils.findViewByIdName(mContext, layout,
                        "dialog_button_cancel").setVisibility(View.GONE);
            }
            // set the neutral button
            if ((this.neutralBtnTxt != null)
                    && (!"".equals(this.neutralBtnTxt))) {
                ThemeUtils.findViewByIdName(mContext, layout, "titleDividerBottom").setVisibility(
                        View.VISIBLE);

                Button neutralButton = (Button) ThemeUtils.findViewByIdName(
                        mContext, layout, "dialog_button_neutral");
                // The neutral button keeps its default background in every layout case.
                neutralButton.setVisibility(View.VISIBLE);

                neutralButton.setText(this.neutralBtnTxt);
                neutralButton
                        .setOnClickListener(new NeutralButtonListener(this,
                                dialog));
            } else {
                ThemeUtils.findViewByIdName(mContext, layout,
                        "dialog_button_neutral").setVisibility(View.GONE);
            }

            // set the key listener
            if (this.keyListener != null) {
                // Without a key listener, key handling is left to the dialog's defaults.
                dialog.setOnKeyListener(this.keyListener);

            }

            //set the title custom View
            if (titleBarView != null) {
                // A custom title bar view replaces everything inside layout_titlebar, including
                // any text or icon set through setTitle.
                LinearLayout tempContent = (LinearLayout) ThemeUtils
                        .findViewByIdName(mContext, layout, "layout_titlebar");
                ThemeUtils
                        .findViewByIdName(mContext, layout, "layout_titlebar")
                        .setVisibility(View.VISIBLE);
                tempContent.removeAllViews();
                tempContent.setBackgroundColor(Color.TRANSPARENT);
                // The minimum size is cleared so the custom view alone decides the bar's size.
                tempContent.setMinimumHeight(0);
                tempContent.setMinimumWidth(0);
                tempContent.addView(titleBarView);

                // Only the custom title bar path turns on cancel-on-outside-touch;
                // setCancelable(false) still blocks the back key.
                dialog.setCanceledOnTouchOutside(true);
            }

            //set the layout custom View
            if (this.layoutView != null) {
                // Clears layout_content before adding the view, which also removes the message
                // view.
                LinearLayout tempContent = (LinearLayout) ThemeUtils
                        .findViewByIdName(mContext, layout, "layout_content");
                tempContent.removeAllViews();
                tempContent.addView(layoutView, new ViewGroup.LayoutParams(
                        MarginLayoutParams.WRAP_CONTENT,
                        MarginLayoutParams.WRAP_CONTENT));
            }

            //new layout view option
            if (contentView != null) {
                // Runs after layoutView, so this view wins when both are set.
                LinearLayout tempContent = (LinearLayout) ThemeUtils
                        .findViewByIdName(mContext, layout, "layout_content");
                tempContent.removeAllViews();
                tempContent.addView(contentView, new ViewGroup.LayoutParams(
                        MarginLayoutParams.WRAP_CONTENT,
                        MarginLayoutParams.WRAP_CONTENT));
            }

            // An adapter takes precedence over items inside createListView, but either one
            // triggers the list.
            if (this.mItems != null || this.mAdapter != null) {
                ThemeUtils.findViewByIdName(mContext, layout, "titleDividerBottom").setVisibility(
                        View.VISIBLE);
                mListView = this.createListView(dialog);
                LinearLayout tempContent = (LinearLayout) ThemeUtils
                        .findViewByIdName(mContext, layout, "layout_content");
                if (mListView != null) {
                    // Removes the message view from the content area so the list takes its place;
                    // after a custom view has cleared the area, this call has nothing to remove.
                    tempContent.removeView(ThemeUtils.findViewByIdName(mContext, layout,
                            "dialog_message"));

                    tempContent.addView(mListView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT));
                    // A height of 0 with weight 1 lets the content area fill the space left
                    // between the title and the buttons, so a long list scrolls instead of pushing
                    // the buttons away.
                    tempContent.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0F));
                }
            }
            dialog.setCancelable(cancelable);
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * The adapter overrides any items set, and the listener replaces any item listener set
         * earlier.
         */
        public Builder setAdapter(ListAdapter adapter,
                                  AdapterView.OnItemClickListener listener) {
            mAdapter = adapter;
            mOnItemClickListItemListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancel) {
            cancelable = cancel;
            return this;
        }

        public Builder setContentView(View view) {
            contentView = view;
            return this;
        }

        public Builder setIcon(int iconRes) {
            icon = iconRes;
            return this;
        }

        /**
         * The array is resolved from resources right away, using the context given to the Builder.
         */
        public Builder setItems(int textArrayResID, AdapterView.OnItemClickListener listener) {
            mItems = mContext.getResources().getTextArray(textArrayResID);
            mOnItemClickListItemListener = listener;
            return this;
        }

        public Builder setItems(CharSequence[] textArrayIds,
                                AdapterView.OnItemClickListener listener) {
            mItems = textArrayIds;
            mOnItemClickListItemListener = listener;
            return this;
        }

        /**
         * The resolved text is cast to String.
         */
        public Builder setMessage(int message) {
            this.message = (String) mContext.getResources().getText(message);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(int negativeBtnStringId,
                                         DialogInterface.OnClickListener listener) {
            negativeBtnTxt = (String) mContext.getText(negativeBtnStringId);
            negativeBtnClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence negativeBtnText,
                                         DialogInterface.OnClickListener listener) {
            negativeBtnTxt = (String) negativeBtnText;
            negativeBtnClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeBtnTxt,
                                         DialogInterface.OnClickListener listener) {
            this.negativeBtnTxt = negativeBtnTxt;
            negativeBtnClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(int neutralBtnStringId,
                                        DialogInterface.OnClickListener listener) {
            neutralBtnTxt = (String) mContext.getText(neutralBtnStringId);
            neutralBtnClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence neutralBtnText,
                                        DialogInterface.OnClickListener listener) {
            neutralBtnTxt = (String) neutralBtnText;
            neutralBtnClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(String neutralBtnTxt,
                                        DialogInterface.OnClickListener listener) {
            this.neutralBtnTxt = neutralBtnTxt;
            neutralBtnClickListener = listener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            keyListener = listener;
            return this;
        }

        public Builder setPositiveButton(int positiveBtnStringId,
                                         DialogInterface.OnClickListener listener) {
            positiveBtnTxt = (String) mContext.getText(positiveBtnStringId);
            positiveBtnClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence positiveBtnText,
                                         DialogInterface.OnClickListener listener) {
            positiveBtnTxt = (String) positiveBtnText;
            positiveBtnClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveBtnTxt,
                                         DialogInterface.OnClickListener listener) {
            this.positiveBtnTxt = positiveBtnTxt;
            positiveBtnClickListener = listener;
            return this;
        }

        public Builder setTitle(int titleStringId) {
            this.title = (String) mContext.getResources().getText(titleStringId);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleBarView(View titleBarView) {
            this.titleBarView = titleBarView;
            return this;
        }

        public Builder setView(View layoutView) {
            this.layoutView = layoutView;
            return this;
        }

        /**
         * Builds the dialog, anchors its window to the bottom of the screen, applies the window
         * animations from the style named "commonDialogStyle", then shows it.
         */
        public CommonDialog show() {
            CommonDialog dialog = create();
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(ThemeUtils.getStyleTheme(mContext,
                    "commonDialogStyle"));
            dialog.show();
            return dialog;
        }
    }
}
