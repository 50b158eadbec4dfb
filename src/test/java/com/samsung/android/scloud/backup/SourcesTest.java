/*
 * Round-trips small tables of the simpler sources through a backup on PHONE1 and a restore on a
 * fresh phone: call logs, the email VIP and block lists, message spam filters and call-reject
 * numbers. Each test inserts two distinct rows, and roundTrip compares the chosen columns before
 * and after.
 */
package com.samsung.android.scloud.backup;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Each source's rows survive a backup on one phone and a restore onto a fresh one. */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest extends OnAPhone {

    /**
     * Each row becomes its chosen columns joined by '|', read in _id order, so a row ("Ann", 61)
     * becomes "Ann|61"; a null column reads "null".
     */
    private List<String> rows(String uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = phone.app.getContentResolver().query(Uri.parse(uri), columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Backs up this source from the back-up screen, restores it on a fresh phone, and returns its rows. */
    private List<String> roundTrip(String box, String uri, String... columns) throws Exception {
        // Read on PHONE1, before restoreOnAFreshPhone swaps the phone field for PHONE2.
        List<String> before = rows(uri, columns);
        restoreOnAFreshPhone(box);
        List<String> after = rows(uri, columns);
        // Sorting both lists compares the rows regardless of order, so a restore that inserts them
        // in another order still passes.
        java.util.Collections.sort(before);
        java.util.Collections.sort(after);
        assertEquals(before, after);
        return after;
    }

    @Test
    public void callLogs() throws Exception {
        String uri = "content://logs/historys";
        phone.insert(uri, "number", "5551234", "name", "Ann", "date", 1700000000000L, "duration", 61, "type", 1, "new", 0);
        phone.insert(uri, "number", "5555678", "name", "Bob", "date", 1700000100000L, "duration", 0, "type", 3, "new", 1);
        // Two calls that differ in every column, including type 1 and 3 and new 0 and 1, so a
        // column that was lost or swapped would show.
        roundTrip("logcheckBox", uri, "number", "name", "date", "duration", "type", "new");
    }

    @Test
    public void vipList() throws Exception {
        String uri = "content://com.android.email.provider/viplist";
        phone.insert(uri, "Contact_Id", 7, "Email_Id", 3, "EmailAddress", "boss@example.com", "DisplayName", "Boss");
        phone.insert(uri, "Contact_Id", 8, "Email_Id", 4, "EmailAddress", "mum@example.com", "DisplayName", "Mum");
        roundTrip("viplistcheckBox", uri, "Contact_Id", "Email_Id", "EmailAddress", "DisplayName");
    }

    @Test
    public void blacklist() throws Exception {
        String uri = "content://com.android.email.provider/blacklist";
        phone.insert(uri, "userName", "Spammer", "emailAddress", "spam@example.com", "accountId", 1,
                "lastAccessedTimeStamp", 1715000500000L, "isDomain", 0);
        phone.insert(uri, "userName", "Bad Co", "emailAddress", "bad.example.com", "accountId", 1,
                "lastAccessedTimeStamp", 1715000600000L, "isDomain", 1);
        // One row has isDomain 0 with a full address and the other has 1 with a domain, so both
        // kinds come back.
        roundTrip("blacklistcheckBox", uri, "userName", "emailAddress", "accountId", "lastAccessedTimeStamp", "isDomain");
    }

    @Test
    public void spamFilters() throws Exception {
        String uri = "content://mms-sms/spam-filter";
        phone.insert(uri, "filter_type", 0, "enable", 1, "filter", "5550000", "criteria", 0);
        phone.insert(uri, "filter_type", 1, "enable", 0, "filter", "WIN A PRIZE", "criteria", 2);
        // Two filters with different type, enable and criteria values.
        roundTrip("spamcheckBox", uri, "filter_type", "enable", "filter", "criteria");
    }

    @Test
    public void callRejectNumbers() throws Exception {
        String uri = "content://com.android.phone.callsettings/reject_num";
        phone.insert(uri, "reject_number", "5550001", "reject_checked", 1, "reject_match", 0);
        phone.insert(uri, "reject_number", "555", "reject_checked", 0, "reject_match", 2);
        // A full number with reject_match 0 and a three-digit number with 2, each with its own
        // checked flag.
        roundTrip("callrejectcheckBox", uri, "reject_number", "reject_checked", "reject_match");
    }
}
