/*
 * Simulates touches on the app's preference screens and dialogs, so tests drive the app through
 * its own click handlers. row taps a preference through the list's item-click path, and tickOnly
 * uses it to toggle only the source boxes whose state is wrong. backUp, openRestore and restore
 * chain activity setup, ticking, a menu item and a dialog button into the flows the tests repeat.
 */
package com.samsung.android.scloud.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.robolectric.shadows.ShadowAlertDialog;

/** What a user's finger does on the screens: tap a preference row, a menu item, a dialog button. */
final class Taps {
    private Taps() {}

    /** Taps the row of this preference in the screen's list. */
    static void row(PreferenceActivity screen, String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        ListAdapter adapter = root.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches the preference object itself, not its key, then passes its adapter position
            // to the screen's item-click handler as a list tap would.
            if (adapter.getItem(i) == screen.findPreference(key)) {
                root.onItemClick(screen.getListView(), null, i, i);
                return;
            }
        }
        // A key with no row in the list fails the test here.
        throw new AssertionError("no row " + key);
    }

    /** Ticks exactly these source rows. */
    static void tickOnly(PreferenceActivity screen, String... keys) {
        java.util.List<String> wanted = java.util.Arrays.asList(keys);
        // The eight source keys; any of them not named in keys gets unticked.
        for (String key : new String[]{"logcheckBox", "smscheckBox", "mmscheckBox", "wallpapercheckBox",
                "viplistcheckBox", "blacklistcheckBox", "spamcheckBox", "callrejectcheckBox"}) {
            CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
            // A row is tapped only if it exists, is enabled, is attached, is on the top-level
            // screen and differs from the wanted state, because a tap toggles it. When only
            // smscheckBox is wanted, an unticked SMS box and a ticked log box are each tapped
            // once, and an unticked MMS box is left alone.
            if (box != null && box.isEnabled() && box.getPreferenceManager() != null
                    && box.isChecked() != wanted.contains(key) && inScreen(screen, key)) {
                row(screen, key);
            }
        }
    }

    /**
     * Looks only at the root screen's direct children, not at nested screens.
     */
    private static boolean inScreen(PreferenceActivity screen, String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            if (key.equals(root.getPreference(i).getKey())) return true;
        }
        return false;
    }

    static void menu(android.app.Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
    }

    /** Taps a button of the dialog on top. */
    static void dialog(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    /** Opens the back-up screen, ticks these sources and taps "Back up now" and its confirmation. */
    static SamsungBackup backUp(String... keys) {
        SamsungBackup screen = org.robolectric.Robolectric.buildActivity(SamsungBackup.class).setup().get();
        tickOnly(screen, keys);
        // Menu.FIRST is the back-up screen's "Back up now" item; the dialog that follows is
        // confirmed.
        menu(screen, android.view.Menu.FIRST);
        dialog(OK);
        return screen;
    }

    /** Opens the restore screen and confirms its intro, which fetches the backup list. */
    static ManualRestoreActivity openRestore() {
        ManualRestoreActivity screen = org.robolectric.Robolectric.buildActivity(ManualRestoreActivity.class).setup().get();
        // Confirming the intro dialog starts the fetch, so the caller must settle the phone before
        // the list is there.
        dialog(OK);
        return screen;
    }

    /** Ticks these sources on the restore screen and taps "Restore now". */
    static void restore(ManualRestoreActivity screen, String... keys) {
        tickOnly(screen, keys);
        // Item 2 is "Restore now" on this screen.
        menu(screen, 2);
    }

    /** The message of the dialog on top. */
    static String message() {
        // The message is read through the dialog's shadow.
        return ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(ShadowAlertDialog.getLatestAlertDialog()))
                .getMessage().toString();
    }

    /**
     * Button ids passed to dialog.
     */
    static final int OK = DialogInterface.BUTTON_POSITIVE;
    static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
