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

    @After
    public void stopTheServer() {
        server.stop();
    }
}
