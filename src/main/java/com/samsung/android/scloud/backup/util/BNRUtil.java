/*
 * Static helpers for backup and restore code that probe the device and its environment. They cover
 * device identifiers and model checks, account and email provider queries, lock screen wallpaper
 * settings, an app-ops switch set by reflection, and a message-thread refresh through a content
 * URI. The methods do not depend on each other except isSupportAidlOnly, which builds on the
 * installed account package version. The only shared state is the cached client device id, guarded
 * by the class lock. Several provider-backed checks swallow query failures and return false or a
 * default instead of throwing.
 */
package com.samsung.android.scloud.backup.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.samsung.android.scloud.backup.common.BackupConstants;

import java.lang.reflect.Method;

public class BNRUtil {

    private static String TAG = "BNRUtil";
    public static final Uri ACCOUNT_AUTHORITY_URI = Uri.parse("content://com.msc.openprovider.openContentProvider");
    public static final Uri ACCOUNT_CONTENT_URI = Uri.withAppendedPath(ACCOUNT_AUTHORITY_URI, "tncRequest");
    public static final int ONLY_SUPPORT_AIDL_OF_SAMSUNGACCOUNT_VERSION = 200000;

    /**
     * Each step scales Math.random() from [0,1) to [0,10) and truncates it, so every character is
     * a digit 0–9 and leading zeros are kept; for example, length 3 may give "047". A zero or
     * negative length returns an empty string.
     */
    public static String generateCTID(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append((int) (Math.random() * 10));
        }
        return sb.toString();
    }

    /**
     * Cache for getClientDeviceId. It stays null until a usable id is found, so a missing id is
     * looked up again on every call.
     */
    private static String clientDeviceId = null;

    /**
     * Synchronized on the class so that concurrent first calls do not race on the cache.
     */
    public synchronized static String getClientDeviceId(Context context) {
        if (clientDeviceId != null) {
            return clientDeviceId;
        }
        clientDeviceId = null;

        String imei = null;
        TelephonyManager mTeleManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);

        // A device that reports no phone radio falls back to the build serial; any other phone
        // type asks the telephony service for its device id.
        int phoneType = mTeleManager.getPhoneType();
        switch (phoneType) {
        case TelephonyManager.PHONE_TYPE_NONE:
            imei = Build.SERIAL;
            break;
        default:
            imei = mTeleManager.getDeviceId();
            break;
        }
        // Null, empty and "0" all count as no id. Storing null means the next call retries instead
        // of returning a bad cached value.
        if (imei == null || imei.isEmpty() || imei.equals("0")) {
            imei = null;
        }
        clientDeviceId = imei;
        return imei;
    }

    //자신의 단말이 태블릿인지 아닌지 확인
    public static boolean getIsTablet(Configuration aConfig) {
        boolean isTablet = false;

        // API levels below 11 are always reported as non-tablet.
        if (Build.VERSION.SDK_INT < 11) {
            isTablet = false;
        } else {
            // A fixed list of model names is forced to non-tablet before the screen size is
            // checked. equals matches a whole model name, while contains also matches variants
            // that share the fragment.
            if ((Build.MODEL.equals("GT-I9200") == true) || (Build.MODEL.equals("GT-I9205") == true)
                    || (Build.MODEL.contains("SHV-E310") == true) || (Build.MODEL.contains("SGH-I527") == true)
                    || (Build.MODEL.contains("SCH-R960") == true) || (Build.MODEL.contains("SCH-P729") == true)
                    || (Build.MODEL.contains("DCH-P729") == true)
                    || (Build.MODEL.contains("SPH-L600") == true) || (Build.MODEL.contains("SGH-M819N") == true)) {
                isTablet = false;
            } else {
                // Keeps only the size bits of screenLayout. LARGE and XLARGE count as tablet;
                // NORMAL, SMALL and UNDEFINED stay false.
                int screenLayout = aConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                switch (screenLayout) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    isTablet = true;
                    break;
                default:
                    break;
                }
            }
        }

        return isTablet;
    }

    public static boolean supportHeterogeneousDevice() {
        boolean ret = false;
        // True only for two exact model names.
        if ((Build.MODEL.equals("GT-N7100") == true) || (Build.MODEL.equals("GT-N7105") == true)) {
            ret = true;
        }
        return ret;
    }

    public static boolean getIsGT_I9300() {
        boolean ret = false;
        if (Build.MODEL.equals("GT-I9300") == true) {
            ret = true;
        }
        return ret;
    }

    public static boolean isViewType_H() {
        return (BackupConstants.DeviceList.IS_DEVICE_H || BackupConstants.DeviceList.IS_DEVICE_MS01 ||
                BackupConstants.DeviceList.IS_DEVICE_MIDAS || BackupConstants.DeviceList.IS_DEVICE_CANE || BackupConstants.DeviceList.IS_DEVICE_FRESCO );
    }

    public static boolean isViewType_K() {
        return (BackupConstants.DeviceList.IS_DEVICE_K);
    }

    public static boolean isViewType_KK() {
        return (BackupConstants.DeviceList.IS_DEVICE_HEAT || BackupConstants.DeviceList.IS_DEVICE_CORSICAVE);
    }

    public static boolean checkAccountValidation (Context mContext) {

        // The cursor is opened before the account check, so the single close at the end covers
        // every path that does not return early.
        Cursor  cur = mContext.getContentResolver().query(ACCOUNT_CONTENT_URI, null, null, null, null);
        AccountManager acctMgr = AccountManager.get(mContext);

        if (acctMgr != null) {
            // With no account of this type, the cursor is never read and the method returns false.
            Account[] accountArr = acctMgr.getAccountsByType("com.osp.app.signin");
            if (accountArr.length > 0) {
                if (cur != null && cur.getCount() > 0) {
                    // Columns are read by position: 0 is the email id, and 1, 2 and 3 hold the
                    // three integer states that are summed below.
                    while (cur.moveToNext()) {
                        String str_emailID = cur.getString(0);
                        int tncState = cur.getInt(1);
                        int nameCheckState = cur.getInt(2);
                        int validationState = cur.getInt(3);

                        LOG.i(TAG, "emailID : " + str_emailID + " tncState :" + tncState + " nameCheckState : " + nameCheckState + " emailValidationState : " + validationState);

                        // Valid as soon as one row has all states at 0
                        if (tncState + nameCheckState + validationState == 0) {
                            // Closed here because the early return skips the close at the end.
                            cur.close();
                            return true;
                        }
                    }
                } else {
                    LOG.i(TAG, "Fail To Obtain Cursor");
                }
            } else {
                LOG.i(TAG, "Samsung Account Not Logged in");
            }
        }
        if (cur != null) {
            cur.close();
        }
        return false;
    }

    /**
     * Calls AppOpsManager.setMode(op, uid, packageName, mode) by reflection with this app's own
     * uid and package, so the write-SMS op is set to allowed for itself. Any failure, such as a
     * missing method or a rejected call, is logged and swallowed.
     */
    public static void setSMSMode(Context context) {
        try {
            Class<?> c = context.getClassLoader().loadClass("android.app.AppOpsManager");
            Class<?>[] paramTypes= new Class[]{int.class, int.class, String.class, int.class};
            Method m = c.getMethod("setMode",paramTypes);
            Object[] params = new Object[]{BackupConstants.OP_WRITE_SMS, context.getApplicationInfo().uid, context.getPackageName(),
                    BackupConstants.MODE_ALLOWED};
            m.invoke(context.getSystemService(Context.APP_OPS_SERVICE), params);
        } catch (Exception e) {
            LOG.f(TAG, "Got exception in setSMSMode" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The update runs on a new thread so the caller does not wait on the provider. The method
     * returns before the update finishes and reports no result.
     */
    public static void updateMessageThreads(Context context) {
        Runnable r = new Runnable() {

            public void run() {
                LOG.i(TAG, "updateMessageThreads");

                try {
                    ContentValues valuesupdate_threads = new ContentValues();
                    Uri sURIUPDATETHREADS = Uri.parse("content://mms-sms/update_threads");
                    // An update with empty values on the update_threads URI serves only as a
                    // trigger. UnsupportedOperationException is caught; any other runtime
                    // exception ends the thread.
                    context.getContentResolver().update(sURIUPDATETHREADS, valuesupdate_threads, null, null);
                    LOG.i(TAG, "updateMessageThreads called");
                }catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    private static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 0x00000400;
    private static final int SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND = 0x00001000;

    public static boolean isEmailLoggedIn(Context context) {

        Uri mUri = Uri.parse("content://com.android.email.provider/account");
        Cursor c = null;
        int count = 0;
        try {
            // Rows holding the excluded address are not counted, so a list with only that entry
            // reads as not logged in.
            c = context.getContentResolver().query(mUri, new String[] {"_id", "emailAddress"} , "emailAddress!='snc@snc.snc'", null,
                    null);
        }catch(Exception e){
            LOG.f(TAG, "isEmailLoggedIn exception = "+e);
            // A failed query reads as not logged in; a null cursor also leaves count at 0 and
            // gives false.
            return false;
        }
        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return (count != 0);
    }

    public static boolean isCallRejectionTablePresent(Context context) {

        Uri mUri = Uri.parse("content://com.android.phone.callsettings/reject_num");
        Cursor c = null;
        try {
            // Presence is judged only by whether the query throws, so a null cursor still gives
            // true.
            c = context.getContentResolver().query(mUri, new String[] {"_id"} , null, null, null);
        } catch (Exception e) {
            return false;
        }
        if (c != null) {
            c.close();
        }
        return true;
    }

    public static boolean isWallpaperDefault(Context context) {
        String wallpaper_path = Settings.System.getString(context.getContentResolver(), "lockscreen_wallpaper_path");

        // -1 stands for an absent setting. The result is true when the setting is absent, or is 1
        // with a null or empty path. For example, 1 with "" gives true, 1 with a non-empty path
        // gives false, and 0 gives false whatever the path.
        int lockscreen_wallpaper = Settings.System.getInt(context.getContentResolver(), "lockscreen_wallpaper", -1);

        if (-1 == lockscreen_wallpaper || (1 == lockscreen_wallpaper && (wallpaper_path == null || wallpaper_path.isEmpty())))
            return true;
        else
            return false;
    }

    private static int getVersionOfSamsungAccount(Context context) {
        int result = 0;

        try {
            // A package that is not installed throws, so the result stays 0.
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.osp.app.signin", PackageManager.GET_META_DATA);
            result = pi.versionCode;
        } catch (Exception e) {
            LOG.f(TAG, "Got exception in getVersionOfSamsungAccount" + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    public static boolean isSupportAidlOnly(Context context) {
        boolean result = false;

        // For example, version 199999 or an absent package (0) gives false, while 200000 or higher
        // gives true.
        if (getVersionOfSamsungAccount(context) >= ONLY_SUPPORT_AIDL_OF_SAMSUNGACCOUNT_VERSION)
            result = true;

        return result;
    }

}
