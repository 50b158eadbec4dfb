/*
 * Robolectric tests for a manual backup run from the settings screen. They tap the screen, hold or
 * force server answers, and check the server's stored items, the order of requests in
 * server.requests, notification 13 and MetaManager's UI status. Holding a request with server.hold
 * and waiting with phone.runUntil freezes a backup at a known point, so that cancel, the watchdog
 * and retries can be driven from there. The account tests answer the app's validation requests, by
 * activity result or by broadcast, and check which screen opens.
 */
package com.samsung.android.scloud.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import com.samsung.android.scloud.backup.common.MetaManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.AccountApp;
import stubs.Phone;

/** Back up now from the back-up screen, with cancel, notifications and the account check. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest extends OnAPhone {
    static final String SMS = "content://sms";

    @Before
    public void prepare() throws Exception {
        // Two messages, with row ids 1 and 2, which end the keys BACKUP_SMS_PHONE1_1 and
        // BACKUP_SMS_PHONE1_2.
        phone.insert(SMS, "address", "5551234", "body", "hello", "date", 1700000000000L, "type", 1, "read", 1);
        phone.insert(SMS, "address", "5555678", "body", "bye", "date", 1700000001000L, "type", 2, "read", 1);
    }

    private Map<String, JSONObject> smsOnServer() {
        // Items the server holds for AccountApp.USER under the SMS cid and the device PHONE1.
        return server.items(AccountApp.USER, "YOUR_SMS_CID", "PHONE1");
    }

    private SamsungBackup backUpSms() {
        return Taps.backUp("smscheckBox");
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 13 is the id under which the app's backup notification is looked up.
        return shadowOf(nm).getNotification(13);
    }

    @Test
    public void backUpNowPutsTheTickedSourceOnTheServer() throws Exception {
        SamsungBackup screen = backUpSms();
        phone.settle();
        Map<String, JSONObject> items = smsOnServer();
        // The details item plus one item per message.
        assertEquals("[BACKUP_SMS_DETAILS_PHONE1, BACKUP_SMS_PHONE1_1, BACKUP_SMS_PHONE1_2]", items.keySet().toString());
        assertTrue(items.get("BACKUP_SMS_PHONE1_1").getString("value").contains("\"body\":\"hello\""));
        // A first backup calls rollback before backupready, posts two sets, and ends with
        // clearcommit rather than commit.
        assertEquals("[GET start, POST rollback, GET backupready, POST set, POST set, POST clearcommit, GET end]",
                server.requests.toString());
        // The summary shows a time, not Never.
        assertTrue(screen.findPreference("smscheckBox").getSummary().toString().startsWith("Last backup: ")
                && !screen.findPreference("smscheckBox").getSummary().toString().endsWith("Never"));
        // nothing else was sent
        assertTrue(server.items(AccountApp.USER, "YOUR_MMS_CID", "PHONE1").isEmpty());
    }

    @Test
    public void nothingTickedGivesTheToastAndSendsNothing() throws Exception {
        SamsungBackup screen = Robolectric.buildActivity(SamsungBackup.class).setup().get();
        // With no source named, nothing is ticked; the first menu item then starts a backup.
        Taps.tickOnly(screen);
        Taps.menu(screen, Menu.FIRST);
        phone.settle();
        // Only the toast appears; no request reaches the server.
        assertEquals(screen.getString(R.string.samsung_backup_options_summary), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void cancelRollsBackWhatWasStaged() throws Exception {
        // The upload is held so that the cancel arrives mid-backup.
        server.hold("set");
        SamsungBackup screen = backUpSms();
        phone.runUntil(() -> server.holding("set"));
        // The first menu item, pressed during the backup, cancels it.
        Taps.menu(screen, Menu.FIRST);
        // Waits for a rollback past index 2, which is a later one than the rollback every backup
        // starts with.
        phone.runUntil(() -> server.requests.contains("POST rollback") && server.requests.lastIndexOf("POST rollback") > 2);
        server.release("set");
        phone.settle();
        assertTrue(smsOnServer().isEmpty());
        // cancelled, not failed: the summary keeps the last backup and the status is back to idle
        assertEquals("Last backup: Never", screen.findPreference("smscheckBox").getSummary().toString());
        assertEquals(0, MetaManager.getInstance(phone.app).getUIStatus("SMS"));
    }

    @Test
    public void theNotificationShowsProgressThenOpensTheScreen() throws Exception {
        // Holding backupready keeps the backup running while the progress notification is read.
        server.hold("backupready");
        backUpSms();
        phone.runUntil(() -> server.holding("backupready"));
        Notification progress = notification();
        // The progress notification is ongoing, so the user cannot swipe it away.
        assertEquals(Notification.FLAG_ONGOING_EVENT, progress.flags & Notification.FLAG_ONGOING_EVENT);
        // The forced code applies to the held request, so the backup fails once the request is
        // released.
        server.force("backupready", 19008);
        server.release("backupready");
        phone.settle();
        Notification failed = notification();
        assertNotNull(failed);
        // Tapping the failure notification opens SamsungBackup with ACTION_VIEW.
        failed.contentIntent.send();
        Intent opened = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(SamsungBackup.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
    }

    @Test
    @Config(instrumentedPackages = "com.samsung.android.scloud.backup") // the app's clock follows the looper's
    public void theWatchdogCancelsABackupThatStalls() throws Exception {
        MetaManager.getInstance(phone.app).setSelected("SMS", false, false); // unticked for restore
        server.hold("set");
        SamsungBackup screen = backUpSms();
        phone.runUntil(() -> server.holding("set"));
        // Running the main looper for 250 seconds lets the watchdog fire; the Config above makes
        // the app's clock follow the looper.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(250));
        phone.runUntil(() -> true); // hands the watchdog's cancel to the task service
        server.release("set");
        phone.settle();
        assertTrue(smsOnServer().isEmpty());
        // -1 marks a failure, unlike the 0 that a user cancel leaves.
        assertEquals(-1, MetaManager.getInstance(phone.app).getUIStatus("SMS"));
    }

    @Test
    public void anAccountThatIsNotValidatedIsCheckedFirst() throws Exception {
        AccountApp.setStates(0, 0, 1);
        SamsungBackup screen = Robolectric.buildActivity(SamsungBackup.class).setup().get();
        // Waits until the screen asks the account app for validation, then answers with RESULT_OK.
        phone.runUntil(() -> validationAsked(screen));
        phone.settle();
        // With the check passed, the screen stays open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void anOlderAccountAppAnswersByBroadcastAndOnlyItsOwnScreenOpens() throws Exception {
        AccountApp.install(phone.app, server.baseUrl(), 100000); // below 200000 the check goes by broadcast
        AccountApp.setStates(1, 0, 0);
        int asked = 0;
        for (Class<? extends Activity> type : java.util.Arrays.asList(SamsungBackup.class, ManualRestoreActivity.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            // before holds the count taken before this screen's request, and is final so the
            // lambda can use it.
            int before = asked++;
            phone.runUntil(() -> requests("com.msc.action.VALIDATION_CHECK_REQUEST") > before);
            // The response fails validation and names a required action, which the screen must
            // open before it finishes.
            phone.app.sendBroadcast(new Intent("com.msc.action.VALIDATION_CHECK_RESPONSE")
                    .putExtra("result_code", Activity.RESULT_OK).putExtra("validation_result", false)
                    .putExtra("check_list", 2).putExtra("REQUIRED_PROCESS_ACTION", "com.osp.app.signin.TNC"));
            phone.runUntil(screen::isFinishing);
            Intent opened = shadowOf(phone.app).getNextStartedActivity();
            assertEquals("com.osp.app.signin.TNC", opened.getAction());
            assertEquals(AccountApp.PACKAGE, opened.getPackage());
        }
    }

    private int requests(String action) {
        int n = 0;
        // Counts every broadcast sent so far with this action.
        for (Intent sent : shadowOf(phone.app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) n++;
        }
        return n;
    }

    private static boolean validationAsked(Activity screen) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // Null until the screen has started an activity for a result.
        if (asked == null) return false;
        assertEquals("com.msc.action.samsungaccount.REQUEST_CHECKLIST_VALIDATION", asked.intent.getAction());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        return true;
    }

    @Test
    public void aSecondBackupSendsOnlyTheChangeAndCommits() throws Exception {
        backUpSms();
        phone.settle();
        server.requests.clear();
        // Row 1 is deleted and row 3 added, so the server should lose key _1 and gain key _3.
        phone.app.getContentResolver().delete(android.net.Uri.parse(SMS), "_id = 1", null);
        phone.insert(SMS, "address", "5550000", "body", "new", "date", 1700000002000L, "type", 1, "read", 0);
        backUpSms();
        phone.settle();
        assertEquals("[BACKUP_SMS_DETAILS_PHONE1, BACKUP_SMS_PHONE1_2, BACKUP_SMS_PHONE1_3]", smsOnServer().keySet().toString());
        // A later backup sends no rollback, reads restorekeys to compare, deletes the removed key,
        // and ends with commit.
        assertEquals("[GET start, GET backupready, GET restorekeys, POST set, POST delete, POST set, POST commit, GET end]",
                server.requests.toString());
    }

    @Test
    public void aCommitThatIsNotReadyIsRetriedAndAnUnknownAnswerFails() throws Exception {
        server.force("clearcommit", 19999); // an answer that none of the cases covers
        backUpSms();
        phone.settle();
        assertTrue(smsOnServer().isEmpty());
        assertEquals(-1, MetaManager.getInstance(phone.app).getUIStatus("SMS"));

        server.requests.clear();
        // 20006 answers the first clearcommit; clearing the forced code afterwards lets the retry
        // commit.
        server.force("clearcommit", 20006); // not ready once, then committed
        backUpSms();
        phone.runUntil(() -> server.requests.contains("POST clearcommit"));
        server.force("clearcommit", null);
        phone.settle();
        assertEquals(2, java.util.Collections.frequency(server.requests, "POST clearcommit"));
        // The details item and both messages.
        assertEquals(3, smsOnServer().size());

        server.requests.clear();
        phone.insert(SMS, "address", "5550000", "body", "new", "date", 1700000002000L, "type", 1, "read", 0);
        // commit fails once with 19008, and the retry commits without a rollback.
        server.force("commit", 19008); // a later backup's commit fails once
        backUpSms();
        phone.runUntil(() -> server.requests.contains("POST commit"));
        server.force("commit", null);
        phone.settle();
        assertEquals(2, java.util.Collections.frequency(server.requests, "POST commit"));
        assertFalse(server.requests.contains("POST rollback"));
        assertTrue(smsOnServer().containsKey("BACKUP_SMS_PHONE1_3"));
        // The status is back to 0, as after a success.
        assertEquals(0, MetaManager.getInstance(phone.app).getUIStatus("SMS"));
    }

    @Test
    public void aServerThatStaysNotReadyFailsTheBackupAfterRetries() throws Exception {
        server.force("backupready", 20006);
        SamsungBackup screen = backUpSms();
        phone.settle();
        // backupready is asked four times before the backup gives up, and no upload is sent.
        assertEquals(4, java.util.Collections.frequency(server.requests, "GET backupready"));
        assertFalse(server.requests.contains("POST set"));
        assertEquals(-1, MetaManager.getInstance(phone.app).getUIStatus("SMS"));
    }
}
