/*
 * Base for these tests: before each test a new BackupServer starts and a phone boots as PHONE1
 * against it, and after each test the server stops.
 */
package com.samsung.android.scloud.backup;

import org.junit.After;
import org.junit.Before;

import stubs.BackupServer;
import stubs.Phone;

/** Each test runs on a phone, PHONE1, with the backup server and the account app beside it. */
abstract class OnAPhone {
    protected BackupServer server;
    protected Phone phone;

    @Before
    public void bootThePhone() throws Exception {
        server = new BackupServer();
        phone = Phone.boot(server, "PHONE1");
    }

    /** Backs this source up from the back-up screen, then restores it from the restore screen of a fresh phone. */
    protected void restoreOnAFreshPhone(String box) throws Exception {
        Taps.backUp(box);
        phone.settle();
        // PHONE2 boots against the same server and replaces the phone field, so the test's later
        // queries read the restored phone.
        phone = Phone.boot(server, "PHONE2");
        ManualRestoreActivity screen = Taps.openRestore();
        phone.settle();
        Taps.restore(screen, box);
        phone.settle();
    }

    @After
    public void stopTheServer() {
        server.stop();
    }
}
