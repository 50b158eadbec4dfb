// Stand-in for the phone's data providers (sms, mms, mms-sms, logs, the mail app's provider and
// the call settings): each authority is one SQLite database with the columns the app reads and
// writes. Queries carry their selection and sort, and a sort may end in LIMIT ... OFFSET ....
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneProvider extends ContentProvider {
    public static final String[] AUTHORITIES = {"sms", "mms", "mms-sms", "logs",
            "com.android.email.provider", "com.android.phone.callsettings"};

    /** authority -> table -> its columns besides _id */
    private static final Map<String, Map<String, String>> SCHEMA = new HashMap<>();

    static {
        table("sms", "sms", "thread_id, address, person, date, date_sent, protocol, read, status, type,"
                + " reply_path_present, subject, body, service_center, locked, error_code, seen, pri, reserved,"
                + " transaction_id, delivery_date");
        table("mms", "pdu", "thread_id, date, date_sent, msg_box, read, m_id, sub, sub_cs, ct_t, ct_l, exp,"
                + " m_cls, m_type, v, m_size, pri, rr, rpt_a, resp_st, st, tr_id, retr_st, retr_txt, retr_txt_cs,"
                + " read_status, ct_cls, resp_txt, d_tm, d_rpt, locked, seen, reserved, transaction_id");
        table("mms", "addr", "msg_id INTEGER, contact_id, address, type, charset");
        table("mms", "part", "mid INTEGER, seq, ct, name, chset, cd, fn, cid, cl, ctt_s, ctt_t, _data, text");
        // Platform threads also carry message count, snippet and read state, kept up by triggers;
        // here a thread holds only these two columns and nothing updates them.
        table("mms-sms", "threads", "date, recipient_ids");
        table("mms-sms", "canonical_addresses", "address");
        table("mms-sms", "pending", "proto_type, msg_id INTEGER, msg_type, err_type, err_code, retry_index, due_time, last_try");
        table("mms-sms", "spam_filter", "filter_type, enable, filter, criteria");
        table("logs", "historys", "number, name, date, duration, type, new, numbertype, numberlabel, countryiso, logtype");
        table("com.android.email.provider", "account", "emailAddress, displayName");
        table("com.android.email.provider", "viplist", "Contact_Id, Email_Id, EmailAddress, DisplayName");
        table("com.android.email.provider", "blacklist", "userName, emailAddress, accountId, lastAccessedTimeStamp, isDomain");
        table("com.android.phone.callsettings", "reject_num", "reject_number, reject_checked, reject_match");
    }

    private static void table(String authority, String name, String columns) {
        SCHEMA.computeIfAbsent(authority, k -> new HashMap<>()).put(name, columns);
    }

    /** The databases of the phone that runs now; a new phone closes the old ones. */
    private static final List<SQLiteDatabase> OPEN = new java.util.ArrayList<>();

    static synchronized void closeAll() {
        for (SQLiteDatabase d : OPEN) d.close();
        OPEN.clear();
    }

    private String authority;
    private SQLiteDatabase db;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        synchronized (PhoneProvider.class) {
            OPEN.add(db);
        }
        for (Map.Entry<String, String> t : SCHEMA.get(authority).entrySet()) {
            db.execSQL("CREATE TABLE " + t.getKey() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + t.getValue() + ")");
        }
        return true;
    }

    /** The table a uri names, and the row id or parent id in it: {table, idColumn, id}. */
    private String[] target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        switch (authority) {
            case "sms":
                // Any first segment is read as a row id, so folder uris such as sms/inbox, which
                // the platform filters by type, fail here in Long.parseLong.
                return seg.isEmpty() ? new String[]{"sms", null, null} : new String[]{"sms", "_id", seg.get(0)};
            case "mms":
                if (seg.isEmpty()) return new String[]{"pdu", null, null};
                if (seg.get(0).equals("part")) return new String[]{"part", "_id", seg.get(1)};
                if (seg.size() == 2) return new String[]{seg.get(1), seg.get(1).equals("addr") ? "msg_id" : "mid", seg.get(0)};
                return new String[]{"pdu", "_id", seg.get(0)};
            case "mms-sms":
                if (seg.get(0).equals("canonical-address")) return new String[]{"canonical_addresses", "_id", seg.get(1)};
                if (seg.get(0).equals("conversations")) return new String[]{"threads", "_id", seg.get(1)};
                return new String[]{seg.get(0).replace('-', '_'), null, null};
            default:
                return seg.size() > 1 ? new String[]{seg.get(0), "_id", seg.get(1)} : new String[]{seg.get(0), null, null};
        }
    }

    private static String where(String[] t, String selection) {
        String byId = t[1] == null ? null : t[1] + " = " + Long.parseLong(t[2]);
        if (byId == null) return selection;
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (authority.equals("mms-sms") && uri.getPathSegments().get(0).equals("threadID")) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            // Only the first recipient parameter is used, and it must equal a stored address
            // exactly, where the platform takes every recipient and compares phone numbers
            // loosely.
            c.addRow(new Object[]{threadId(uri.getQueryParameter("recipient"))});
            return c;
        }
        String[] t = target(uri);
        // A null sort keeps SQLite's order, where the platform sms provider defaults to newest
        // date first.
        return db.query(t[0], projection, where(t, selection), args, null, null, sort);
    }

    /** The thread of one recipient, made with its canonical address when there is none. */
    private long threadId(String recipient) {
        try (Cursor c = db.query("canonical_addresses", new String[]{"_id"}, "address = ?", new String[]{recipient},
                null, null, null)) {
            if (c.moveToFirst()) {
                try (Cursor t = db.query("threads", new String[]{"_id"}, "recipient_ids = ?",
                        new String[]{c.getString(0)}, null, null, null)) {
                    if (t.moveToFirst()) return t.getLong(0);
                }
            }
        }
        ContentValues address = new ContentValues();
        address.put("address", recipient);
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", String.valueOf(db.insert("canonical_addresses", null, address)));
        thread.put("date", System.currentTimeMillis());
        return db.insert("threads", null, thread);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        ContentValues row = new ContentValues(values);
        if (t[1] != null && !t[1].equals("_id")) row.put(t[1], Long.parseLong(t[2]));
        String ct = row.getAsString("ct");
        if (t[0].equals("part") && !row.containsKey("_data") && !"text/plain".equals(ct) && !"application/smil".equals(ct)) {
            File dir = new File(getContext().getFilesDir(), "phone-parts");
            dir.mkdirs();
            row.put("_data", new File(dir, "PART_" + System.nanoTime()).getPath());
        }
        // Observers are never notified of a change here, where the platform providers call
        // notifyChange after they write.
        long id = db.insert(t[0], null, row);
        if (t[0].equals("pdu") && Long.valueOf(130).equals(row.getAsLong("m_type"))) {
            // a notification waits for its download in the pending table, as on a phone
            ContentValues pending = new ContentValues();
            pending.put("msg_id", id);
            pending.put("msg_type", 130);
            pending.put("proto_type", 1);
            getContext().getContentResolver().insert(Uri.parse("content://mms-sms/pending"), pending);
        }
        if (id < 0) return null;
        return t[0].equals("part") ? Uri.parse("content://mms/part/" + id) : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (authority.equals("mms-sms") && uri.getPathSegments().get(0).equals("update_threads")) return 0;
        String[] t = target(uri);
        return db.update(t[0], values, where(t, selection), args);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri);
        return db.delete(t[0], where(t, selection), args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path;
        synchronized (this) {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
                path = c.getString(0);
            }
        }
        File file = new File(path);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where the platform sms and mms providers give a MIME type for their uris.
        return null;
    }
}
