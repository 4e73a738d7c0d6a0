/*
 * A checkable in-call button. Toggling and checked state all come from CompoundButton; this class
 * only passes layout attributes through.
 */
package com.android.MiEasyMode.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A button of the in-call screen that stays on or off, as the speaker and the keypad it stands
 * for: each tap switches it, and its background shows which state it is in.
 */
public class InCallButtonView extends CompoundButton {

    public InCallButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
