package com.samsung.android.scloud.backup.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.samsung.android.scloud.backup.BackupDetails;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.ControlRegionalData;
import com.samsung.android.scloud.backup.util.LOG;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MetaManager {
    /**
     * Flag values
     */
    private static final class VALUE {
        /**
         * Enumeration for storing flag value related to activity
         */
        private static final class ACTIVITY {
            /**
             * getActivityStatus hands these raw ints to callers, so changing a number changes what
             * callers compare against.
             */
            private static final int NONE = -1;
            private static final int BACKUP = 0;
            private static final int RESTORE = 1;
            private static final int AUTOBACKUP = 2;
            private static final int BACKUP_DETAIL = 3;
            private static final int PAUSE_BACKUP = 4;
            private static final int PAUSE_RESTORE = 5;
            private static final int CANCELING_BACKUP = 6;
            private static final int CANCELING_RESTORE = 7;
            private static final int IN_SETUP_WIZARD = 8;
            private static final int RESTORE_FAILED = 9;
        }
    }

    /**
     * Common instance
     */
    private static MetaManager sMetaManager = null;

    private static final String TAG = "MetaManager";

    /**
     * Each value is {total, processed}, index 0 and 1, as read by getProgress.
     */
    private Map<String, Float[]> progressCalcMap;
    private Map<String, Long> lastBackupTimeMap;
    private Map<String, Integer> UIStatusMap;

    /**
     * Static, so the flag is shared process-wide rather than per instance.
     */
    private static boolean fromAutoBackupActivity = false;

    /**
     * Memory Instance
     */
    private int latestServiceType;
    /**
     * Status, service type and code live only in memory and reset to 0 when the process restarts.
     */
    private int latestStatus;
    private int latestRCode;

    /**
     * Shared preferences instance
     */
    private SharedPreferences mBackupMeta = null;

    /**
     * Memory Instance
     */
    private static List<String> mSourceList;

    private JSONArray mBackupList;
    /**
     * These flags are kept only in memory; they are not persisted.
     */
    private boolean isPaused = false;
    private boolean isCancelled = false;
    private boolean isTimeOutCancelled = false;

    private Context mContext = null;
    private int mActivityStatus = VALUE.ACTIVITY.NONE;
    private boolean bChargerConnection = false;
    private int mSelectedDeviceIndex = 0;

    /**
     * MetaManager class include private constructor
     *
     * @param context
     *         : service instance
     */
    private MetaManager(Context context) {
        // The singleton outlives its callers, so it keeps the application context rather than the
        // caller's.
        mContext = context.getApplicationContext();
        mBackupMeta = mContext.getSharedPreferences(META.NAME, Context.MODE_PRIVATE);
        progressCalcMap = new ConcurrentHashMap<>();
        lastBackupTimeMap = new ConcurrentHashMap<>();
        // Filled by initUIStatusMap with every valid source set to 0.
        UIStatusMap = new HashMap<>();
        initValidEntryList();
        initUIStatusMap();

        LOG.f("sCloudBackupApp", "sCloudBackupApp Version Info : " + "3.4.6.KK_APP");
    }

    /**
     * MetaManager method to return instance of the MetaManager
     *
     * @param context
     *         : whom need to set metaManager
     * @return metaManager : instance of the MetaManager
     */
    public static synchronized MetaManager getInstance(Context context) {
        // Only the first caller's context is used; later calls ignore their argument.
        if (sMetaManager == null) {
            sMetaManager = new MetaManager(context);
        }
        return sMetaManager;
    }

    /**
     * Get Progress for Source Key
     *
     * @param sourceKey
     *         : key for source progress
     * @return progress percentage for source key, or -1 if unknown
     */
    public int getProgress(String sourceKey) {
        // Progress is processed * 100 / total, truncated toward zero. For example, a total of 3
        // with 2 processed gives 66. It returns -1 for an unknown key or while the total is still
        // 0. Nothing clamps the result, so processed values past the total give more than 100.
        return progressCalcMap.containsKey(sourceKey) && progressCalcMap.get(sourceKey)[0] != 0 ? (int) (100.0f * progressCalcMap.get(sourceKey)[1] / progressCalcMap.get(sourceKey)[0]) : -1;
    }

    /**
     * Add Processed TotalProcessed value According to Source Key
     *
     * @param sourceKey
     *         : key for source progress
     * @param processed
     *         : progress value that want to increase
     */
    public void addProcessedValue(String sourceKey, float processed) {
        // Requires an earlier initProgress for this key; otherwise get returns null and this
        // throws NullPointerException. The array is changed in place, so the map entry is not put
        // again.
        Float[] f = progressCalcMap.get(sourceKey);
        f[1] = f[1] + processed;
    }

    /**
     * Save accumulated value of source key
     *
     * @param sourceKey
     *         <code>String</code> : String key with source name </br>
     * @param total
     *         : total value, ignored unless greater than 0
     */
    public void setTotalValue(String sourceKey, float total) {
        LOG.i(TAG, "onProgress : Total value : " + total);
        if (total > 0) {
            // Same precondition as addProcessedValue. A total of 0 or less keeps the previous
            // total, which stays 0 after initProgress, so getProgress keeps returning -1.
            progressCalcMap.get(sourceKey)[0] = total;
        } else {
            LOG.f(TAG, "Total value should not be 0..!");
        }
    }

    /**
     * Method to initialize total and total
     * processed to default <code>value 0</code>
     *
     * @param sources
     *         : String array key with source name to initialize
     */
    public void initProgress(String[] sources) {
        // Drops every source not in the array, so progress from an earlier run cannot leak into
        // this one.
        this.progressCalcMap.clear();
        for (String src : sources) {
            progressCalcMap.put(src, new Float[]{ 0.0f, 0.0f });
        }
    }

    /**
     * Resets only this source and leaves the others untouched.
     */
    public void initProgress(String src) {
        progressCalcMap.put(src, new Float[]{ 0.0f, 0.0f });
    }

    public int getLatestServiceType() {
        return this.latestServiceType;
    }

    /**
     * Method to update latest status of
     * progress
     *
     * @param latestServiceType
     *         <code>int</code> : value that indicate updating activity </br>
     * @param status
     *         <code>int</code> : progress value that need to save in class variable
     * @param rcode
     *         : return code of last operation
     */
    public void setLatestStatus(int latestServiceType, int status, int rcode) {
        this.latestServiceType = latestServiceType;
        latestStatus = status;
        latestRCode = rcode;
    }

    /**
     * Method to get latest status of progress
     *
     * @return latestStatus <code>int</code> : latest status
     */
    public int getLatestStatus() {
        return latestStatus;
    }

    /**
     * Method to get latest return code of operation progress
     *
     * @return latestRCode <code>int</code> : latest Rcode
     */
    public int getLatestRCode() {
        return latestRCode;
    }

    /**
     * Method to get current operation
     * status of progress
     *
     * @return isPause : <code>boolean</code>
     */
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Method to update current operation
     * status of progress
     *
     * @param isPause
     *         : <code>boolean</code>
     */
    public void setPaused(boolean isPause) {
        isPaused = isPause;
    }

    /**
     * Method to return if the current operation has been cancelled
     * @see #setCanceled(boolean)
     *
     * @return True if operation may need to cancelled prematurely, else false
     */
    public boolean isCanceled() {
        return isCancelled;
    }

    /**
     * Method to update if the current operation has been cancelled
     * @see #isCanceled()
     *
     * @param isCanceled
     *         : {boolean} <code>true</code> if cancelled, else <code>false</code>
     */
    public void setCanceled(boolean isCanceled) {
        // On the Android runtime, frame 3 is the method that called this setter, so the log shows
        // who changed the flag.
        LOG.i(TAG, "MetaManager - setCanceled" + "\n" + Thread.currentThread().getStackTrace()[3].toString() + isCanceled);
        isCancelled = isCanceled;
    }

    /**
     * Method to return if operation received timeout
     *
     * @return <code>true</code> if timeout received, else <code>false</code>
     */
    public boolean isTimeOutCancelled() {
        return isTimeOutCancelled;
    }

    /**
     * Method to update if operation received timeout
     *
     * @param isCanceled
     *         {boolean} <code>true</code> if timeout received, else <code>false</code>
     */
    public void setTimeOutCancelled(boolean isCanceled) {
        LOG.i(TAG, "MetaManager - setTimeOutCanceled" + "\n" + Thread.currentThread().getStackTrace()[3].toString() + isCanceled);
        isTimeOutCancelled = isCanceled;
    }

    /**
     * To reset the activity flag
     */
    public void setActivityNone() {
        LOG.i(TAG, "MetaManager - setActivityNone" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.NONE;
    }

    /**
     * To update activity status to backup
     */
    public void setActivityBackup() {
        LOG.i(TAG, "MetaManager - setActivityBackup" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.BACKUP;
    }

    /**
     * To update activity status to autobackup
     */
    public void setActivityAutoBackup() {
        LOG.i(TAG, "MetaManager - setActivityAutoBackup" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.AUTOBACKUP;
    }

    /**
     * To update activity status to backup detail
     */
    public void setActivityBackupDetail() {
        LOG.i(TAG, "MetaManager - setActivityBackupDetail" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.BACKUP_DETAIL;
    }

    /**
     * To update activity status to restore
     */
    public void setActivityRestore() {
        LOG.i(TAG, "MetaManager - setActivityRestore" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.RESTORE;
    }

    /**
     * To update activity status to pause backup
     */
    public void setActivityPauseBackup() {
        LOG.i(TAG, "MetaManager - setActivityPauseBackup" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.PAUSE_BACKUP;
    }

    /**
     * To update activity status to pause restore
     */
    public void setActivityPauseRestore() {
        LOG.i(TAG, "MetaManager - setActivityPauseRestore" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.PAUSE_RESTORE;
    }

    /**
     * To update activity status to cancel backup
     */
    public void setActivityCancelingBackup() {
        LOG.i(TAG, "MetaManager - setActivityCancelingBackup" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.CANCELING_BACKUP;
    }

    /**
     * To update activity status to cancel restore
     */
    public void setActivityCancelingRestore() {
        LOG.i(TAG, "MetaManager - setActivityCancelingRestore" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.CANCELING_RESTORE;
    }

    /**
     * To update activity status to in setup wizard
     */
    public void setActivityInSetupWizard() {
        LOG.i(TAG, "MetaManager - setActivityInSetupWizard" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.IN_SETUP_WIZARD;
    }

    /**
     * To update activity status to restore failed
     */
    public void setActivityRestoreFailed() {
        LOG.i(TAG, "MetaManager - setActivityRestoreFailed" + "\n" + Thread.currentThread().getStackTrace()[3].toString());
        mActivityStatus = VALUE.ACTIVITY.RESTORE_FAILED;
    }

    /**
     * To Get the activity flag status
     *
     * @return
     *     <code>VALUE.ACTIVITY.NONE</code> = none</br>
     *     <code>VALUE.ACTIVITY.BACKUP</code> =  backup</br>
     *     <code>VALUE.ACTIVITY.RESTORE</code> =  restore</br>
     *     <code>VALUE.ACTIVITY.AUTOBACKUP</code> =  auto backup</br>
     *     <code>VALUE.ACTIVITY.BACKUP_DETAIL</code> =  backup detail</br>
     *     <code>VALUE.ACTIVITY.PAUSE_BACKUP</code> =  pause backup</br>
     *     <code>VALUE.ACTIVITY.PAUSE_RESTORE</code> =  pause restore</br>
     *     <code>VALUE.ACTIVITY.CANCELING_BACKUP</code> =  canceling backup</br>
     *     <code>VALUE.ACTIVITY.CANCELING_RESTORE</code> =  canceling restore</br>
     *     <code>VALUE.ACTIVITY.IN_SETUP_WIZARD</code> =  in setup wizard</br>
     *     <code>VALUE.ACTIVITY.RESTORE_FAILED</code> =  restore failed</br>
     */
    public int getActivityStatus() {
        return mActivityStatus;
    }

    /**
     * Method to check if activity is none or not
     *
     * @return true if activity status is none, else false
     * @see #setActivityNone()
     * @see #VALUE.ACTIVITY.NONE
     */
    public boolean isActivityNone() {
        return (VALUE.ACTIVITY.NONE == mActivityStatus);
    }

    /**
     * Method to check if activity is backup or not
     *
     * @return true if activity status is backup, else false
     * @see #setActivityBackup()
     * @see #VALUE.ACTIVITY.BACKUP
     */
    public boolean isActivityBackup() {
        return (mActivityStatus == VALUE.ACTIVITY.BACKUP);
    }

    /**
     * Method to check if activity is auto backup or not
     *
     * @return true if activity status is auto backup, else false
     * @see #setActivityAutoBackup()
     * @see #VALUE.ACTIVITY.AUTOBACKUP
     */
    public boolean isActivityAutoBackup() {
        return (VALUE.ACTIVITY.AUTOBACKUP == mActivityStatus);
    }

    /**
     * Method to check if activity is restore or not
     *
     * @return true if activity status is restore, else false
     * @see #setActivityRestore()
     * @see #VALUE.ACTIVITY.RESTORE
     */
    public boolean isActivityRestore() {
        return (VALUE.ACTIVITY.RESTORE == mActivityStatus);
    }

    /**
     * Method to check if activity is cancelling backup or not
     *
     * @return true if activity status is cancelling backup, else false
     * @see #setActivityCancelingBackup()
     * @see #VALUE.ACTIVITY.CANCELING_BACKUP
     */
    public boolean isActivityCancelingBackup() {
        return (VALUE.ACTIVITY.CANCELING_BACKUP == mActivityStatus);
    }

    /**
     * Method to check if activity is cancelling restore or not
     *
     * @return true if activity status is cancelling restore, else false
     * @see #setActivityCancelingRestore()
     * @see #VALUE.ACTIVITY.CANCELING_RESTORE
     */
    public boolean isActivityCancelingRestore() {
        return (VALUE.ACTIVITY.CANCELING_RESTORE == mActivityStatus);
    }

    /**
     * Method to check if activity is backup Detail or not
     *
     * @return true if activity status is backup Detail, else false
     * @see #setActivityBackupDetail()
     * @see #VALUE.ACTIVITY.BACKUP_DETAIL
     */
    public boolean isActivityBackupDetail() {
        return (VALUE.ACTIVITY.BACKUP_DETAIL == mActivityStatus);
    }

    /**
     * Method to check if activity is pause backup or not
     *
     * @return true if activity status is pause backup, else false
     * @see #setActivityPauseBackup()
     * @see #VALUE.ACTIVITY.PAUSE_BACKUP
     */
    public boolean isActivityPauseBackup() {
        return (VALUE.ACTIVITY.PAUSE_BACKUP == mActivityStatus);
    }

    /**
     * Method to check if activity is in setup wizard or not
     *
     * @return true if activity status is in setup wizard, else false
     * @see #setActivityInSetupWizard()
     * @see #VALUE.ACTIVITY.IN_SETUP_WIZARD
     */
    public boolean isActivityInSetupWizard() {
        return (VALUE.ACTIVITY.IN_SETUP_WIZARD == mActivityStatus);
    }

    /**
     * Method to check if activity is restore failed or not
     *
     * @return true if activity status is restore failed, else false
     * @see #setActivityRestoreFailed()
     * @see #VALUE.ACTIVITY.RESTORE_FAILED
     */
    public boolean isActivityRestoreFailed() {
        return (VALUE.ACTIVITY.RESTORE_FAILED == mActivityStatus);
    }

    /**
     * Method to get the activity value of input
     *
     * @param activityStatus
     *
     * @return true if activityStatus status is valid, else false
     * @see #VALUE.ACTIVITY.NONE
     */
    public boolean isActivityNone(int activityStatus) {
        return (VALUE.ACTIVITY.NONE == activityStatus);
    }

    /**
     * Method to get the activity value of input
     *
     * @param activityStatus
     *
     * @return true if activityStatus status is valid, else false
     * @see #VALUE.ACTIVITY.BACKUP
     */
    public boolean isActivityBackup(int activityStatus) {
        return (activityStatus == VALUE.ACTIVITY.BACKUP);
    }

    /**
     * Method to get the activity value of input
     *
     * @param activityStatus
     *
     * @return true if activityStatus status is valid, else false
     * @see #VALUE.ACTIVITY.BACKUP_DETAIL
     */
    public boolean isActivityBackupDetail(int activityStatus) {
        return (VALUE.ACTIVITY.BACKUP_DETAIL == activityStatus);
    }

    /**
     * Method to get the activity value of input
     *
     * @param activityStatus
     *
     * @return true if activityStatus status is valid, else false
     * @see #VALUE.ACTIVITY.RESTORE_FAILED
     */
    public boolean isActivityRestoreFailed(int activityStatus) {
        return (VALUE.ACTIVITY.RESTORE_FAILED == activityStatus);
    }

    /**
     * Method to get the activity value of input
     *
     * @param activityStatus
     *
     * @return true if activityStatus status is valid, else false
     * @see #VALUE.ACTIVITY.PAUSE_RESTORE
     */
    public boolean isActivityPauseRestore(int activityStatus) {
        return (VALUE.ACTIVITY.PAUSE_RESTORE == activityStatus);
    }

    public boolean isBatteryOk() {
        // An unset battery status counts as OK.
        return mBackupMeta.getBoolean(META.KEY.BATTERY_STATUS, true);
    }

    public void setBatteryOk(boolean isBatteryOk) {
        // commit() writes synchronously; its boolean result is not checked.
        mBackupMeta.edit().putBoolean(META.KEY.BATTERY_STATUS, isBatteryOk).commit();
    }

    public void setData3gAskStatus(boolean bStatus) {
        mBackupMeta.edit().putBoolean(META.KEY.DATA_3G_ASK, bStatus).commit();
    }

    public boolean getData3gAskStatus() {
        return mBackupMeta.getBoolean(META.KEY.DATA_3G_ASK, false);
    }

    public void setData3gAskStatusRestore(boolean bStatus) {
        mBackupMeta.edit().putBoolean(META.KEY.DATA_3G_ASK_RESTORE, bStatus).commit();
    }

    public boolean getData3gAskStatusRestore() {
        return mBackupMeta.getBoolean(META.KEY.DATA_3G_ASK_RESTORE, false);
    }

    public void setFirstBackup(String src, boolean isFirstBackup) {
        mBackupMeta.edit().putBoolean(META.KEY.FIRST_BACKUP + src, isFirstBackup).commit();
    }

    public boolean isFirstBackup(String src) {
        // Keys are "FIRST_BACKUP_" + source, and a source never recorded counts as a first backup.
        return mBackupMeta.getBoolean(META.KEY.FIRST_BACKUP + src, true);
    }

    public void setAutoBackupStatus(boolean bStatus) {
        LOG.i(TAG, "MetaManager - setAutoBackupStatus" + "\n" + Thread.currentThread().getStackTrace()[3].toString() + bStatus);
        mBackupMeta.edit().putBoolean(META.KEY.AUTO_BACKUP, bStatus).commit();
    }

    public boolean getAutoBackupStatus() {
        // Auto backup counts as on until a value is stored.
        return mBackupMeta.getBoolean(META.KEY.AUTO_BACKUP, true);
    }

    public void setLastBackupTime(String sourceKey, long time) {
        // Held only in memory; commitLastBackupTime writes it to preferences.
        lastBackupTimeMap.put(sourceKey, time);
    }

    /**
     * Reads the persisted value, not lastBackupTimeMap. Times passed to setLastBackupTime stay
     * invisible here until commitLastBackupTime runs. A source never committed reads 0.
     */
    public long getLastBackupTime(String sourceKey) {
        return mBackupMeta.getLong(META.KEY.LAST_BACKUP_TIME + sourceKey, 0);
    }

    public void setLastOperationStatus(String sourceKey, boolean bBackup, int status) {
        if (bBackup) {
            // Status keys put the source before the suffix, unlike the prefixed keys. An unset
            // status reads 0.
            mBackupMeta.edit().putInt(sourceKey + META.KEY.LAST_STATUS_BACKUP, status).commit();
        } else {
            mBackupMeta.edit().putInt(sourceKey + META.KEY.LAST_STATUS_RESTORE, status).commit();
        }
    }

    public int getLastOperationStatus(String sourceKey, boolean bBackup) {
        return bBackup ? mBackupMeta.getInt(sourceKey + META.KEY.LAST_STATUS_BACKUP, 0)
                : mBackupMeta.getInt(sourceKey + META.KEY.LAST_STATUS_RESTORE, 0);
    }

    public void initLastBackupTime(String sourceKey) {
        // Seeds the in-memory map with the stored time. A later commit then rewrites the same
        // value for this source unless a newer time is set first.
        setLastBackupTime(sourceKey, getLastBackupTime(sourceKey));
    }

    public void commitLastBackupTime() {
        for (String key : lastBackupTimeMap.keySet()) {
            // Each key is written with its own synchronous commit, one disk write per source.
            mBackupMeta.edit().putLong(META.KEY.LAST_BACKUP_TIME + key, lastBackupTimeMap.get(key)).commit();
        }
    }

    /**
     * Latest persisted backup time over the valid sources; 0 when none has been committed.
     */
    public long getLastBackupTime() {
        long finalTime = 0;
        for (String key : mSourceList) {
            if (getLastBackupTime(key) > finalTime) {
                finalTime = getLastBackupTime(key);
            }
        }
        return finalTime;
    }

    public boolean isChargerConnected() {
        return bChargerConnection;
    }

    public void setChargerStatus(boolean bSet) {
        bChargerConnection = bSet;
    }

    public boolean getAutoBackupCheckBoxStatus() {
        return mBackupMeta.getBoolean(META.KEY.AUTO_BACKUP_CHECKBOX, false);
    }

    public void setAutoBackupCheckBoxStatus(boolean bStatus) {
        mBackupMeta.edit().putBoolean(META.KEY.AUTO_BACKUP_CHECKBOX, bStatus).commit();
    }

    public void setWallpaperFirstDefaultCheck(boolean status) {
        mBackupMeta.edit().putBoolean(META.KEY.WALLPAPER_FIRST_DEFAULT_CHANGE_CHECK, status).commit();
    }

    public boolean getWallpaperFirstDefaultCheck() {
        return mBackupMeta.getBoolean(META.KEY.WALLPAPER_FIRST_DEFAULT_CHANGE_CHECK, false);
    }

    public void setVerificationStatus(int status) {
        mBackupMeta.edit().putInt(META.KEY.VERIFICATION_OK, status).commit();
    }

    public int getVerificationStatus() {
        // -1 means no verification status was ever stored.
        return mBackupMeta.getInt(META.KEY.VERIFICATION_OK, -1);
    }

    public void setSelectedDeviceId(String selectedDeviceId) {
        mBackupMeta.edit().putString(META.KEY.SELECTED_DEVICE, selectedDeviceId).commit();
    }

    public String getSelectedDeviceId() {
        // An empty string means no device has been selected.
        return mBackupMeta.getString(META.KEY.SELECTED_DEVICE, "");
    }


    public void setFromAutoBackupActivityValue(boolean value) {
        fromAutoBackupActivity = value;
    }

    public boolean getFromAutoBackupActivityValue() {
        return fromAutoBackupActivity;
    }

    public void setSelected(String sourceKey, boolean bSelected, boolean bBackup) {
        if (bBackup) {
            mBackupMeta.edit().putBoolean(sourceKey + META.KEY.SELECTED_BACKUP, bSelected).commit();
        } else {
            mBackupMeta.edit().putBoolean(sourceKey + META.KEY.SELECTED_RESTORE, bSelected).commit();
        }
    }

    public boolean getSelected(String sourceKey, boolean bBackup) {
        boolean selected = false;
        if (bBackup) {
            // && binds tighter than ||. HOMESCREEN is unselected while the wallpaper is default,
            // and VIPLIST or BLACKLIST are unselected without an email login. The stored choice is
            // ignored but left in place.
            if (sourceKey.equals("HOMESCREEN") && BNRUtil.isWallpaperDefault(mContext) ||
                    (sourceKey.equals("VIPLIST") || sourceKey.equals("BLACKLIST")) && !BNRUtil.isEmailLoggedIn(mContext)) {
                selected = false;
            } else {
                selected = mBackupMeta.getBoolean(sourceKey + META.KEY.SELECTED_BACKUP, true);
            }
        } else {
            // Restore skips the wallpaper check; only VIPLIST and BLACKLIST depend on email login.
            // Every other source defaults to selected.
            if (!(sourceKey.equals("VIPLIST") || sourceKey.equals("BLACKLIST")) || BNRUtil.isEmailLoggedIn(mContext)) {
                selected = mBackupMeta.getBoolean(sourceKey + META.KEY.SELECTED_RESTORE, true);
            }
        }
        return selected;
    }

    public ArrayList<String> getSelectedList(boolean bBackup) {
        ArrayList<String> sourceList = new ArrayList<>();

        // The result keeps the order of the valid source list.
        List<String> keySet = mSourceList;
        for (String key : keySet) {
            if (getSelected(key, bBackup)) {
                sourceList.add(key);
            }
        }
        return sourceList;
    }

    public String getDateStringFromTimeSpan(long lMilliSeconds) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        // The date and time use the user's locale formats, joined by one space.
        String timeStr = dateFormat.format(new Date(lMilliSeconds)) + " " + timeFormat.format(new Date(lMilliSeconds));
        return timeStr;
    }

    public boolean isWiFiOnly() {
        // Only the country code "KOREA" allows mobile data; every other code is Wi-Fi only.
        return !ControlRegionalData.getCountryCode(mContext).equals("KOREA");
    }

    /**
     * Function to build the list of source entries
     * that are valid and installed on this device
     */
    private void initValidEntryList() {
        String key, pac;

        LOG.d(TAG, "initValidEntryList");
        // The list is static but rebuilt by the constructor, which the singleton runs once per
        // process.
        mSourceList = new ArrayList<>();
        // KEYS and PACKAGES are parallel arrays read at the same index, so PACKAGES must be at
        // least as long as KEYS.
        for (int i = 0; i < BackupSources.KEYS.length; i++) {
            key = BackupSources.KEYS[i];
            pac = BackupSources.PACKAGES[i];
            // The regional check runs first, so the package lookup is skipped for entries it
            // rejects.
            if (checkEntryValidation(key) && isInstalledApplication(pac)) {
                mSourceList.add(key);
            }
        }
    }

    private void initUIStatusMap() {
        // Must run after initValidEntryList, because it reads mSourceList; each valid source
        // starts at UI status 0.
        for (String key : mSourceList) {
            UIStatusMap.put(key, BackupConstants.UIStatus.NONE);
        }
    }

    public void setUIStatus(String source, int value) {
        UIStatusMap.put(source, value);
    }

    public int getUIStatus(String source) {
        // Unboxing a missing entry throws NullPointerException, so only sources from the valid
        // list or ones given to setUIStatus may be read.
        return UIStatusMap.get(source);
    }

    /**
     * Function to get the source entries
     * present in the device.
     * @return List of source keys
     * The source entries can be backup as well as restore
     */
    public List<String> getValidSourceList() {
        return mSourceList;
    }

    private boolean isInstalledApplication(String packageName) {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            LOG.d(TAG, "Package Name is: " + packageName + " is installed.");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.d(TAG, "Package Name is: " + packageName + " in NOT installed.");
            return false;
        }
    }

    /**
     * Function to validate if the entry passed to this
     * function is valid or not according to the device and country.
     * @param sourceEntry is the source present in SourceKeys to validate
     * @return True or False depending on the sourceEntry and validation check
     */
    private boolean checkEntryValidation(String sourceEntry) {
        boolean ret = true;
        // Japan devices drop only MMS. A camera device type of 2 drops CALLLOGS, SMS and MMS, and
        // any other positive type drops CALLLOGS. Otherwise, installed MMS packages decide which
        // message and call entries remain.
        if (ControlRegionalData.isJapanDevice(mContext)) {
            LOG.f(TAG, "This is JAPAN Device. Remove MMS Feature from MMS Model.... : " + sourceEntry);
            if (sourceEntry.equals("MMS"))
                ret = false;
        } else {
            int devType = ControlRegionalData.isCameraDevice();
            if (devType > 0) {
                if (devType == ControlRegionalData.TYPE_CAMERA_ATT) {
                    if (sourceEntry.equals("CALLLOGS") || sourceEntry.equals("SMS") || sourceEntry.equals("MMS")) {
                        ret = false;
                    }
                } else {
                    if (sourceEntry.equals("CALLLOGS")) {
                        ret = false;
                    }
                }

            } else {
                // When neither package is installed, CALLREJECT depends on the table being
                // present, and CALLLOGS is dropped on the listed device. When either is installed,
                // SMS and MMS are dropped.
                if (!isInstalledApplication("com.sec.mms") && !isInstalledApplication("com.sec.android.mms.kor.provider")) {
                    if (sourceEntry.equals("CALLREJECT")) {
                        if (BNRUtil.isCallRejectionTablePresent(mContext))
                            ret = true;
                        else
                            ret = false;
                    } else if (sourceEntry.equals("CALLLOGS")) {
                        if (BackupConstants.DeviceList.IS_DEVICE_LT03_TMO) {
                            ret = false;
                        }
                    }
                } else {
                    if (sourceEntry.equals("SMS") || sourceEntry.equals("MMS")) {
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns null, not an empty map, when there are no valid sources, so callers must check for
     * null. A null deviceId yields an empty map.
     */
    public HashMap<String, BackupDetails> getAvailableBackupsByDeviceId(String deviceId, JSONArray list) {
        HashMap<String, BackupDetails> backupItems = new HashMap<>();
        if (getValidSourceList().size() == 0) {
            backupItems = null;
        } else {
            for (String key : getValidSourceList()) {
                List<BackupDetails> backupDetailsList = getAvailableBackups(key, list);
                if (backupDetailsList != null) {
                    for (BackupDetails backupDetail : backupDetailsList) {
                        if (deviceId != null && deviceId.equals(backupDetail.deviceID())) {
                            // Logged before the replacement so the old and new timestamps can be
                            // compared in the log.
                            LOG.i(TAG, "[getAvailableBackupsByDeviceId] " + key
                                    + " : old " + (backupItems.containsKey(key) ? backupItems.get(key).getTimestamp() : "NULL")
                                    + " , new " + backupDetail.getTimestamp());
                            if (!backupItems.containsKey(key)) {
                                backupItems.put(key, backupDetail);
                            } else if (Long.parseLong(backupItems.get(key).getTimestamp()) < Long.parseLong(backupDetail.getTimestamp())) {
                                backupItems.put(key, backupDetail);
                            }
                        }
                    }
                }
            }
        }
        return backupItems;
    }

    public int getSelectedDeviceIndex() {
        return mSelectedDeviceIndex;
    }

    public void setSelectedDeviceIndex(int index) {
        mSelectedDeviceIndex = index;
    }

    /**
     * Wipes every stored preference, including selections and first-backup flags, and the
     * last backup times held in memory, so a later commitLastBackupTime cannot write them back.
     */
    public void clear() {
        mBackupMeta.edit().clear().commit();
        lastBackupTimeMap.clear();
        LOG.f(TAG, "MetaManager cleared!!!");
        setActivityNone();
    }

    public JSONArray getBackupList() {
        return mBackupList;
    }

    public void setBackupList(JSONArray backupList) {
        mBackupList = backupList;
    }

    /**
     * Keeps one entry per device ID, the newest across all valid sources, and returns them newest
     * first. For example, device A with SMS at 100 and CONTACTS at 300 plus device B at 200 gives
     * [A(300), B(200)].
     */
    public List<BackupDetails> getAvailableBackupsForBackedUpDeviceList(JSONArray list) {
        HashMap<String, BackupDetails> backupDetailsMap = new HashMap<>();
        List<BackupDetails> uBackupDetails = new ArrayList<>();
        for (String key : getValidSourceList()) {
            List<BackupDetails> backupDetailsList = getAvailableBackups(key, list);
            if (backupDetailsList != null) {
                for (BackupDetails backupDetail : backupDetailsList) {
                    // A HashMap accepts a null key, so every detail without a device ID falls into
                    // a single null entry. The loop at the next step drops that entry.
                    if (backupDetailsMap.get(backupDetail.deviceID()) == null) {
                        backupDetailsMap.put(backupDetail.deviceID(), backupDetail);
                    } else {
                        BackupDetails temp_backupDetail = backupDetailsMap.get(backupDetail.deviceID());
                        if (Long.parseLong(temp_backupDetail.mTimestamp) < Long.parseLong(backupDetail.mTimestamp)) {
                            backupDetailsMap.put(backupDetail.deviceID(), backupDetail);
                        }
                    }
                }
            }
        }
        Set<Map.Entry<String, BackupDetails>> deviceIDSet = backupDetailsMap.entrySet();
        for (Map.Entry<String, BackupDetails> entry : deviceIDSet) {
            BackupDetails backupDetail = entry.getValue();
            if (backupDetail.deviceID() != null) {
                uBackupDetails.add(backupDetail);
            }
        }


        // Sorts in place by descending timestamp with pairwise swaps, O(n²). The list holds one
        // entry per device, so it stays small.
        for (int i = 0; i < uBackupDetails.size() - 1; i++) {
            for (int j = i + 1; j < uBackupDetails.size(); j++) {
                if (Long.parseLong(uBackupDetails.get(i).mTimestamp) < Long.parseLong(uBackupDetails.get(j).mTimestamp)) {
                    BackupDetails temp_backupDetail_i = uBackupDetails.get(i);
                    BackupDetails temp_backupDetail_j = uBackupDetails.get(j);
                    //Replacing data items (swapping)
                    uBackupDetails.remove(i);
                    uBackupDetails.add(i, temp_backupDetail_j);
                    uBackupDetails.remove(j);
                    uBackupDetails.add(j, temp_backupDetail_i);
                }
            }
        }

        return uBackupDetails;
    }

    /**
     * Collects one BackupDetails for each record whose "key" contains the source key anywhere in
     * it. A record key that merely contains the source key as a substring also matches.
     */
    public List<BackupDetails> getAvailableBackups(String key, JSONArray list) {
        List<BackupDetails> uBackupDetails = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = null;
            try {
                obj = list.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (obj != null && obj.optString("key").contains(key)) {
                String deviceID = null;
                // optLong returns 0 when "timestamp" is missing, so such records sort as oldest.
                Long mTimestamp = obj.optLong("timestamp");
                // The device ID is set only when the key splits on "_" into exactly four parts; it
                // is then the fourth part. For example, "a_b_c_d" gives "d", while any other shape
                // leaves the ID null.
                String[] keys = obj.optString("key").split("_");
                if (keys.length == 4) {
                    deviceID = keys[3];
                }
                if (obj.has("value")) {
                    BackupDetails bd = null;
                    try {
                        // Only JSONException is caught here. A "value" that parses to something
                        // other than an object raises ClassCastException out of this method.
                        JSONObject jsonObject = (JSONObject) new JSONTokener(obj.optString("value")).nextValue();
                        bd = new BackupDetails(jsonObject.getString("name"), jsonObject.getInt("operation"), deviceID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (bd != null) {
                        bd.setTimestamp(mTimestamp.toString());
                        // The timestamp is stored both as a decimal string and as a localized date
                        // for display. Because the string comes from Long.toString, the parseLong
                        // calls elsewhere always succeed on it.
                        bd.setTimestampInTimeFormat(getDateStringFromTimeSpan(Long.parseLong(mTimestamp.toString())));
                        uBackupDetails.add(bd);
                    }
                }
            }
        }
        return uBackupDetails;
    }

    public void setOperationFinished(String source, boolean finished) {
        mBackupMeta.edit().putBoolean(META.KEY.OPERATION_FINISHED + source, finished).commit();
    }

    public boolean getOperationFinished(String source) {
        return mBackupMeta.getBoolean(META.KEY.OPERATION_FINISHED + source, false);
    }

    public long getLastAutoBackupTime() {
        return mBackupMeta.getLong(META.KEY.LAST_AUTOBACKUP_TIME, 0);
    }

    public void setLastAutoBackupTime(long autoBackupTime) {
        mBackupMeta.edit().putLong(META.KEY.LAST_AUTOBACKUP_TIME, autoBackupTime).commit();
    }

    /**
     * enumeration for metamanager key static final variables
     */
    private static final class META {
        /**
         * These strings are stored preference keys; renaming one orphans values already saved
         * under it. Keys ending in "_" are prefixes joined to a source key.
         */
        private static final class KEY {
            private static final String SHOW_URGENT = "SHOW_URGENT";
            private static final String TRANSACTION_ID = "ID";
            private static final String SWITCH_STATE = "SWITCH_STATE";
            private static final String BATTERY_STATUS = "BatteryStatus";
            private static final String RESTORE_PROGRESS = "RestoreProgress";
            private static final String BACKUPPROGRESS = "BackupProgress";
            private static final String RESTORED = "RestoredAlready";
            private static final String RESTORETIMELABEL = "RestoreTimeLabel";
            private static final String AUTO_BACKUP = "AutoBackup";
            private static final String AUTO_BACKUP_SWITCH_CONTROL = "AutoBackupSwitchControl";
            private static final String FIRST_BACKUP = "FIRST_BACKUP_";
            private static final String LAST_BACKUP_TIME = "LastBackupTime_";
            private static final String LAST_AUTOBACKUP_TIME = "LastAutoBackupTime";
            private static final String LAST_RESTORE_TIME = "LastRestoreTime";
            private static final String LAST_STATUS_BACKUP = "LAST_STATUS_BACKUP";
            private static final String LAST_STATUS_RESTORE = "LAST_STATUS_RESTORE";
            private static final String WALLPAPER_FIRST_DEFAULT_CHANGE_CHECK = "WALLPAPER_FIRST_DEFAULT_CHANGE_CHECK";
            private static final String AUTO_RESTORE = "AUTO_RESTORE";
            private static final String AutoBackupOnFromSetupWizard = "AutoBackupOnFromSetupWizard";
            private static final String COMING_FROM_SETUPWIZARD = "COMING_FROM_SETUPWIZARD";
            private static final String AUTO_BACKUP_CHECKBOX = "AutoBackupCheckBox";
            private static final String DATA_3G_ASK = "data3gAsk";
            private static final String DATA_3G_ASK_RESTORE = "data3gAskRestore";
            private static final String VERIFICATION_OK = "verificationOk";
            private static final String SELECTED_DEVICE = "SELECTED_DEVICE";
            private static final String SELECTED_BACKUP = "SELECTED_BACKUP";
            private static final String SELECTED_RESTORE = "SELECTED_RESTORE";
            private static final String OPERATION_FINISHED = "OPERATION_FINISHED_";
        }

        /**
         * Preference file name; changing it loses all stored metadata.
         */
        private static final String NAME = "BackupMeta";
    }

}
