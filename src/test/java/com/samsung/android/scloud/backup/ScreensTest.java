/*
 * Smoke tests that each screen starts on the booted phone: the back-up screen with its source
 * rows, the restore screen with its intro dialog, and the two setup wizard steps. Each activity is
 * built and set up through Robolectric, then checked for a key view, preference or dialog.
 */
package com.samsung.android.scloud.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** The start job: the app boots on the phone and each of its four screens opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends OnAPhone {

    @Test
    public void backupScreenShowsTheSources() throws Exception {
        SamsungBackup screen = Robolectric.buildActivity(SamsungBackup.class).setup().get();
        phone.settle();
        // The root preference screen keyed "screen" holds one entry per top-level row.
        PreferenceScreen prefs = (PreferenceScreen) screen.findPreference("screen");
        // the auto-backup box and the eight sources this phone has
        assertEquals(9, prefs.getPreferenceCount());
        assertEquals("Messages (SMS)", screen.findPreference("smscheckBox").getTitle().toString());
        // The activity has a list view, which preference rows need in order to be tapped.
        assertNotNull(screen.findViewById(android.R.id.list));
    }

    @Test
    public void restoreScreenAsksToFetchTheBackups() throws Exception {
        org.robolectric.android.controller.ActivityController<ManualRestoreActivity> controller =
                Robolectric.buildActivity(ManualRestoreActivity.class).setup();
        ManualRestoreActivity screen = controller.get();
        phone.settle();
        assertNotNull(screen.findPreference("backedup_device_list_preference"));
        // Opening the restore screen shows an intro dialog with the manual-restore description,
        // which must be confirmed before the list is fetched, as Taps.openRestore does.
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(intro.isShowing());
        assertEquals(screen.getString(R.string.samsung_manualrestore_description), Taps.message());
        controller.newIntent(new Intent(Intent.ACTION_MAIN)); // opened again before the backups are fetched
        // The new intent leaves the intro dialog up instead of replacing or closing it.
        assertTrue(intro.isShowing());
    }

    @Test
    public void setupWizardStepsOpen() {
        // The first wizard step shows the restore check box.
        assertNotNull(Robolectric.buildActivity(BackupAndRestoreMain.class).setup().get()
                .findViewById(R.id.restore_check_box));
        // The second step is started with a "JSONArray" extra, here an empty array, and must still
        // lay out its next-button area.
        Intent steps = new Intent(phone.app, SetupWizardRestoreActivity.class).putExtra("JSONArray", "[]");
        assertNotNull(Robolectric.buildActivity(SetupWizardRestoreActivity.class, steps).setup().get()
                .findViewById(R.id.next_btn_area));
    }
}
