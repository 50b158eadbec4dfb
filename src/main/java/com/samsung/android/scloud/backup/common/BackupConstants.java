/*
 * Gathers the shared constants of the backup client: action and intent strings, dialog,
 * notification and result codes, timing values and device flags. Service type, status and result
 * code can be packed into one int message code with makeMassageCode and split again with
 * getServiceType, getStatus and getRCode, which depend on the decimal place values set by the
 * EXTRACT_KEY members. The DeviceList flags are fixed once, from the build properties, when that
 * interface is first initialised.
 */
package com.samsung.android.scloud.backup.common;

import android.app.AlarmManager;
import android.os.Build;

public class BackupConstants {

    public interface EmailVerification {
        int VALIDATION_UNKNOWN = -1;
        int VALIDATION_OK = 0;
        int VALIDATION_NOT = 1;
    }

    public interface Action {
        String REQUEST_BACKUP = "REQUEST_BACKUP";
        String REQUEST_BACKUP_CLEARED = "REQUEST_BACKUP_CLEARED";
        String REQUEST_RESTORE = "REQUEST_RESTORE";
        String REQUEST_GETDETAIL = "REQUEST_GETDETAIL";
        String OPERATION_PAUSE = "OPERATION_PAUSE";
        String OPERATION_RESUME = "OPERATION_RESUME";
        String OPERATION_CANCEL = "OPERATION_CANCEL";
    }

    public interface INTENT {
        String ACTION_SETUP_WIZARD_COMPLETE = "com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE";
        String SYNC_BACKUP_REDIRECT = "com.sec.android.sCloudBackupApp.Redirect";
        String START_AUTOBACKUP_MANAGER = "com.sec.android.SecBackupApp.AutoBackupManager.Start";
        String AUTOBACKUP_ALARM = "com.sec.android.SecBackupApp.AutoBackup";
        String ACTION_SAMSUNG_ACCOUNT_SIGN_OUT = "android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";
        String ACTION_SAMSUNG_ACCOUNT_SIGN_IN = "android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED";
        String ACTION_QUOTA_STORAGE_FULL = "com.sec.android.sCloudQuotaApp.QUOTA_FULL";
        String ACTION_QUOTA_WARNING_INTENT = "com.sec.android.sCloudQuotaApp.QUOTA_WARNING";
        String REQUEST_RESTORE = "com.sec.android.sCloudBackupApp.REQUEST_RESTORE";
        String SYNC_BACKUP = "com.sec.android.sCloudSync.Backup";
        String SYNC_FAILED = "com.sec.android.sCloudBackupApp.SYNC_FAILED";
        String RESTORE_READY = "com.sec.android.sCloudBackupApp.RESTORE_READY";
        String ACTION_SERVER_BUSY_FINISHED = "com.sec.android.sCloudBackupApp.ACTION_SERVER_BUSY_FINISHED";
        String AUTO_BACKUP_START = "com.sec.android.sCloudBackupApp.AUTOBACKUP_NOW";
        String AUTO_BACKUP_STOP = "com.sec.android.sCloudBackupApp.AUTOBACKUP_STOP";
        String DATASYNC_AUTO_BACKUP_START = "com.sec.android.sCloudDataSync.AUTOBACKUP_NOW";
        String DATASYNC_AUTO_BACKUP_STOP = "com.sec.android.sCloudDataSync.AUTOBACKUP_STOP";
    }

    public interface Activity {
        String TEST_ACTIVITY = "TestActivity";
    }

    public static final int MODE_ALLOWED = 0;

    /**
     * Dialog ids are not contiguous, and AUTH_OK reuses 0 while NONE is -1.
     */
    public interface DIALOG {
        int NONE = -1;
        int SHOW_PROGRESS = 1;
        int RESTORE_PROGRESS = 4;
        int RETRY_RESTORE = 5;
        int LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED = 7;
        int RETRY_BACKUP = 8;
        int RESTORE_FAILED_DIALOG = 9;
        int BACKUP_NOW = 11;
        int DOWNLOAD_RESTORE_PROGRESS = 12;
        int BACKUP_FAILED = 13;
        int QUOTA_FAILED = 14;
        int RETRY_BACKUPDETAIL = 15;
        int STOP_BACKUP = 16;
        int STOP_RESTORE = 17;
        int NOT_BACKEDUP_5DAYS = 18;
        int INSUFFICIENT_SPACE = 19;
        int RESTORE_START_AT_SETUPWIZARD_COMPLETION_ALERT = 20;
        int AUTH_OK = 0;
    }

    /**
     * EXTRACT_KEY is the multiplier for the status field in a message code, not a status; the real
     * statuses 201 to 205 stay below 1,000, which keeps them from spilling into the service-type
     * digits.
     */
    public interface Status {
        int EXTRACT_KEY = 1000;
        int OPERATION_START = 201;
        int OPERATION_PROGRESS = 202;
        int OPERATION_PAUSED = 203;
        int OPERATION_RESUMED = 204;
        int OPERATION_FINISHED = 205;
    }

    /**
     * EXTRACT_KEY is the place value of the service-type field, one million, so a message code
     * holds the service type in its millions and above.
     */
    public interface ServiceType {
        int EXTRACT_KEY = 1000000;
        int NONE = 100;
        int BACKUP = 101;
        int RESTORE = 102;
        int GET_DETAILS = 103;
        int CANCEL_NOTIFICATION = 104;
        int ACCOUNT_REMOVED = 105;
    }

    /**
     * LastOperationStatus and UIStatus share 0 for none and -1 for failed; only the positive value
     * differs in meaning.
     */
    public interface LastOperationStatus {
        int NONE = 0;
        int FAILED = -1;
        int SUCCESS = 1;
    }

    public interface UIStatus {
        int NONE = 0;
        int FAILED = -1;
        int IN_PROGRESS = 1;
    }

    /**
     * EXTRACT_KEY is a multiplier of one, so the result code sits in the lowest three digits;
     * codes 301 to 317 fit there.
     */
    public interface ResultCode {
        int EXTRACT_KEY = 1;
        int SUCCESS = 301;
        int DO_NOTHING = 302;
        int FAIL_HTTP = 303;
        int FAIL_JSON = 304;
        int FAIL_AUTHENTICATION = 305;
        int FAIL_USER_CANCELED = 306;
        int FAIL_FILE_WRITE_ERR = 307;
        int FAIL_THREAD = 308;
        int FAIL_BACKUP_READY = 309;
        int FAIL_RESTORE_READY = 310;
        int FAIL_SERVER_STORAGE_FULL = 311;
        int FAIL_FILE_IO = 312;
        int FAIL_OEM_INSERT = 313;
        int FAIL_OEM_GET = 314;
        int FAIL_SERVER_ERR = 315;
        int FAIL_IN_PROCESS = 316;
        int FAIL_FROM_OEM = 317;
    }

    public interface NOTIFICATION {
        int BACKUP_PROGRESS = 1;
        int BACKUP_FAILED = 2;
        int QUOTA_FAILED = 3;
        int RESTORE_PROGRESS = 4;
        int RESTORE_FAILED = 5;
        int INSUFFICIENT_SPACE = 6;
    }

    public interface KEY {
        String TRIGGER = "TRIGGER";
        String SOURCE_LIST = "SOURCE_LIST";
        String SOURCE_DEVICE = "SOURCE_DEVICE";
    }

    public static final String ACCOUNT_TYPE = "com.osp.app.signin";

    public static final String DIALOG_TYPE = "Dialog_Type";

    public static final String NOTIFICATION_TYPE = "Notification Type";

    /**
     * AlarmManager.INTERVAL_HOUR is 3,600,000 ms, so this is 86,400,000 ms, one day.
     */
    public static final long AUTOBACKUP_INTERVAL = AlarmManager.INTERVAL_HOUR * 24;

    public static final long TIME_TO_START_AUTOBACKUP = AlarmManager.INTERVAL_HOUR;

    public static final long TIME_TO_RESTART_AUTOBACKUP = AlarmManager.INTERVAL_HOUR;

    /**
     * The debug timings are in milliseconds too: 120,000 ms (two minutes) here, 60,000 ms below
     * and 180,000 ms for the debug interval.
     */
    public static final long TIME_TO_RESTART_AUTOBACKUP_DEBUG = 1000 * 60 * 2L;

    public static final long TIME_TO_START_AUTOBACKUP_DEBUG = 1000 * 60L;

    public static final long AUTOBACKUP_INTERVAL_DEBUG = 1000 * 60 * 3L;

    public static final String BACKUP_ATTACHEMANT_INFO = "attachment_file_info_";

    /**
     * Up to three retries, spaced 2,000 ms apart by RETRY_INTERVAL.
     */
    public static final int MAX_RETRY_COUNT = 3;

    public static final long RETRY_INTERVAL = 2 * 1000L;

    public static final int MAX_PROGRESS = 100;

    public static final int OP_WRITE_SMS = 15;

    public static final int NOTIFICATION_ID = 13;

    /**
     * Packs the fields as sType*1,000,000 + stat*1,000 + rcode, e.g. BACKUP 101,
     * OPERATION_FINISHED 205 and SUCCESS 301 give 101,205,301. Decoding only round-trips when stat
     * and rcode are between 0 and 999, and an sType of 2,148 or more overflows int.
     */
    public static int makeMassageCode(int sType, int stat, int rcode) {
        return ServiceType.EXTRACT_KEY * sType + Status.EXTRACT_KEY * stat + ResultCode.EXTRACT_KEY * rcode;
    }

    /**
     * Integer division drops the lower six digits: 101,205,301 / 1,000,000 = 101.
     */
    public static int getServiceType(int Msgcode) {
        return Msgcode / ServiceType.EXTRACT_KEY;
    }

    /**
     * Strips the service type with the remainder by a million, then drops the result code:
     * 101,205,301 % 1,000,000 = 205,301, and 205,301 / 1,000 = 205.
     */
    public static int getStatus(int Msgcode) {
        int temp = Msgcode % ServiceType.EXTRACT_KEY;
        return temp / Status.EXTRACT_KEY;
    }

    /**
     * The remainder by 1,000 keeps only the lowest three digits, so 101,205,301 yields 301
     * whatever the other fields hold.
     */
    public static int getRCode(int Msgcode) {
        return Msgcode % Status.EXTRACT_KEY;
    }

    /**
     * Each flag is an implicitly static final field evaluated once at interface initialisation
     * from Build.PRODUCT or Build.MODEL; some tests use startsWith, which matches only at the
     * front of the name, and others contains, which matches anywhere.
     */
    public interface DeviceList {
        boolean IS_DEVICE_H =
                (Build.PRODUCT.startsWith("hlte") || Build.PRODUCT.startsWith("ha3g")
                        || Build.PRODUCT.startsWith("h3g") || Build.PRODUCT.contains("flteskt"));

        boolean IS_DEVICE_K = (Build.PRODUCT.startsWith("m2") || Build.PRODUCT.contains("klte")
                || Build.PRODUCT.contains("k3g"));

        boolean IS_DEVICE_LT03 = Build.PRODUCT.startsWith("lt03");

        boolean IS_DEVICE_GOYA = Build.PRODUCT.contains("goya");

        /**
         * True if either the product name or the model string matches.
         */
        boolean IS_DEVICE_VIENNA = Build.PRODUCT.contains("vienna") || Build.MODEL.contains("SM-P900");

        boolean IS_DEVICE_CANE = Build.PRODUCT.contains("cane");

        boolean IS_DEVICE_PICASSO = Build.PRODUCT.contains("picasso");

        boolean IS_DEVICE_MS01 = Build.PRODUCT.contains("ms01");

        boolean IS_DEVICE_MONDRIAN = Build.PRODUCT.contains("mondrian");

        boolean IS_DEVICE_V2 = Build.MODEL.contains("SM-T900");

        /**
         * Three product substrings feed this one flag.
         */
        boolean IS_DEVICE_MILLET_OR_DEGAS = Build.PRODUCT.contains("millet") || Build.PRODUCT.contains("degas") || Build.PRODUCT.contains("lt01");

        boolean IS_DEVICE_MATISSE = Build.PRODUCT.contains("matisse");

        boolean IS_DEVICE_MIDAS = Build.PRODUCT.contains("s3ve");
        
        boolean IS_DEVICE_HEAT = Build.PRODUCT.contains("heat");
        
        boolean IS_DEVICE_CORSICAVE = Build.PRODUCT.contains("corsicave");

        boolean IS_DEVICE_KONA = Build.PRODUCT.contains("kona");
        
        boolean IS_DEVICE_FRESCO = Build.PRODUCT.contains("fresco");
        
        boolean IS_DEVICE_LT03_TMO = Build.MODEL.contains("SM-P607");

        boolean IS_DEVICE_CHAGALL = Build.PRODUCT.contains("chagall");
        
        boolean IS_DEVICE_KLIMT = Build.PRODUCT.contains("klimt");
    }

}
