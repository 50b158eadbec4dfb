package com.samsung.android.scloud.backup;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void backupScreenOpens() {
        SamsungBackup screen = open(SamsungBackup.class);
        assertNotNull(screen.findPreference("auto_backup"));
        assertNotNull(screen.findViewById(android.R.id.list));
    }

    @Test
    public void restoreScreenOpens() {
        ManualRestoreActivity screen = open(ManualRestoreActivity.class);
        assertNotNull(screen.findPreference("backedup_device_list_preference"));
    }

    @Test
    public void setupWizardScreensOpen() {
        assertNotNull(open(BackupAndRestoreMain.class).findViewById(R.id.restore_check_box));
        Intent steps = new Intent(RuntimeEnvironment.getApplication(), SetupWizardRestoreActivity.class)
                .putExtra("JSONArray", "[]");
        assertNotNull(Robolectric.buildActivity(SetupWizardRestoreActivity.class, steps).setup().get()
                .findViewById(R.id.next_btn_area));
    }
}
