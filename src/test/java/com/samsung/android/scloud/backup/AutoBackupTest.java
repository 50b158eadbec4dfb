/*
 * Robolectric tests that drive the app as the phone would, through broadcasts, taps on the
 * settings screen and changes to the charger, screen and Wi-Fi. They check the outcome through the
 * AutoBackupManager service, the alarms set under ALARM, the items the server holds and
 * MetaManager's stored state. phone and server come from OnAPhone. phone.settle() runs pending
 * work before each check, and phone.advance moves time forward so that alarms fire.
 */
package com.samsung.android.scloud.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.samsung.android.scloud.backup.AutoBackup.AutoBackupManager;
import com.samsung.android.scloud.backup.AutoBackup.AutoBackupService;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.modelbuilder.WallpaperProvider;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AccountApp;
import stubs.Phone;

/** Auto backup, the account events and "backup deleted", as the phone drives them. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest extends OnAPhone {
    /**
     * Action of the auto backup alarm, and the key under which phone.alarms looks it up.
     */
    static final String ALARM = "com.sec.android.SecBackupApp.AutoBackup";
    /**
     * One hour in milliseconds. The first alarm is due about an hour after the screen goes off,
     * and the next about a day after a successful backup.
     */
    static final long HOUR = 60 * 60 * 1000L;

    @Before
    public void prepare() throws Exception {
        // Every test starts with one SMS, so a backup puts the details item plus one message on
        // the server.
        phone.insert("content://sms", "address", "5551234", "body", "hello", "date", 1700000000000L, "type", 1, "read", 1);
    }

    private MetaManager meta() {
        return MetaManager.getInstance(phone.app);
    }

    /** Auto backup on for SMS alone, its manager running, on a charging phone with Wi-Fi. */
    private void autoBackupArmed() throws Exception {
        // Ticks SMS for backup and unticks every other valid source.
        for (String source : meta().getValidSourceList()) meta().setSelected(source, source.equals("SMS"), true);
        // Signing in starts the manager, which is checked right after.
        phone.app.sendBroadcast(new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED"));
        phone.settle();
        assertNotNull(phone.service(AutoBackupManager.class));
        phone.setCharger(true);
        phone.settle();
    }

    /** The one alarm that is set, as a delay from now. */
    private long alarmIn() {
        // Fails unless exactly one alarm is set, then gives the milliseconds until it is due.
        List<Long> alarms = phone.alarms(ALARM);
        assertEquals(1, alarms.size());
        return alarms.get(0) - System.currentTimeMillis();
    }

    private static void assertAbout(long expected, long actual) {
        // Allows five minutes either way: assertAbout(HOUR, 3580000) passes, since the 20000 ms
        // gap is below 300000.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 5 * 60 * 1000);
    }

    @Test
    public void theSwitchStartsAndStopsTheManager() throws Exception {
        SamsungBackup screen = Robolectric.buildActivity(SamsungBackup.class).setup().get();
        Taps.row(screen, "auto_backup"); // on by default: this turns it off
        phone.settle();
        Taps.row(screen, "auto_backup");
        ((android.widget.CheckBox) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.checkboxAutoBackupDialog)).setChecked(true);
        // Pressing OK with the dialog's box ticked is what makes getAutoBackupCheckBoxStatus
        // report true below.
        Taps.dialog(Taps.OK);
        phone.settle();
        assertNotNull(phone.service(AutoBackupManager.class));
        assertTrue(meta().getAutoBackupStatus());
        assertTrue(meta().getAutoBackupCheckBoxStatus());

        Taps.row(screen, "auto_backup"); // off: the manager stops, and after a reboot nothing starts it
        phone.settle();
        assertNull(phone.service(AutoBackupManager.class));
        // A restart of the app followed by BOOT_COMPLETED acts as a reboot.
        phone.startApp();
        phone.app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        phone.settle();
        assertNull(phone.service(AutoBackupManager.class));
        screen = Robolectric.buildActivity(SamsungBackup.class).setup().get();
        Taps.row(screen, "auto_backup"); // on again: the dialog is remembered, so it is not shown
        phone.settle();
        assertNotNull(phone.service(AutoBackupManager.class));
        // Charging with the screen off sets the alarm.
        phone.setCharger(true);
        phone.setScreen(false);
        phone.settle();
        assertEquals(1, phone.alarms(ALARM).size());
        phone.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT)); // unlocking cancels the alarm
        phone.settle();
        assertTrue(phone.alarms(ALARM).isEmpty());

        // Clearing the remembered box makes the dialog show again. The two taps turn auto backup
        // off and then on, and Cancel leaves it off.
        meta().setAutoBackupCheckBoxStatus(false);
        Taps.row(screen, "auto_backup");
        Taps.row(screen, "auto_backup");
        Taps.dialog(Taps.CANCEL);
        phone.settle();
        assertNull(phone.service(AutoBackupManager.class));
        assertFalse(meta().getAutoBackupStatus());
        assertFalse(((android.preference.CheckBoxPreference) screen.findPreference("auto_backup")).isChecked());
    }

    @Test
    public void theAlarmRunsABackupAndSetsTheNextOne() throws Exception {
        autoBackupArmed();
        phone.setScreen(false);
        phone.settle();
        assertAbout(HOUR, alarmIn());
        // Moves past the alarm's due time with ten minutes to spare.
        phone.advance(HOUR + 10 * 60 * 1000);
        // Two items: the details item and the one message.
        assertEquals(2, server.items(AccountApp.USER, "YOUR_SMS_CID", "PHONE1").size());
        assertAbout(24 * HOUR, alarmIn());
        // The backup service stops once the run ends.
        assertNull(phone.service(AutoBackupService.class));
        // 1 is the status after a successful backup; the failure test below expects -1.
        assertEquals(1, meta().getLastOperationStatus("SMS", true));
    }

    @Test
    public void theScreenTurningOnStopsARunningAutoBackup() throws Exception {
        autoBackupArmed();
        phone.setScreen(false);
        // Holding the upload request pauses the backup mid-run until it is released.
        server.hold("set");
        phone.advance(HOUR + 10 * 60 * 1000);
        phone.runUntil(() -> server.holding("set"));
        phone.setScreen(true);
        // Every backup sends a rollback as its second request, at index 1. A rollback past index 2
        // is therefore the one sent by the stop.
        phone.runUntil(() -> server.requests.lastIndexOf("POST rollback") > 2);
        server.release("set");
        phone.settle();
        // The rollback left nothing on the server.
        assertTrue(server.items(AccountApp.USER, "YOUR_SMS_CID", "PHONE1").isEmpty());
        assertAbout(HOUR, alarmIn()); // stopped, so it is tried again in an hour
    }

    @Test
    public void theAlarmWaitsForChargerWifiAndScreenOff() throws Exception {
        autoBackupArmed();
        // Without the charger, turning the screen off sets no alarm.
        phone.setCharger(false);
        phone.setScreen(false);
        phone.settle();
        assertTrue(phone.alarms(ALARM).isEmpty());

        phone.setCharger(true);
        phone.setWifi(false);
        phone.setScreen(false);
        phone.settle();
        assertTrue(phone.alarms(ALARM).isEmpty());

        phone.setWifi(true); // with the screen off, Wi-Fi coming back sets the alarm
        phone.settle();
        assertEquals(1, phone.alarms(ALARM).size());
        phone.setWifi(false); // with the screen off, Wi-Fi lost cancels it
        phone.settle();
        assertTrue(phone.alarms(ALARM).isEmpty());
        phone.setWifi(true);
        phone.settle();
        assertEquals(1, phone.alarms(ALARM).size());
        phone.setScreen(true); // the alarm fires while the screen is on: no backup starts
        phone.advance(HOUR + 10 * 60 * 1000);
        assertNull(phone.service(AutoBackupService.class));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aFailedAutoBackupIsTriedAgainInAnHour() throws Exception {
        autoBackupArmed();
        // backupready answers 19008, so the backup started by the alarm fails.
        server.force("backupready", 19008);
        phone.setScreen(false);
        phone.advance(HOUR + 10 * 60 * 1000);
        assertAbout(HOUR, alarmIn());
        assertEquals(-1, meta().getLastOperationStatus("SMS", true));
    }

    @Test
    public void signOutClearsTheBackupSettingsAndStopsAutoBackup() throws Exception {
        autoBackupArmed();
        // A manual SMS backup gives a last backup time for the sign-out to clear.
        Taps.backUp("smscheckBox");
        phone.settle();
        assertTrue(meta().getLastBackupTime("SMS") > 0);
        WallpaperProvider.WallpaperDataManager wallpaper = WallpaperProvider.WallpaperDataManager.getInstance(phone.app);
        // A checksum is stored so that its clearing shows the wallpaper builder was told.
        wallpaper.setWallpaperChecksum("c0ffee");
        wallpaper.commit();
        // Signs out in the account app, then sends the broadcast the app listens for.
        AccountApp.signOut(phone.app);
        phone.app.sendBroadcast(new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED"));
        phone.settle();
        assertEquals(0, meta().getLastBackupTime("SMS"));
        assertTrue(meta().isFirstBackup("SMS"));
        assertNull(phone.service(AutoBackupManager.class));
        assertEquals("", wallpaper.getWallpaperChecksum()); // the wallpaper builder's backupCleared ran

        AccountApp.signIn(phone.app);
        phone.app.sendBroadcast(new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED"));
        // After signing in again, a call-log row is backed up, showing that backups work again.
        phone.insert("content://logs/historys", "number", "5550000", "date", 1700000000000L, "type", 1);
        Taps.backUp("logcheckBox");
        phone.settle();
        assertTrue(meta().getLastBackupTime("CALLLOGS") > 0);
        SamsungBackup screen = Robolectric.buildActivity(SamsungBackup.class).setup().get();
        // The SMS time cleared at sign-out stays cleared.
        assertEquals("Last backup: Never", screen.findPreference("smscheckBox").getSummary().toString());
    }

    @Test
    public void bootWithAnAccountStartsAutoBackup() throws Exception {
        // The boot broadcast alone starts the manager when an account is signed in.
        phone.app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        phone.settle();
        assertNotNull(phone.service(AutoBackupManager.class));
    }

    @Test
    public void backupDeletedResetsTheLastBackupTimes() throws Exception {
        Taps.backUp("smscheckBox");
        phone.settle();
        assertTrue(meta().getLastBackupTime("SMS") > 0);
        // After this broadcast, the screen shows no last backup.
        phone.app.sendBroadcast(new Intent("com.sec.android.sCloudBackup.BACKUP_DELETED"));
        phone.settle();
        SamsungBackup screen = Robolectric.buildActivity(SamsungBackup.class).setup().get();
        assertEquals("Last backup: Never", screen.findPreference("smscheckBox").getSummary().toString());
    }
}
