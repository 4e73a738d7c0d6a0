/*
 * Stand-in for the host's messages provider, behind the authorities sms, mms and mms-sms. The
 * rows live in an in-memory SQLite database: sms (one row a text message), pdu (one row a
 * multimedia message; its text part is kept in the row, column text), threads with their
 * canonical_addresses, and pending_msgs. What the messages screens use is served:
 * - content://sms[/inbox|sent|draft|outbox|failed|queued][/#], content://mms[/drafts][/#]: rows
 *   of one table; an insert without thread_id gets the thread of its address.
 * - content://mms-sms/conversations: one row a thread (date, message_count, recipient_ids,
 *   snippet, read, error, has_attachment), worked out from its messages; /# the thread's messages
 *   of both kinds (transport_type "sms" or "mms", dates in ms), oldest first; update and delete
 *   act on the messages (the selection may name thread_id and locked); a thread left with no
 *   messages goes, as /obsolete does.
 * - content://mms-sms/threadID?recipient=..: the thread of those recipients, made if new;
 *   /canonical-address/#, /locked, /pending (?protocol=&message=), /draft.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class MmsSmsProvider extends ContentProvider {
    private static final Uri NOTIFY_URI = Uri.parse("content://mms-sms");
    private static final String[] BOXES = { "", "inbox", "sent", "draft", "outbox", "failed",
            "queued" };
    private static final String MSGS = "SELECT 'sms' AS transport_type, _id, thread_id, date,"
            + " date_sent, read, seen, locked, address, person, service_center, body, type,"
            + " status, error_code, NULL AS sub, NULL AS sub_cs, NULL AS msg_box, NULL AS m_type,"
            + " NULL AS d_rpt, NULL AS rr, NULL AS st, 1 AS text_only FROM sms UNION ALL"
            + " SELECT 'mms', _id, thread_id, date * 1000, date_sent * 1000, read, seen, locked,"
            + " NULL, NULL, NULL, text, msg_box, st, 0, sub, sub_cs, msg_box, m_type, d_rpt, rr,"
            + " st, text_only FROM pdu";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                + " person INTEGER, service_center TEXT, body TEXT, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " type INTEGER DEFAULT 1, status INTEGER DEFAULT -1,"
                + " error_code INTEGER DEFAULT 0, locked INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " sub TEXT, sub_cs INTEGER, text TEXT, d_rpt INTEGER, rr INTEGER,"
                + " msg_box INTEGER DEFAULT 1, m_type INTEGER, st INTEGER,"
                + " text_only INTEGER DEFAULT 0, locked INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        db.execSQL("CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY, proto_type INTEGER,"
                + " msg_id INTEGER, err_type INTEGER, retry_index INTEGER, due_time INTEGER)");
        db.execSQL("CREATE VIEW msgs AS " + MSGS);
        db.execSQL("CREATE VIEW thread_list AS SELECT t._id AS _id, recipient_ids,"
                + " (SELECT max(date) FROM msgs m WHERE m.thread_id = t._id) AS date,"
                + " (SELECT count(*) FROM msgs m WHERE m.thread_id = t._id) AS message_count,"
                + " (SELECT body FROM msgs m WHERE m.thread_id = t._id ORDER BY date DESC"
                + " LIMIT 1) AS snippet,"
                + " (SELECT count(*) = 0 FROM msgs m WHERE m.thread_id = t._id AND read = 0)"
                + " AS read,"
                + " (SELECT count(*) > 0 FROM msgs m WHERE m.thread_id = t._id AND type = 5)"
                + " AS error,"
                + " (SELECT count(*) > 0 FROM msgs m WHERE m.thread_id = t._id"
                + " AND text_only = 0) AS has_attachment FROM threads t");
        return true;
    }

    /** "sms" or "pdu" for the two message authorities, null for mms-sms. */
    private static String table(Uri uri) {
        return "sms".equals(uri.getAuthority()) ? "sms"
                : "mms".equals(uri.getAuthority()) ? "pdu" : null;
    }

    /** The box an URI names (1 inbox ... 6 queued), or 0. */
    private static int box(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() == 1 ? Math.max(0, Arrays.asList(BOXES).indexOf(path.get(0))) : 0;
    }

    /** The row id an URI ends with, or -1. */
    private static long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? Long.parseLong(last) : -1;
    }

    /** The selection narrowed by "column = ?"; args() gives its arguments. */
    private static String and(String selection, String column) {
        String clause = column + " = ?";
        return TextUtils.isEmpty(selection) ? clause : "(" + selection + ") AND " + clause;
    }

    private static String[] args(String[] selectionArgs, Object value) {
        return DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] { String.valueOf(value) });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        long id = id(uri);
        Cursor c;
        if (table != null && box(uri) > 0) {
            c = db.query(table, projection, and(selection, table.equals("sms") ? "type"
                    : "msg_box"), args(selectionArgs, box(uri)), null, null, sortOrder);
        } else if (table != null) {
            c = id < 0 ? db.query(table, projection, selection, selectionArgs, null, null,
                    sortOrder) : db.query(table, projection, and(selection, "_id"),
                    args(selectionArgs, id), null, null, sortOrder);
        } else if ("conversations".equals(first) && id >= 0) {
            c = db.query("msgs", projection, and(selection, "thread_id"),
                    args(selectionArgs, id), null, null, sortOrder != null ? sortOrder : "date");
        } else if ("conversations".equals(first)) {
            c = db.query("thread_list", projection, selection, selectionArgs, null, null,
                    sortOrder);
        } else if ("threadID".equals(first)) {
            c = db.rawQuery("SELECT ? AS _id",
                    args(null, threadId(uri.getQueryParameters("recipient"))));
        } else if ("canonical-address".equals(first)) {
            c = db.query("canonical_addresses", projection, "_id = ?", args(null, id), null,
                    null, null);
        } else if ("locked".equals(first)) {
            c = db.query("msgs", projection, and(selection, "locked"),
                    args(selectionArgs, 1), null, null, sortOrder);
        } else if ("pending".equals(first)) {
            String message = uri.getQueryParameter("message");
            c = message == null ? db.query("pending_msgs", projection, selection,
                    selectionArgs, null, null, sortOrder) : db.query("pending_msgs", projection,
                    and(selection, "msg_id"), args(selectionArgs, message), null, null,
                    sortOrder);
        } else if ("draft".equals(first)) {
            c = db.query("msgs", projection, "type = ?", args(null, 3), null, null, sortOrder);
        } else {
            return null;
        }
        c.setNotificationUri(getContext().getContentResolver(), NOTIFY_URI);
        return c;
    }

    /** The thread of exactly these addresses; a new thread, and canonical ids, when none. */
    private long threadId(List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String address : recipients) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            ids.add(idOf("canonical_addresses", "address", address, values));
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", TextUtils.join(" ", ids));
        return idOf("threads", "recipient_ids", values.getAsString("recipient_ids"), values);
    }

    private long idOf(String table, String column, String value, ContentValues insert) {
        Cursor c = db.query(table, new String[] { "_id" }, column + " = ?",
                new String[] { value }, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : db.insert(table, null, insert);
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        values = new ContentValues(values);
        if (box(uri) > 0) {
            values.put(table.equals("sms") ? "type" : "msg_box", box(uri));
        }
        if (!values.containsKey("thread_id") && values.getAsString("address") != null) {
            values.put("thread_id", threadId(Collections.singletonList(
                    values.getAsString("address"))));
        }
        if (!values.containsKey("date")) {
            long now = System.currentTimeMillis();
            values.put("date", table.equals("sms") ? now : now / 1000);
        }
        long id = db.insert(table, null, values);
        notifyChange();
        return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://"
                + uri.getAuthority()), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        long id = id(uri);
        int count;
        if (table != null) {
            count = id < 0 ? db.update(table, values, selection, selectionArgs)
                    : db.update(table, values, and(selection, "_id"), args(selectionArgs, id));
        } else if (uri.getPathSegments().get(0).equals("pending")) {
            count = db.update("pending_msgs", values, selection, selectionArgs);
        } else {
            String where = id < 0 ? selection : and(selection, "thread_id");
            String[] whereArgs = id < 0 ? selectionArgs : args(selectionArgs, id);
            count = db.update("sms", values, where, whereArgs)
                    + db.update("pdu", values, where, whereArgs);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        long id = id(uri);
        int count = 0;
        if (table != null) {
            count = id < 0 ? db.delete(table, selection, selectionArgs)
                    : db.delete(table, and(selection, "_id"), args(selectionArgs, id));
        } else if (!"obsolete".equals(uri.getLastPathSegment())) {
            String where = id < 0 ? selection : and(selection, "thread_id");
            String[] whereArgs = id < 0 ? selectionArgs : args(selectionArgs, id);
            count = db.delete("sms", where, whereArgs) + db.delete("pdu", where, whereArgs);
        }
        if (db.delete("threads", "_id NOT IN (SELECT thread_id FROM msgs)", null) + count > 0) {
            notifyChange();
        }
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(NOTIFY_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
