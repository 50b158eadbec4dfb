/*
 * Walks the setup wizard as a user would: the first step's choices, a confirmation, the second
 * step opened for result, and the restore that runs when the setup-complete broadcast arrives. tap
 * and find locate views by their visible text. The second step is built from the intent the first
 * step started, and its result is fed back to the first step by hand through Robolectric's
 * shadows.
 */
package com.samsung.android.scloud.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.samsung.android.scloud.backup.common.MetaManager;

import stubs.Phone;

/** The setup wizard's two steps, and the restore that starts when setup completes. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest extends OnAPhone {
    static final String SMS = "content://sms";

    /** Taps the view of the first step that shows this text, or the row that holds it. */
    private static void tap(Activity step, String name) {
        // Resolves the string resource of this name in the app's package to the exact text shown
        // on screen.
        String text = step.getString(step.getResources().getIdentifier(name, "string", step.getPackageName()));
        View view = find(step.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals this text;
     * returns null if none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void restoreChosenInTheWizardRunsWhenSetupCompletes() throws Exception {
        phone.insert(SMS, "address", "5551234", "body", "hello", "date", 1700000000000L, "type", 1, "read", 1);
        Taps.backUp("smscheckBox");
        phone.settle();

        // PHONE2 has no SMS of its own, and the only backup on the server is PHONE1's.
        phone = Phone.boot(server, "PHONE2");
        BackupAndRestoreMain first = Robolectric.buildActivity(BackupAndRestoreMain.class).setup().get();
        tap(first, "restore_data");
        tap(first, "auto_backup");
        // Choosing restore and auto backup and then tapping next asks for a confirmation before
        // the second step opens.
        tap(first, "next");
        Taps.dialog(Taps.OK);
        phone.settle();
        // The first step does not run the second one itself; the test builds it from the intent
        // the first step started for result.
        ShadowActivity.IntentForResult second = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(SetupWizardRestoreActivity.class.getName(), second.intent.getComponent().getClassName());

        SetupWizardRestoreActivity step = Robolectric.buildActivity(SetupWizardRestoreActivity.class, second.intent).setup().get();
        phone.settle();
        Taps.dialog(Taps.OK); // the device picker: this phone has no backup of its own
        // Leaves only the SMS source ticked.
        Taps.tickOnly(step, "smscheckBox");
        step.findViewById(R.id.next_btn_area).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(step).getResultCode());
        // The wizard stores PHONE1 as the chosen device, because it is the only one with a backup.
        assertEquals("PHONE1", MetaManager.getInstance(phone.app).getSelectedDeviceId());
        // Handing the second step's OK back to the first step makes the first step finish with OK
        // too.
        shadowOf(first).receiveResult(second.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        // The restore waits until setup completes; this broadcast starts it, and the single
        // "hello" row then appears.
        phone.app.sendBroadcast(new Intent("com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE"));
        phone.settle();
        try (Cursor c = phone.app.getContentResolver().query(Uri.parse(SMS), new String[]{"body"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("hello", c.getString(0));
        }
    }

    @Test
    public void nothingTickedEndsTheStepWithAutoBackupOff() throws Exception {
        BackupAndRestoreMain first = Robolectric.buildActivity(BackupAndRestoreMain.class).setup().get();
        tap(first, "auto_backup");
        tap(first, "next");
        // With only auto backup tapped, next ends the step at once, with auto backup off and no
        // request sent to the server.
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertFalse(MetaManager.getInstance(phone.app).getAutoBackupStatus());
        assertEquals(0, server.requests.size());
    }

    @Test
    public void aFailedListFetchOffersARetry() throws Exception {
        BackupAndRestoreMain first = Robolectric.buildActivity(BackupAndRestoreMain.class).setup().get();
        tap(first, "restore_data");
        tap(first, "next");
        Taps.dialog(Taps.OK);
        phone.settle();
        // Taking the started intent off Robolectric's queue here is what lets the final check see
        // an empty queue.
        ShadowActivity.IntentForResult second = shadowOf(first).getNextStartedActivityForResult();
        // Cancelling returns to the first step, as the back button would.
        shadowOf(first).receiveResult(second.intent, Activity.RESULT_CANCELED, null); // back from the second step
        // Every later details request now fails, so the second pass cannot fetch the backup list.
        server.force("details", 20006);
        tap(first, "restore_data");
        tap(first, "next");
        Taps.dialog(Taps.OK);
        phone.settle();
        assertEquals(first.getString(R.string.retry_restore), Taps.message());
        assertNull(shadowOf(first).getNextStartedActivityForResult()); // the earlier list is not opened again
    }
}
