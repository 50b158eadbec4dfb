/*
 * Holds the client name and version string as compile-time constants, with no behaviour.
 */
package com.samsung.android.scloud.backup.common;

public class BackupAppVersion {
    public static final String CLIENT_NAME = "DataBackup";
    public static final String CURRENT_VERSION = "3.4.6.KK_APP";
}
