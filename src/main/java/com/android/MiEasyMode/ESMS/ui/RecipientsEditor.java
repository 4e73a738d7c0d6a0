/*
 * Reads the recipient field as plain text. getNumbers splits it into entries, and every other
 * query is built on that list: counts, contact lists, and valid and invalid checks. The text is
 * re-parsed on each call and nothing is cached. populate writes the other way, from a ContactList
 * into the text, and picking a suggestion notifies an optional runnable.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.MiEasyMode.ELockScreen.EmergencyRecipientsEditor;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.data.ContactList;

import java.util.ArrayList;
import java.util.List;

/**
 * The composer's recipients: numbers typed or picked, separated by ',' or ';'. A number that
 * cannot take an SMS is an invalid recipient.
 */
public class RecipientsEditor extends EmergencyRecipientsEditor {
    /**
     * Optional; while null, picking a suggestion only replaces the text.
     */
    private Runnable mOnSelectChipRunnable;

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The entries, trimmed, in the order written. */
    public List<String> getNumbers() {
        List<String> numbers = new ArrayList<String>();
        // Blank pieces are dropped, so "12, ;34, " yields 12 and 34, and empty text yields an
        // empty list.
        for (String entry : getText().toString().split("[,;]")) {
            if (entry.trim().length() > 0) {
                numbers.add(entry.trim());
            }
        }
        return numbers;
    }

    public int getRecipientCount() {
        return getNumbers().size();
    }

    /** Shows the numbers of the list, each followed by a separator. */
    public void populate(ContactList list) {
        // Each ';' of the serialized list becomes ", " and a trailing ", " is added; an empty list
        // clears the field.
        setText(list.isEmpty() ? "" : list.serialize().replace(";", ", ") + ", ");
    }

    public ContactList constructContactsFromInput(boolean blocking) {
        return constructContactsFromInputWithLimit(blocking, Integer.MAX_VALUE);
    }

    /** The contacts of the first limit entries. */
    public ContactList constructContactsFromInputWithLimit(boolean blocking, int limit) {
        ContactList list = new ContactList();
        for (String number : getNumbers()) {
            // Entries past the limit are still read but skipped; the MAX_VALUE passed by
            // constructContactsFromInput keeps them all.
            if (list.size() < limit) {
                list.add(Contact.get(number, blocking));
            }
        }
        return list;
    }

    private List<String> getNumbers(boolean valid) {
        List<String> numbers = new ArrayList<String>();
        for (String number : getNumbers()) {
            // valid true keeps the well-formed entries and false keeps the rest, both in input
            // order.
            if (PhoneNumberUtils.isWellFormedSmsAddress(number) == valid) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    public boolean hasInvalidRecipient(boolean ignoreUnsaved) {
        // With no entries, this and hasValidRecipient are both false.
        return !getNumbers(false).isEmpty();
    }

    public boolean hasValidRecipient(boolean ignoreUnsaved) {
        return !getNumbers(true).isEmpty();
    }

    public String formatInvalidNumbers(boolean ignoreUnsaved) {
        // Entries a and b give "a, b"; the result is empty when every entry is valid.
        return TextUtils.join(", ", getNumbers(false));
    }

    /** The runnable runs each time an entry is picked from the suggestions. */
    public void setOnSelectChipRunnable(Runnable runnable) {
        mOnSelectChipRunnable = runnable;
    }

    @Override
    protected void replaceText(CharSequence text) {
        // super runs first, so the picked text is already in the field when the runnable reads it.
        super.replaceText(text);
        if (mOnSelectChipRunnable != null) {
            mOnSelectChipRunnable.run();
        }
    }
}
