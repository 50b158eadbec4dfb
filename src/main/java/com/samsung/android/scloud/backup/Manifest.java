/*
 * Holds three permission name strings as constants in a nested permission class, so other code
 * refers to them by field name.
 */
package com.samsung.android.scloud.backup;

public final class Manifest {
    public static final class permission {
        public static final String READ="com.sec.android.sCloudBackupProvider.permission.READ";

        public static final String WRITE= "com.sec.android.sCloudBackupProvider.permission.WRITE";

        public static final String permission= "com.sec.sCloudBackupApp.permission";
    }
}
