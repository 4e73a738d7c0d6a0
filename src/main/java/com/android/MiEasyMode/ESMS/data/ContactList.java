/*
 * Holds a conversation's recipients as a list of cached Contact objects. It converts the list to
 * and from one ';'-joined string of numbers, the form Conversation and WorkingMessage use to pass
 * recipients and to find threads.
 */
package com.android.MiEasyMode.ESMS.data;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The recipients of a conversation. serialize() gives the numbers joined by ';', which
 * getByNumbers reads back.
 */
public class ContactList extends ArrayList<Contact> {
    private static final String SEPARATOR = ";";

    /**
     * One contact for each number of a serialized list (or a single number). replaceNumber is
     * kept for the callers; the cache already keys contacts by the number as given.
     */
    public static ContactList getByNumbers(String numbers, boolean canBlock,
            boolean replaceNumber) {
        ContactList list = new ContactList();
        if (numbers != null) {
            // Empty pieces are dropped, so "a;;b;" gives two contacts. Duplicate numbers are kept
            // and map to the same cached Contact.
            for (String number : numbers.split(SEPARATOR)) {
                if (!TextUtils.isEmpty(number)) {
                    list.add(Contact.get(number, canBlock));
                }
            }
        }
        return list;
    }

    public String serialize() {
        String[] numbers = new String[size()];
        for (int i = 0; i < size(); i++) {
            numbers[i] = get(i).getNumber();
        }
        // An empty list gives "", which getByNumbers reads back as an empty list.
        return TextUtils.join(SEPARATOR, numbers);
    }

    public String formatNames(String separator) {
        String[] names = new String[size()];
        for (int i = 0; i < size(); i++) {
            names[i] = get(i).getName();
        }
        return TextUtils.join(separator, names);
    }

    public boolean containsEmail() {
        for (Contact c : this) {
            // Uses the same '@' test as Contact.getContactMethodType.
            if (c.getNumber().contains("@")) {
                return true;
            }
        }
        return false;
    }
}
