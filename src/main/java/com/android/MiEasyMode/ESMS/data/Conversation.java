/*
 * Keeps one Conversation per message thread in a static map keyed by thread id. Conversations are
 * built from the telephony provider's thread list, either one row at a time in get or from a list
 * cursor passed to from. A conversation can also start with no thread; ensureThreadId later asks
 * the provider for the thread of its recipients, creating it when needed. The remaining static
 * methods queue thread queries and deletes on a caller's AsyncQueryHandler, so results come back
 * through that handler's callbacks. init must run before get or from, which lock the map.
 */
package com.android.MiEasyMode.ESMS.data;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Threads;
import android.text.TextUtils;

import com.android.MiEasyMode.ESMS.transaction.MessagingNotification;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The messaging screens' cache of conversations, keyed by thread id. init creates it empty; thread
 * loads fill it.
 */
public class Conversation {
    /**
     * Entries are added only by from and never removed here, so a thread keeps the same object and
     * from overwrites its fields in place.
     */
    private static HashMap<Long, Conversation> sCache;

    /** The thread list's columns, in the order from() reads them. */
    private static final String[] ALL_THREADS_PROJECTION = { Threads._ID, Threads.DATE,
            Threads.MESSAGE_COUNT, Threads.RECIPIENT_IDS, Threads.SNIPPET, Threads.READ,
            Threads.ERROR, Threads.HAS_ATTACHMENT };
    /**
     * The provider's view of locked messages, queried only for their ids by
     * startQueryHaveLockedMessages.
     */
    private static final Uri LOCKED_URI = Uri.parse("content://mms-sms/locked");

    private final Context mContext;
    private long mThreadId;
    private ContactList mRecipients = new ContactList();
    private long mDate;
    private int mMessageCount;
    private CharSequence mSnippet = "";
    private boolean mHasUnreadMessages;
    private boolean mHasError;
    private boolean mHasAttachment;
    /**
     * Set by blockMarkAsRead; while true, markAsRead does nothing.
     */
    private boolean mMarkAsReadBlocked;

    private Conversation(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void init(Context context) {
        sCache = new HashMap<Long, Conversation>();
    }

    /** A conversation with no thread and no recipients yet. */
    public static Conversation createNew(Context context) {
        return new Conversation(context);
    }

    /** The thread's conversation, read from the provider when not cached; null if none. */
    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        synchronized (sCache) {
            Conversation conv = sCache.get(threadId);
            if (conv != null) {
                return conv;
            }
        }
        // On a cache miss the thread's row is read with the list projection, and from both fills
        // and caches it; allowQuery is not consulted.
        Cursor c = context.getContentResolver().query(Threads.CONTENT_URI,
                ALL_THREADS_PROJECTION, Threads._ID + " = ?",
                new String[] { String.valueOf(threadId) }, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? from(context, c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * content://mms-sms/conversations/<id> gives that thread; esmsto:, sms: and smsto: give the
     * conversation of the numbers after the scheme (up to a '?').
     */
    public static Conversation get(Context context, Uri uri, boolean allowQuery) {
        if (uri == null) {
            return createNew(context);
        }
        // parseId takes the last path segment, so ".../conversations/12" gives thread 12; any
        // other URI is treated as an addressing URI.
        if (uri.toString().startsWith(Threads.CONTENT_URI.toString() + "/")) {
            return get(context, ContentUris.parseId(uri), allowQuery);
        }
        // For "smsto:5551234,5559876?body=hi", cutting at '?' and turning ',' into ';' gives
        // "5551234;5559876", the serialized form getByNumbers reads.
        String numbers = uri.getSchemeSpecificPart();
        int query = numbers.indexOf('?');
        if (query >= 0) {
            numbers = numbers.substring(0, query);
        }
        return get(context, ContactList.getByNumbers(numbers.replace(',', ';'), allowQuery,
                true), allowQuery);
    }

    /** The thread of these recipients, made in the provider if there is none yet. */
    public static Conversation get(Context context, ContactList recipients, boolean allowQuery) {
        if (recipients.isEmpty()) {
            return createNew(context);
        }
        // threadIdOf may create a thread in the provider, so even a first message gets a real id
        // here.
        Conversation conv = get(context, threadIdOf(context, recipients), allowQuery);
        // A thread id with no readable row still yields a conversation, but a fresh one with id 0.
        if (conv == null) {
            conv = createNew(context);
        }
        // The recipients passed in replace the ones read from the provider row, including on the
        // cached object.
        conv.mRecipients = recipients;
        return conv;
    }

    /** The conversation of the thread-list row the cursor stands on; the cached one is updated. */
    public static Conversation from(Context context, Cursor cursor) {
        // Column indexes follow ALL_THREADS_PROJECTION, so the cursor must come from a query with
        // that projection, such as startQueryForAll.
        long threadId = cursor.getLong(0);
        Conversation conv;
        synchronized (sCache) {
            conv = sCache.get(threadId);
            if (conv == null) {
                conv = new Conversation(context);
                sCache.put(threadId, conv);
            }
        }
        conv.mThreadId = threadId;
        conv.mDate = cursor.getLong(1);
        conv.mMessageCount = cursor.getInt(2);
        // Recipients are resolved with canBlock false, so names fill in later on worker threads
        // and Contact listeners see the updates.
        conv.mRecipients = ContactList.getByNumbers(addresses(context, cursor.getString(3)),
                false, true);
        conv.mSnippet = cursor.getString(4) == null ? "" : cursor.getString(4);
        // The thread's read flag is 1 only when all its messages are read, so 0 means at least one
        // is unread.
        conv.mHasUnreadMessages = cursor.getInt(5) == 0;
        conv.mHasError = cursor.getInt(6) != 0;
        conv.mHasAttachment = cursor.getInt(7) != 0;
        return conv;
    }

    /** The numbers of space-separated canonical address ids, joined by ';'. */
    private static String addresses(Context context, String recipientIds) {
        StringBuilder numbers = new StringBuilder();
        // Each id costs one query, and ids with no row are skipped; for example, "3 7" gives the
        // two numbers joined by ';'.
        for (String id : TextUtils.split(recipientIds == null ? "" : recipientIds, " ")) {
            Cursor c = context.getContentResolver().query(
                    Uri.parse("content://mms-sms/canonical-address/" + id),
                    new String[] { "address" }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // The ';' goes only between numbers, which matches the serialize() form.
                    numbers.append(numbers.length() > 0 ? ";" : "").append(c.getString(0));
                }
                c.close();
            }
        }
        return numbers.toString();
    }

    /** The thread of these recipients, made when there is none yet. */
    private static long threadIdOf(Context context, ContactList recipients) {
        // The set removes duplicate numbers before the provider looks up, or creates, the thread
        // for exactly that set.
        return Threads.getOrCreateThreadId(context,
                new HashSet<String>(Arrays.asList(recipients.serialize().split(";"))));
    }

    public static Uri getUri(long threadId) {
        return ContentUris.withAppendedId(Threads.CONTENT_URI, threadId);
    }

    /** All threads, newest first. */
    public static void startQueryForAll(AsyncQueryHandler handler, int token) {
        // A pending earlier query with the same token is cancelled, so results arrive for the
        // newest request.
        handler.cancelOperation(token);
        handler.startQuery(token, null, Threads.CONTENT_URI, ALL_THREADS_PROJECTION, null, null,
                Threads.DATE + " DESC");
    }

    /** A thread_id IN (?, ...) selection for the ids, with selection (if any) AND-ed on. */
    private static String threadSelection(Collection<Long> threadIds, String selection) {
        String[] marks = new String[threadIds.size()];
        Arrays.fill(marks, "?");
        // For example, ids {4, 9} with selection "locked=0" give "thread_id IN (?,?) AND
        // locked=0".
        String where = "thread_id IN (" + TextUtils.join(",", marks) + ")";
        return selection == null ? where : where + " AND " + selection;
    }

    private static String[] threadArgs(Collection<Long> threadIds) {
        String[] args = new String[threadIds.size()];
        int i = 0;
        // Arguments follow the collection's iteration order, and their count matches the '?' count
        // that threadSelection made from the same size.
        for (Long id : threadIds) {
            args[i++] = String.valueOf(id);
        }
        return args;
    }

    /** The locked messages of the threads (null: of all); the cookie is threadIds. */
    public static void startQueryHaveLockedMessages(AsyncQueryHandler handler,
            Collection<Long> threadIds, int token) {
        handler.cancelOperation(token);
        // The id collection is passed as the cookie, so onQueryComplete can tell which threads the
        // result was for.
        handler.startQuery(token, threadIds, LOCKED_URI, new String[] { "_id" },
                threadIds == null ? null : threadSelection(threadIds, null),
                threadIds == null ? null : threadArgs(threadIds), null);
    }

    /** Deletes every message, the locked ones only when deleteLocked. */
    public static void startDeleteAll(AsyncQueryHandler handler, int token,
            boolean deleteLocked) {
        // The delete targets the whole conversations URI; its only filter is the locked column.
        handler.startDelete(token, null, Threads.CONTENT_URI, deleteLocked ? null : "locked=0",
                null);
    }

    /** Deletes the messages of all the threads in one request; selection narrows it. */
    public static void sqlExecMultiDelete(Context context, AsyncQueryHandler handler, int token,
            Collection<Long> threadIds, String selection) {
        handler.startDelete(token, null, Threads.CONTENT_URI,
                threadSelection(threadIds, selection), threadArgs(threadIds));
    }

    /** Deletes the threads that hold no message. */
    public static void asyncDeleteObsoleteThreads(AsyncQueryHandler handler, int token) {
        handler.startDelete(token, null, Threads.OBSOLETE_THREADS_URI, null, null);
    }

    public static void markAllConversationsAsSeen(final Context context) {
        // Runs on a new thread so the provider update does not block the caller; "seen=0" limits
        // it to rows that actually change.
        new Thread(new Runnable() {
            public void run() {
                ContentValues values = new ContentValues(1);
                values.put("seen", 1);
                context.getContentResolver().update(Threads.CONTENT_URI, values, "seen=0", null);
            }
        }).start();
    }

    /** No bulk load of the threads runs: the cache fills one thread at a time. */
    public static boolean loadingThreads() {
        return false;
    }

    public ContactList getRecipients() {
        return mRecipients;
    }

    /** New recipients make another conversation: its thread is found again by ensureThreadId. */
    public void setRecipients(ContactList list) {
        mRecipients = list;
        // Resetting to 0 makes getUri return null and lets ensureThreadId find the thread of the
        // new set.
        mThreadId = 0;
    }

    public long getThreadId() {
        return mThreadId;
    }

    /** The thread id; the thread of the recipients is found, or made, when there is none yet. */
    public synchronized long ensureThreadId() {
        // A thread id that is already set, or an empty recipient list, leaves the id as it is, so
        // a new conversation without recipients stays at 0.
        if (mThreadId <= 0 && !mRecipients.isEmpty()) {
            mThreadId = threadIdOf(mContext, mRecipients);
        }
        return mThreadId;
    }

    /** Null for a conversation with no thread yet. */
    public Uri getUri() {
        return mThreadId > 0 ? getUri(mThreadId) : null;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(int count) {
        mMessageCount = count;
    }

    public boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    public boolean hasError() {
        return mHasError;
    }

    public boolean hasAttachment() {
        return mHasAttachment;
    }

    /** In ms. */
    public long getDate() {
        return mDate;
    }

    public CharSequence getSnippet() {
        return mSnippet;
    }

    /**
     * Marks the thread's messages read and seen on a worker thread and, if any was not, refreshes
     * the unread indicator; nothing while blocked or with no thread.
     */
    public void markAsRead() {
        if (mMarkAsReadBlocked || mThreadId <= 0) {
            return;
        }
        final Uri uri = getUri();
        new Thread(new Runnable() {
            public void run() {
                ContentValues values = new ContentValues(2);
                values.put("read", 1);
                values.put("seen", 1);
                // The selection makes the update count only rows that changed, so the indicator is
                // refreshed only when something was actually unread or unseen.
                if (mContext.getContentResolver().update(uri, values, "(read=0 OR seen=0)",
                        null) > 0) {
                    // Written from the worker thread, after the provider has confirmed the change.
                    mHasUnreadMessages = false;
                    MessagingNotification.blockingUpdateNewMessageIndicator(mContext, false,
                            false);
                }
            }
        }).start();
    }

    public void blockMarkAsRead(boolean block) {
        mMarkAsReadBlocked = block;
    }

    /** The same thread with the same recipients. */
    @Override
    public boolean equals(Object obj) {
        // Comparing serialized numbers makes two new conversations, both with id 0, equal only
        // when their recipient lists match in order.
        return obj instanceof Conversation && ((Conversation) obj).mThreadId == mThreadId
                && ((Conversation) obj).mRecipients.serialize().equals(mRecipients.serialize());
    }

    @Override
    public int hashCode() {
        // Equal conversations share a thread id, so hashing on it alone keeps equals and hashCode
        // consistent.
        return (int) mThreadId;
    }

    @Override
    public String toString() {
        return "[" + mRecipients.serialize() + "] (tid " + mThreadId + ")";
    }
}
