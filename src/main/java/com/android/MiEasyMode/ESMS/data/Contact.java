/*
 * Caches one Contact per phone number or address in a static map shared by all callers. Each
 * entry's display name is filled in from the contacts provider, either on the calling thread or on
 * a new worker thread. init must run first, since get locks and reads the map it creates. A
 * background lookup ends in reload, which copies the registered listeners and calls each one with
 * the updated contact. invalidateCache only forgets entries; objects already handed out stay as
 * they are.
 */
package com.android.MiEasyMode.ESMS.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The messaging screens' cache of contacts, keyed by phone number. init creates it empty; lookups
 * fill it. A name comes from the contacts provider's PhoneLookup; a number with no contact is
 * named by itself.
 */
public class Contact {
    private static Context sContext;
    private static HashMap<String, Contact> sCache;
    /**
     * Guarded by its own lock. reload copies it before calling out, so listeners can add or remove
     * themselves during onUpdate.
     */
    private static final ArrayList<UpdateListener> sListeners = new ArrayList<UpdateListener>();

    /** Told when a contact's name has been looked up; it may be called off the UI thread. */
    public interface UpdateListener {
        void onUpdate(Contact updated);
    }

    private final String mNumber;
    private String mName;
    private boolean mExistsInDatabase;
    /**
     * True once a lookup has finished, whether or not a contact was found; get starts another
     * lookup only while it is false.
     */
    private boolean mLoaded;

    private Contact(String number) {
        mNumber = number;
        mName = number;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sCache = new HashMap<String, Contact>();
    }

    /**
     * The cached contact of the number. A contact new to the cache is looked up at once when
     * canBlock is true, else on a worker thread, which then tells the listeners.
     */
    public static Contact get(String number, boolean canBlock) {
        final Contact contact;
        synchronized (sCache) {
            Contact cached = sCache.get(number);
            // Putting the same object back keeps one instance per number, so every caller of a
            // number shares its later name update.
            contact = cached != null ? cached : new Contact(number);
            sCache.put(number, contact);
        }
        if (!contact.mLoaded) {
            if (canBlock) {
                // Done on the caller's thread, and no listener is told.
                contact.load();
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        contact.reload();
                    }
                }).start();
            }
        }
        return contact;
    }

    /** Drops every cached contact, so the next get looks the number up again. */
    public static void invalidateCache() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    public static void addListener(UpdateListener l) {
        synchronized (sListeners) {
            if (!sListeners.contains(l)) {
                sListeners.add(l);
            }
        }
    }

    public static void removeListener(UpdateListener l) {
        synchronized (sListeners) {
            sListeners.remove(l);
        }
    }

    private synchronized void load() {
        String name = mNumber;
        boolean exists = false;
        // The number is URI-encoded so that reserved characters survive as one path segment of the
        // filter URI.
        Cursor c = sContext.getContentResolver().query(
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber)),
                new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (c != null) {
            try {
                // Only the first matching row counts; when several contacts share the number, the
                // provider's first one names it.
                if (c.moveToFirst()) {
                    exists = true;
                    name = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        // A null cursor or no row leaves the name as the number and exists false, and still marks
        // the contact loaded.
        mName = name;
        mExistsInDatabase = exists;
        mLoaded = true;
    }

    /** Looks the number up again and tells the listeners. */
    public void reload() {
        load();
        UpdateListener[] listeners;
        synchronized (sListeners) {
            listeners = sListeners.toArray(new UpdateListener[sListeners.size()]);
        }
        for (UpdateListener l : listeners) {
            l.onUpdate(this);
        }
    }

    public boolean existsInDatabase() {
        return mExistsInDatabase;
    }

    /** The contact's name, or the number when no contact has it. */
    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }

    /** 1 for a phone number, 2 for an email address. */
    public int getContactMethodType() {
        return mNumber.contains("@") ? 2 : 1;
    }

    /** The number as a tel: URI. */
    public Uri getPhoneUri() {
        return Uri.fromParts("tel", mNumber, null);
    }

    @Override
    public String toString() {
        return "{ number=" + mNumber + ", name=" + mName + ", exists=" + mExistsInDatabase + " }";
    }
}
