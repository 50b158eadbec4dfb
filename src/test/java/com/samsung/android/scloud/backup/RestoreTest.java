/*
 * Drives the restore screen against backups made by real SMS backups of booted phones.
 * backedUpPhone seeds and backs up one device, and other helpers open a fresh phone, its restore
 * screen and, where needed, the device picker. The server's hold, release, drop and force calls
 * pause or fail chosen requests, so tests can stop, resume or cut short a restore midway. Results
 * are read back through the SMS provider, the server's request log, MetaManager status and the
 * app's processed-key file.
 */
package com.samsung.android.scloud.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import com.samsung.android.scloud.backup.common.MetaManager;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

/** Restore from the restore screen: the backup list, the device choice, the restore, stop and resume. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest extends OnAPhone {
    static final String SMS = "content://sms";

    /** A phone of this id whose SMS are backed up; bodies are "<prefix>0", "<prefix>1", .... */
    private void backedUpPhone(String deviceId, String prefix, int count, int bodyLength) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // each backup at its own time
        phone = Phone.boot(server, deviceId);
        // Padding makes every body bodyLength characters longer, which the batch-size test uses to
        // raise the total size of the keys.
        String pad = "x".repeat(bodyLength);
        for (int i = 0; i < count; i++) {
            // Bodies are prefix+i+pad and dates rise by one per row, so bodies() in date order
            // gives the insertion order; prefix "one" with count 1 and no padding gives "one0".
            phone.insert(SMS, "address", "555" + i, "body", prefix + i + pad, "date", 1700000000000L + i, "type", 1, "read", 1);
        }
        Taps.backUp("smscheckBox");
        phone.settle();
    }

    private String bodies() {
        StringBuilder s = new StringBuilder();
        // Rows are read in date order and their bodies joined with single spaces; the trailing
        // space is trimmed.
        try (Cursor c = phone.app.getContentResolver().query(Uri.parse(SMS), null, null, null, "date")) {
            while (c.moveToNext()) s.append(c.getString(c.getColumnIndex("body"))).append(' ');
        }
        return s.toString().trim();
    }

    private int rows() {
        try (Cursor c = phone.app.getContentResolver().query(Uri.parse(SMS), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void restoreOntoAFreshPhoneBringsTheRowsBack() throws Exception {
        backedUpPhone("PHONE1", "hello", 2, 0);
        phone = Phone.boot(server, "PHONE2");
        ManualRestoreActivity screen = Taps.openRestore();
        phone.settle();
        // Clearing the log after the backup list is fetched leaves only the restore's own requests
        // for the sequence check.
        server.requests.clear();
        Taps.restore(screen, "smscheckBox");
        phone.settle();
        assertEquals("hello0 hello1", bodies());
        assertEquals("[GET start, GET restoreready, GET restorekeys, POST restoreitem, GET end]", server.requests.toString());
        // After a finished restore, the SMS UI status is back to 0.
        assertEquals(0, MetaManager.getInstance(phone.app).getUIStatus("SMS"));
    }

    /** PHONE1 and then PHONE2 back up; a fresh PHONE1 opens the restore screen and its device picker. */
    private ManualRestoreActivity pickerOfTwoBackups() throws Exception {
        // Each backedUpPhone call first idles a minute, so PHONE2's backup is the newer of the
        // two.
        backedUpPhone("PHONE1", "one", 1, 0);
        backedUpPhone("PHONE2", "two", 1, 0);
        phone = Phone.boot(server, "PHONE1");
        ManualRestoreActivity screen = Taps.openRestore();
        phone.settle();
        // Simulates a click on the device-list preference, which opens the picker dialog that the
        // tests then read.
        screen.findPreference("backedup_device_list_preference").getOnPreferenceClickListener()
                .onPreferenceClick(screen.findPreference("backedup_device_list_preference"));
        return screen;
    }

    @Test
    public void theBackupListOffersEachDeviceNewestFirstAndPicksThisPhone() throws Exception {
        ManualRestoreActivity screen = pickerOfTwoBackups();
        ListView picker = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, picker.getAdapter().getCount());
        // Items come newest first, so PHONE2, backed up later, is at index 0.
        BackupDetails newest = (BackupDetails) picker.getAdapter().getItem(0);
        BackupDetails older = (BackupDetails) picker.getAdapter().getItem(1);
        assertEquals("PHONE2", newest.deviceID());
        assertEquals("PHONE1", older.deviceID());
        // The restoring phone is PHONE1, so its own older backup is preselected.
        assertTrue(older.isItemChecked());
        // Cancelling keeps the preselected backup, so PHONE1's "one0" comes back.
        Taps.dialog(Taps.CANCEL);
        Taps.restore(screen, "smscheckBox");
        phone.settle();
        assertEquals("one0", bodies());
    }

    @Test
    public void anotherDevicesBackupCanBeChosen() throws Exception {
        ManualRestoreActivity screen = pickerOfTwoBackups();
        ListView picker = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Clicking the first row picks PHONE2's backup, and OK confirms it, so "two0" is restored.
        picker.getAdapter().getView(0, null, picker).performClick();
        Taps.dialog(Taps.OK);
        Taps.restore(screen, "smscheckBox");
        phone.settle();
        assertEquals("two0", bodies());
    }

    @Test
    public void noBackupGivesItsToastAndCloses() throws Exception {
        ManualRestoreActivity screen = Taps.openRestore();
        phone.settle();
        // With nothing backed up on the server, the screen shows its not-found toast and finishes.
        assertEquals(screen.getString(R.string.backup_not_found_before), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aServerThatKeepsFailingGivesTheRetryDialog() throws Exception {
        // Every details request fails with code 20006; the screen asks four times in all before it
        // shows the retry dialog.
        server.force("details", 20006);
        ManualRestoreActivity screen = Taps.openRestore();
        phone.settle();
        assertEquals(4, Collections.frequency(server.requests, "GET details"));
        assertEquals(screen.getString(R.string.retry_restore), Taps.message());
    }

    /** Restores 501 backed-up rows and stops it between its two batches of keys. */
    private ManualRestoreActivity restoreHeldAfterTheFirstBatch() throws Exception {
        backedUpPhone("PHONE1", "m", 501, 0);
        phone = Phone.boot(server, "PHONE2");
        ManualRestoreActivity screen = Taps.openRestore();
        phone.settle();
        // Pauses a restoreitem request at the server so the restore stops partway.
        server.hold("restoreitem", 1);
        Taps.restore(screen, "smscheckBox");
        // Runs the phone until the server reports holding a restoreitem; 500 rows at that point
        // mean the first batch is in and the second is waiting.
        phone.runUntil(() -> server.holding("restoreitem"));
        assertEquals(500, rows());
        return screen;
    }

    @Test
    public void stopCancelsTheRestoreAndRemovesItsRows() throws Exception {
        ManualRestoreActivity screen = restoreHeldAfterTheFirstBatch();
        // Seeds both status flags with -1 so the checks below show which of them the stop resets.
        MetaManager.getInstance(phone.app).setLastOperationStatus("SMS", true, -1); // this phone's last backup failed
        MetaManager.getInstance(phone.app).setLastOperationStatus("SMS", false, -1); // and so did an earlier restore
        // While a restore is running, menu item 2 brings up a stop confirmation instead of
        // starting a restore.
        Taps.menu(screen, 2);
        phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && screen.getString(R.string.stop_restoring_desc).equals(Taps.message()));
        Taps.dialog(Taps.OK);
        // Releasing the held request after the stop is confirmed lets the restore end, and the
        // checks show the first batch's rows removed.
        server.release("restoreitem");
        phone.settle();
        assertEquals(0, rows());
        // The stop leaves the UI status at 0, keeps the backup flag at -1 and resets the restore
        // flag to 0.
        assertEquals(0, MetaManager.getInstance(phone.app).getUIStatus("SMS"));
        assertEquals(-1, MetaManager.getInstance(phone.app).getLastOperationStatus("SMS", true));
        assertEquals(0, MetaManager.getInstance(phone.app).getLastOperationStatus("SMS", false));
    }

    @Test
    public void resumeLetsTheRestoreFinish() throws Exception {
        ManualRestoreActivity screen = restoreHeldAfterTheFirstBatch();
        // The same stop dialog appears, but cancelling it lets the restore carry on once the
        // request is released.
        Taps.menu(screen, 2);
        phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Taps.dialog(Taps.CANCEL);
        server.release("restoreitem");
        phone.settle();
        assertEquals(501, rows());
        // the keys went in two batches of at most 500
        assertEquals(2, Collections.frequency(server.requests, "POST restoreitem"));
    }

    @Test
    public void aRestoreCutShortIsUndoneWhenTheAppStartsAgain() throws Exception {
        restoreHeldAfterTheFirstBatch();
        // The app records each restored key in SMS_processedKey, which holds 500 lines after the
        // first batch.
        File processed = new File(phone.app.getFilesDir(), "SMS_processedKey");
        assertEquals(500, Files.readAllLines(processed.toPath()).size());
        // Starting the app again after a restore was cut short removes the 500 rows that restore
        // had written.
        phone.startApp();
        assertEquals(0, rows());
        // Dropping the held request stops the interrupted restore from writing its second batch,
        // so no rows come back.
        server.drop("restoreitem");
        phone.settle();
        assertEquals(0, rows());
    }

    @Test
    public void keysAreFetchedInBatchesOfAtMostAMegabyte() throws Exception {
        // Four bodies of about 400,000 characters each; two restoreitem requests for four rows fit
        // a one-megabyte batch limit, since two bodies total about 800,000 characters and three
        // would pass a megabyte.
        backedUpPhone("PHONE1", "big", 4, 400_000);
        phone = Phone.boot(server, "PHONE2");
        ManualRestoreActivity screen = Taps.openRestore();
        phone.settle();
        Taps.restore(screen, "smscheckBox");
        phone.settle();
        assertEquals(4, rows());
        assertEquals(2, Collections.frequency(server.requests, "POST restoreitem"));
    }
}
