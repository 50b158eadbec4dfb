/*
 * Runs a restore-selection screen during device setup. It takes a list of backed-up devices and a
 * JSON array from the launching intent, picks a source device, and shows one checkbox per valid
 * backup source with that source's last backup time. Selection state lives in MetaManager rather
 * than in the checkboxes: setLastBackupTime, updatePref, the checkbox click listeners and
 * checkRestoreNowButton all read or write MetaManager's selected flags, and the Next button is
 * enabled only when that shared list is non-empty. onCreate first shows the first listed device,
 * then a background task switches to this device's own backup if one exists, or else opens the
 * device picker. Pressing Next only records the chosen device id and index in MetaManager and
 * finishes with RESULT_OK.
 */
package com.samsung.android.scloud.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.ControlRegionalData;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SetupWizardRestoreActivity extends PreferenceActivity {
    public ProgressDialog mDownloadRestoreProgressDialog;
    private static final String TAG = "SetupWizardRestoreActivity";
    /**
     * Application context set in onCreate, used for string lookups and BNRUtil calls so they do
     * not hold this activity.
     */
    private Context mContext = null;
    private MetaManager mMetaManager = null;
    private Preference mBackedupDeviceListPreference;
    private CheckBoxPreference mLog;
    private CheckBoxPreference mSms;
    private CheckBoxPreference mMms;
    private CheckBoxPreference mWallpaper;
    private CheckBoxPreference mviplist;
    private CheckBoxPreference mBlacklist;
    private CheckBoxPreference mSpam;
    private CheckBoxPreference mCallReject;
    /**
     * Index into mBackupDetailsList of the device whose backups are shown; -1 until onCreate sets
     * it to 0, and initView and the picker index the list with it directly.
     */
    private int mSelectedDeviceIndex = -1;
    /**
     * The device picker dialog, kept so showSelectDeviceDialog can refuse to open a second picker
     * while this one is showing.
     */
    private AlertDialog mAd = null;
    /**
     * Created on the first picker opening and then reused, so the highlighted row (getCurPosition)
     * survives between openings; it only becomes mSelectedDeviceIndex when OK is pressed.
     */
    private BackupDetailListAdapter mAdapter;
    private List<BackupDetails> mBackupDetailsList;
    /**
     * Backups of the target device keyed by source name such as "SMS"; a null or empty map makes
     * the screen post REMOTE_BACKUP_DETAIL_NODEVICE and leaves initView doing nothing.
     */
    private HashMap <String, BackupDetails> mBackupDetailsMap = null;
    private String mTargetDeviceId = null;
    /**
     * Replaced in onCreate by the intent's "JSONArray" extra and passed to every MetaManager
     * backup lookup; it stays the empty array if that extra fails to parse.
     */
    private JSONArray list = new JSONArray();
    private final int REMOTE_BACKUP_DETAIL_NODEVICE = 1;
    /**
     * False between onPause and onResume; showDialogOnActivity checks it so dialogs are not shown
     * while the activity is paused.
     */
    private boolean isActivityOn = true;
    /**
     * Raw system UI visibility bits, ORed together in setIndicatorTransparency and passed to
     * setSystemUiVisibility.
     */
    private static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 0x00000400;
    private static final int SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND = 0x00001000;
    /**
     * Recomputed from MetaManager's selected list on each checkRestoreNowButton call.
     */
    boolean bSelected = false;

    /**
     * Source key to its checkbox, filled in initPref only for keys in mValidSourceList that match
     * one of the eight known names, so get() returns null for any other key.
     */
    private HashMap <String, CheckBoxPreference> mSourceKeyPreference = new HashMap <String, CheckBoxPreference>();
    /**
     * Replaced in onCreate by MetaManager's list; its order decides the order of the checkboxes on
     * screen and of every per-source loop.
     */
    private List<String> mValidSourceList = new ArrayList<String>();

    /**
     * Written by ChecksameDeviceBackupExists on a worker thread and read back in its onPostExecute
     * on the main thread.
     */
    boolean sameDeviceBackupExistsFlag = false;

    /**
     * Looks for a backup made by this same device and, if one exists, switches the screen to it.
     * The answer travels in sameDeviceBackupExistsFlag and sameDeviceIndex, which becomes
     * mSelectedDeviceIndex on the main thread; the Boolean result is always true and is ignored.
     */
    private class ChecksameDeviceBackupExists extends AsyncTask<Void, Void, Boolean> {
        /**
         * Position of the first list entry whose device id equals this device's; only meaningful
         * when sameDeviceBackupExistsFlag is true.
         */
        private int sameDeviceIndex;

        @Override
        protected Boolean doInBackground(Void... object) {
            LOG.d(TAG, "[processRestoreReady]");
            // Cleared first so a stale true from an earlier run cannot skip the picker.
            sameDeviceBackupExistsFlag = false;

            // A null client id matches nothing, so the picker is shown; the break keeps the first
            // matching entry if several share the id.
            String currentDeviceId = BNRUtil.getClientDeviceId(mContext);
            for (int i = 0; i < mBackupDetailsList.size(); i++) {
                BackupDetails bd = mBackupDetailsList.get(i);
                if (currentDeviceId != null && currentDeviceId.equals(bd.deviceID())) {
                    sameDeviceIndex = i;
                    sameDeviceBackupExistsFlag = true;
                    break;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Example: with three listed devices where entry 2 is this device, the screen switches
            // from entry 0 to entry 2; with no match, the picker opens over the screen already
            // showing entry 0.
            if (!sameDeviceBackupExistsFlag) {
                showSelectDeviceDialog();
            } else {
                mSelectedDeviceIndex = sameDeviceIndex;
                // Same steps as onCreate for the chosen entry; an empty backup map queues the
                // toast-and-cancel message, and initView then leaves the checkboxes untouched.
                mTargetDeviceId = mBackupDetailsList.get(mSelectedDeviceIndex).deviceID();
                mBackupDetailsMap = mMetaManager.getAvailableBackupsByDeviceId(mTargetDeviceId, list);
                if (mBackupDetailsMap == null || mBackupDetailsMap.size() == 0) {
                    mHandler.sendEmptyMessage(REMOTE_BACKUP_DETAIL_NODEVICE);
                }
                initView();
            }
        }
    }


    /**
     * Runs on the main thread; because callers post a message instead of finishing directly,
     * onCreate still finishes its own steps (initView, starting the task) before the toast and
     * RESULT_CANCELED finish take effect.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REMOTE_BACKUP_DETAIL_NODEVICE:
                Toast.makeText(SetupWizardRestoreActivity.this, getString(R.string.backup_not_found_before), Toast.LENGTH_SHORT).show();
                finishThisActivity(RESULT_CANCELED);
                break;
            default:
                break;
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must precede any content view, and setActivityTheme calls setTheme,
        // so both come before super.onCreate and initPref.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setActivityTheme();
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mMetaManager = MetaManager.getInstance(mContext);
        // Loaded before initPref, which builds and orders the checkboxes from this list.
        this.mValidSourceList = mMetaManager.getValidSourceList();

        LOG.f(TAG, "[onCreate] Acti:"+mMetaManager.getActivityStatus());
        initPref();
        // The device list and the JSON array both come from the launching intent; the JSON array
        // is passed to every later MetaManager lookup.
        this.mBackupDetailsList = getIntent().getParcelableArrayListExtra("backupDetailList");
        String jsonArray = getIntent().getStringExtra("JSONArray");
        try {
            this.list = new JSONArray(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Tapping the device row reopens the picker at any time.
        mBackedupDeviceListPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSelectDeviceDialog();
                return true;
            }
        });

        LOG.d(TAG, "[onCreate] Acti:"+mMetaManager.getActivityStatus());
        // A null or empty device list ends the screen with a toast and RESULT_CANCELED; otherwise
        // the first entry is shown at once and the background task may switch to this device's own
        // entry.
        if (this.mBackupDetailsList != null && !this.mBackupDetailsList.isEmpty()) {
            this.mSelectedDeviceIndex = 0;
            this.mTargetDeviceId = this.mBackupDetailsList.get(mSelectedDeviceIndex).deviceID();
            LOG.d(TAG, "[processRestoreReady] mTargetDeviceId : " + mTargetDeviceId);
            this.mBackupDetailsMap = mMetaManager.getAvailableBackupsByDeviceId(mTargetDeviceId, list);
            LOG.d(TAG, "[processRestoreReady] mBackupDetailsMap : " + (mBackupDetailsMap != null ? mBackupDetailsMap.size() : ""));
            if (mBackupDetailsMap == null || mBackupDetailsMap.size() == 0) {
                mHandler.sendEmptyMessage(REMOTE_BACKUP_DETAIL_NODEVICE);
            }
            // initView runs before the task starts, so the screen is filled while the same-device
            // search is still running.
            initView();
            new ChecksameDeviceBackupExists().execute();
        } else {
            LOG.d(TAG, "onCreate: No Restore List Found in the DB");
            Toast.makeText(this, getString(R.string.setup_wizard_no_restore_item), Toast.LENGTH_SHORT).show();
            finishThisActivity(RESULT_CANCELED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.d(TAG, "[onResume] Acti:"+mMetaManager.getActivityStatus() + ", mDownloadRestoreProgressDialog : " + (mDownloadRestoreProgressDialog != null ? mDownloadRestoreProgressDialog.isShowing() : "NULL"));
        this.isActivityOn = true;

        // When MetaManager reports a restore in progress, state is rebuilt from MetaManager: the
        // stored device id, a fresh device list, and the index of the last entry matching that id;
        // if nothing matches, the previous index stays.
        if (mMetaManager.isActivityRestore()) {

            mTargetDeviceId = mMetaManager.getSelectedDeviceId();
            this.mBackupDetailsList = mMetaManager.getAvailableBackupsForBackedUpDeviceList(list);
            int i=0;
            for (BackupDetails bd : mBackupDetailsList) {
                if (mTargetDeviceId != null && mTargetDeviceId.equals(bd.deviceID())) {
                    mSelectedDeviceIndex = i;
                }
                i++;
            }

            mBackupDetailsMap = mMetaManager.getAvailableBackupsByDeviceId(mTargetDeviceId, list);
            // Only a VIEW intent carrying a "Dialog_Type" extra reopens a managed dialog by that
            // id; -1 means no dialog was requested.
            if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.VIEW")) {
                int dialog = getIntent().getIntExtra("Dialog_Type", -1);
                if (dialog != -1) {
                    showDialog(dialog);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Finishes without setResult, so the caller gets the Activity default of RESULT_CANCELED.
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialogs requested while paused are dropped, not queued for onResume.
     */
    private void showDialogOnActivity(Dialog dialog) {
        if ( dialog != null && isActivityOn) {
            LOG.d(TAG, "[showDialogOnActivity] Acti:"+mMetaManager.getActivityStatus() + ", dialog : " + dialog.toString());
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LOG.d(TAG, "[onPause]  Acti:"+mMetaManager.getActivityStatus() + ", mDownloadRestoreProgressDialog : " + (mDownloadRestoreProgressDialog != null ? mDownloadRestoreProgressDialog.isShowing() : "NULL"));
        this.isActivityOn = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setResult must come before finish for the caller to receive this code.
     */
    private void finishThisActivity(int endStatus) {
        setResult(endStatus);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On phones only, the new orientation is logged; nothing is re-laid out here.
        if (! BNRUtil.getIsTablet(getResources().getConfiguration())) {
            switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                LOG.d(TAG, "onConfigurationChanged : ORIENTATION_PORTRAIT");
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                LOG.d(TAG, "onConfigurationChanged : ORIENTATION_LANDSCAPE");
                break;
            default:
                break;
            }
        }
    }

    /**
     * Does nothing when the target device has no backups, so the previous checkboxes and title
     * stay as they were. Otherwise the order matters: setLastBackupTime writes each source's
     * selected flag to MetaManager, updatePref and checkRestoreNowButton then read those flags. A
     * non-numeric timestamp makes Long.parseLong throw NumberFormatException.
     */
    private void initView() {
        LOG.i(TAG, "[initView] : " + mBackupDetailsMap + " Count : " + (mBackupDetailsMap != null ? mBackupDetailsMap.size() : ""));
        if (mBackupDetailsMap != null && mBackupDetailsMap.size() > 0) {
            setLastBackupTime();
            updatePref();
            mBackedupDeviceListPreference.setTitle(mBackupDetailsList.get(mSelectedDeviceIndex).deviceName());
            mBackedupDeviceListPreference.setSummary(mMetaManager.getDateStringFromTimeSpan(Long.parseLong(mBackupDetailsList.get(mSelectedDeviceIndex).getTimestamp())));
            checkRestoreNowButton();
        }
    }

    /**
     * For each valid source, the checkbox is checked and enabled only if the device has a backup
     * for it; VIPLIST and BLACKLIST also need an email login. Example: if SMS and VIPLIST are
     * backed up but no email account is logged in, SMS shows its date and is checked and enabled,
     * while VIPLIST shows its date but is unchecked and disabled. Each outcome is also written to
     * MetaManager.
     */
    private void setLastBackupTime() {
        for (String key : this.mValidSourceList) {

            BackupDetails bd = mBackupDetailsMap.get(key);

            // Default summary when the device has no backup for this source; it is replaced by the
            // dated text below when a backup exists.
            String lastTime = this.getString(R.string.last_backup_string) + " " + this.getString(R.string.never);
            boolean isChecked = false;

            if (bd == null) {
                mMetaManager.setSelected(key, false, false);
            } else {
                lastTime = mContext.getString(R.string.last_backup) + " " + mMetaManager.getDateStringFromTimeSpan(Long.parseLong(bd.getTimestamp()));
                isChecked = true; //if backup is available then only check it
                mMetaManager.setSelected(key, true, false);
                //If restoring VIP or BL items, check also if email is logged in or else dont check
                if (key.equals("VIPLIST") || key.equals("BLACKLIST")) {
                    if (!BNRUtil.isEmailLoggedIn(mContext)) {
                        isChecked = false;
                        mMetaManager.setSelected(key, false, false);
                    }
                }
            }
            // Assumes initPref mapped every valid key; a valid key outside the eight known names
            // would make get() return null here.
            mSourceKeyPreference.get(key).setSummary(lastTime);
            mSourceKeyPreference.get(key).setChecked(isChecked);
            mSourceKeyPreference.get(key).setEnabled(isChecked);
        }
    }


    @SuppressWarnings("deprecation")
    private void initPref() {
        // The XML inflates all eight checkboxes before the layout is chosen; the layout comes from
        // the view type first, then from device flags, with a default layout last.
        addPreferencesFromResource(R.xml.manualrestoreactivity_settings);
        if (BNRUtil.isViewType_H()) {
            setContentView(R.layout.setup_wizard_activity_h);
        } else {
            if (BackupConstants.DeviceList.IS_DEVICE_LT03) {
                setContentView(R.layout.setup_wizard_activity_n1);
            } else if (BackupConstants.DeviceList.IS_DEVICE_VIENNA ||
                    BackupConstants.DeviceList.IS_DEVICE_PICASSO ||
                    BackupConstants.DeviceList.IS_DEVICE_MONDRIAN ||
                    BackupConstants.DeviceList.IS_DEVICE_V2 ||
                    BackupConstants.DeviceList.IS_DEVICE_MILLET_OR_DEGAS ||
                    BackupConstants.DeviceList.IS_DEVICE_MATISSE ||
                    BackupConstants.DeviceList.IS_DEVICE_KONA) {
                setContentView(R.layout.setup_wizard_activity_v);
            } else if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL || BackupConstants.DeviceList.IS_DEVICE_KLIMT) {
                setContentView(R.layout.setup_wizard_activity_dark);
            } else if (BNRUtil.isViewType_K()) {
                setContentView(R.layout.setup_wizard_activity_k);
            } else if (BNRUtil.isViewType_KK()) {
                setContentView(R.layout.setup_wizard_activity_kk);
            } else {
                setContentView(R.layout.setup_wizard_activity);
            }
        }
        mBackedupDeviceListPreference = findPreference("backedup_device_list_preference");
        mLog = (CheckBoxPreference) findPreference("logcheckBox");
        mSms = (CheckBoxPreference) findPreference("smscheckBox");
        mMms = (CheckBoxPreference) findPreference("mmscheckBox");
        mWallpaper = (CheckBoxPreference) findPreference("wallpapercheckBox");
        mviplist = (CheckBoxPreference) findPreference("viplistcheckBox");
        mBlacklist = (CheckBoxPreference) findPreference("blacklistcheckBox");
        mSpam = (CheckBoxPreference) findPreference("spamcheckBox");
        mCallReject = (CheckBoxPreference) findPreference("callrejectcheckBox");

        // Only keys in the valid list get a checkbox mapping; unknown keys are skipped without
        // error.
        for (String key : mValidSourceList) {
            if (key.equals("CALLLOGS")) {
                mSourceKeyPreference.put(key,mLog);
            } else if (key.equals("SMS")) {
                mSourceKeyPreference.put(key,mSms);
            } else if (key.equals("MMS")) {
                mSourceKeyPreference.put(key,mMms);
            } else if (key.equals("HOMESCREEN")) {
                mSourceKeyPreference.put(key,mWallpaper);
            } else if (key.equals("VIPLIST")) {
                mSourceKeyPreference.put(key,mviplist);
            } else if (key.equals("BLACKLIST")) {
                mSourceKeyPreference.put(key,mBlacklist);
            } else if (key.equals("SPAM")) {
                mSourceKeyPreference.put(key,mSpam);
            } else if (key.equals("CALLREJECT")) {
                mSourceKeyPreference.put(key,mCallReject);
            }
        }

        // SMS and MMS titles are built at runtime as the messages label followed by the type in
        // parentheses.
        mSms.setTitle(mContext.getResources().getString(R.string.messages) + " ("  + mContext.getResources().getString(R.string.SMS) + ")");
        mMms.setTitle(mContext.getResources().getString(R.string.messages) + " ("  + mContext.getResources().getString(R.string.MMS)+ ")");

        // When this listener runs, the CheckBoxPreference has already toggled, so isChecked() is
        // the new state; it is copied into MetaManager and the Next button is re-evaluated.
        for (final String key : mValidSourceList) {
            mSourceKeyPreference.get(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mMetaManager.setSelected(key, mSourceKeyPreference.get(key).isChecked(), false);
                    checkRestoreNowButton();
                    return true;
                }
            });
        }

        // All eight checkboxes are removed and only the valid ones are re-added, so the screen
        // shows exactly the valid sources, in list order.
        PreferenceScreen screen = (PreferenceScreen) findPreference("screen");

        screen.removePreference(this.mLog);
        screen.removePreference(this.mSms);
        screen.removePreference(this.mMms);
        screen.removePreference(this.mWallpaper);
        screen.removePreference(this.mviplist);
        screen.removePreference(this.mBlacklist);
        screen.removePreference(this.mSpam);
        screen.removePreference(this.mCallReject);

        for (String key : mValidSourceList) {

            final CheckBoxPreference sourcePreference = mSourceKeyPreference.get(key);

            screen.addPreference(sourcePreference);
            // Initial state comes from stored flags before any device is loaded; initView later
            // overwrites it from the chosen device's backups.
            sourcePreference.setChecked(mMetaManager.getSelected(key, false));
        }
    }

    /**
     * Copies MetaManager's flags into the checkboxes; for VIPLIST and BLACKLIST without an email
     * login, the box is forced unchecked while the stored flag is left as it is.
     */
    private void updatePref() {
        for (String key : mValidSourceList) {
            final CheckBoxPreference sourcePreference = mSourceKeyPreference.get(key);
            sourcePreference.setChecked(mMetaManager.getSelected(key, false));
            if (key.equals("VIPLIST") || key.equals("BLACKLIST")) {
                boolean bEmailLoggedIn = BNRUtil.isEmailLoggedIn(mContext);
                if (bEmailLoggedIn) {/*Do nothing*/} else sourcePreference.setChecked(false);
            }
        }
    }

    /**
     * Opens nothing while the picker is already showing. Row taps only move the adapter's
     * highlight and the items' checked marks; OK commits a changed highlight as the new device,
     * and Cancel moves the highlight back. Example: committed 0, tap row 2, then OK sets
     * mSelectedDeviceIndex to 2, stores it in MetaManager and reloads the screen; Cancel instead
     * unchecks row 2 and rechecks row 0.
     */
    synchronized public void showSelectDeviceDialog() {
        if (mAd == null || !mAd.isShowing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.samsung_manualrestore_selectdevice);
            alert.setInverseBackgroundForced(true);
            if (this.mBackupDetailsList != null && !this.mBackupDetailsList.isEmpty()) {
                if (mAdapter == null) {
                    mAdapter = new BackupDetailListAdapter(mBackupDetailsList, this);
                }

                // A position of -1 means the adapter has no highlight yet, so on first opening the
                // committed device is marked.
                if (mAdapter.getCurPosition() == -1) {
                    mBackupDetailsList.get(mSelectedDeviceIndex).setItemChecked(true);
                    mAdapter.setfoucsPosition(mSelectedDeviceIndex);
                }
                // The click listener is null because row taps are handled by the list view
                // listener set after create.
                alert.setAdapter(mAdapter, null);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Reloading is skipped when the highlighted row is already the committed
                        // device.
                        if (mSelectedDeviceIndex != mAdapter.getCurPosition()) {
                            mSelectedDeviceIndex = mAdapter.getCurPosition();
                            mMetaManager.setSelectedDeviceIndex(mSelectedDeviceIndex);
                            mTargetDeviceId = mBackupDetailsList.get(mSelectedDeviceIndex).deviceID();
                            mBackupDetailsMap = mMetaManager.getAvailableBackupsByDeviceId(mTargetDeviceId, list);
                            LOG.d(TAG, "[processRestoreReady] mBackupDetailsMap : " + (mBackupDetailsMap != null ? mBackupDetailsMap.size() : ""));
                            initView();
                        }
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mBackupDetailsList.get(mAdapter.getCurPosition()).setItemChecked(false);
                        mBackupDetailsList.get(mSelectedDeviceIndex).setItemChecked(true);
                        mAdapter.setfoucsPosition(mSelectedDeviceIndex);
                        dialog.cancel();
                    }
                });

                mAd = alert.create();
                // The listener can only be attached after create, once the dialog's list view
                // exists.
                mAd.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Expects each row view's tag to be its RadioButton and that button's tag
                        // to be the row's BackupDetails.
                        RadioButton rdbtn = (RadioButton) view.getTag();
                        BackupDetails device = (BackupDetails) rdbtn.getTag();

                        // The previously highlighted item is unchecked before the new one is
                        // checked, so at most one row shows as chosen.
                        mBackupDetailsList.get(mAdapter.getCurPosition()).setItemChecked(false);
                        device.setItemChecked(true);
                        rdbtn.setChecked(true);
                        mAdapter.setfoucsPosition(position);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                showDialogOnActivity(mAd);
            } else {
                // With no device list there is nothing to pick, so only a toast is shown.
                Toast.makeText(this, getString(R.string.backup_not_found_before), Toast.LENGTH_SHORT).show();
            }
        }
    }

    synchronized public void onSetupWizardRestoreClicked(View v) {
        if (this.mBackupDetailsList == null || this.mBackupDetailsList.isEmpty()) {
            Toast.makeText(this, "No Restore Item", Toast.LENGTH_SHORT).show();
            finishThisActivity(RESULT_OK);
        }
        // Passing true makes the network check show its own toast on failure; without a connection
        // the screen stays open.
        if (networkisAvailable(true)) {
            LOG.f(TAG, "Restore to be haapened in background");

            // The chosen device is recorded in MetaManager before finishing, since the result code
            // alone carries no device.
            mMetaManager.setSelectedDeviceId(mTargetDeviceId);
            mMetaManager.setSelectedDeviceIndex(mSelectedDeviceIndex);
            finishThisActivity(RESULT_OK);
        } else {
            Toast.makeText(this, getString(R.string.toast_text_data_connectivity_unavaliable), Toast.LENGTH_SHORT).show();
        }
    }

    // Network status check; when bToast is set, a toast is shown if no connection is available
    private boolean networkisAvailable(boolean bToast) {
        boolean bNetConn = false;
        // With the Wi-Fi-only setting, only a connected Wi-Fi network counts and mobile data is
        // ignored; otherwise any connected active network is enough.
        boolean bWifiOnly = mMetaManager.isWiFiOnly();

        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (bWifiOnly) {
            NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (uWifi != null && uWifi.isConnected()) {
                bNetConn = true;
            } else {
                // The Wi-Fi message resource is chosen per region through ControlRegionalData.
                if (bToast) Toast.makeText(this, getString(ControlRegionalData.getStringIdByRegion(mContext, R.string.samsung_backup_require_wificonnection)), Toast.LENGTH_SHORT).show();
            }
        } else {
            NetworkInfo mNetInfo = connManager.getActiveNetworkInfo();
            if (mNetInfo != null && mNetInfo.isConnected()) {
                bNetConn = true;
            } else {
                if (bToast) Toast.makeText(this, getString(R.string.toast_text_data_connectivity_unavaliable), Toast.LENGTH_SHORT).show();
            }
        }

        return bNetConn;
    }

    /**
     * Called before super.onCreate, so the theme applies to every view created afterwards. Tablets
     * get a dark or light theme by device flag, and the listed devices also get a transparent
     * indicator; on phones only the H, K and KK view types get it.
     */
    private void setActivityTheme() {
        if (BNRUtil.getIsTablet(getResources().getConfiguration())) {
            if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL || BackupConstants.DeviceList.IS_DEVICE_KLIMT) {
                setTheme(android.R.style.Theme_DeviceDefault);
            } else {
                setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
            if (BackupConstants.DeviceList.IS_DEVICE_LT03
                    || BackupConstants.DeviceList.IS_DEVICE_GOYA
                    || BackupConstants.DeviceList.IS_DEVICE_VIENNA
                    || BackupConstants.DeviceList.IS_DEVICE_PICASSO
                    || BackupConstants.DeviceList.IS_DEVICE_MONDRIAN
                    || BackupConstants.DeviceList.IS_DEVICE_CHAGALL
                    || BackupConstants.DeviceList.IS_DEVICE_KLIMT
                    || BackupConstants.DeviceList.IS_DEVICE_V2
                    || BackupConstants.DeviceList.IS_DEVICE_MILLET_OR_DEGAS
                    || BackupConstants.DeviceList.IS_DEVICE_MATISSE
                    || BackupConstants.DeviceList.IS_DEVICE_KONA) {
                setIndicatorTransparency();
            }
        } else {
            if (BNRUtil.isViewType_H() || BNRUtil.isViewType_K() || BNRUtil.isViewType_KK()) {
                setIndicatorTransparency();
            }
        }
    }

    /**
     * The Next area is enabled only when MetaManager holds at least one selected source; otherwise
     * its text drops to 0.4 alpha and a dimmed arrow is shown. Called after every change to the
     * selected flags, from initView and each checkbox click.
     */
    synchronized private void checkRestoreNowButton() {
        bSelected = false;
        ArrayList<String> mSelectedSourceList = mMetaManager.getSelectedList(false);
        if (mSelectedSourceList != null && mSelectedSourceList.size() > 0) {
            bSelected = true;
        }
        if (!bSelected) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.next_btn_area);
            layout.setEnabled(bSelected);
            TextView nextTextView = (TextView) findViewById(R.id.next_btn_text);
            nextTextView.setAlpha(0.4f);
            ImageView nextImageView = (ImageView) findViewById(R.id.next_btn_arrow);
            // The arrow drawable is chosen by view type first, then by device flags, with a
            // default last.
            if (BNRUtil.isViewType_H() || BNRUtil.isViewType_K() || BNRUtil.isViewType_KK()) {
                nextImageView.setImageResource(R.drawable.setupwizard_next_dim_h);
            } else {
                if (BackupConstants.DeviceList.IS_DEVICE_LT03) {
                    nextImageView.setImageResource(R.drawable.setupwizard_next_dim_n1);
                } else if (BackupConstants.DeviceList.IS_DEVICE_VIENNA ||
                        BackupConstants.DeviceList.IS_DEVICE_PICASSO ||
                        BackupConstants.DeviceList.IS_DEVICE_MONDRIAN ||
                        BackupConstants.DeviceList.IS_DEVICE_V2 ||
                        BackupConstants.DeviceList.IS_DEVICE_MILLET_OR_DEGAS ||
                        BackupConstants.DeviceList.IS_DEVICE_MATISSE ||
                        BackupConstants.DeviceList.IS_DEVICE_KONA) {
                    nextImageView.setImageResource(R.drawable.setupwizard_next_dim_v);
                } else if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL || BackupConstants.DeviceList.IS_DEVICE_KLIMT) {
                    nextImageView.setImageResource(R.drawable.setupwizard_next_dim_dark);
                } else {
                    nextImageView.setImageResource(R.drawable.setupwizard_next_dim);
                }
            }
        } else {
            LinearLayout layout = (LinearLayout) findViewById(R.id.next_btn_area);
            layout.setEnabled(bSelected);
            TextView nextTextView = (TextView) findViewById(R.id.next_btn_text);
            nextTextView.setAlpha(1.0f);
            ImageView nextImageView = (ImageView) findViewById(R.id.next_btn_arrow);
            if (BNRUtil.isViewType_H() || BNRUtil.isViewType_K() || BNRUtil.isViewType_KK()) {
                nextImageView.setImageResource(R.drawable.setupwizard_next_arrow_h);
            } else {
                if (BackupConstants.DeviceList.IS_DEVICE_LT03) {
                    nextImageView.setImageResource(R.drawable.setupwizard_next_arrow);
                } else if (BackupConstants.DeviceList.IS_DEVICE_VIENNA ||
                        BackupConstants.DeviceList.IS_DEVICE_PICASSO ||
                        BackupConstants.DeviceList.IS_DEVICE_MONDRIAN ||
                        BackupConstants.DeviceList.IS_DEVICE_V2 ||
                        BackupConstants.DeviceList.IS_DEVICE_MILLET_OR_DEGAS ||
                        BackupConstants.DeviceList.IS_DEVICE_MATISSE ||
                        BackupConstants.DeviceList.IS_DEVICE_KONA) {
                    nextImageView.setImageResource(R.drawable.setupwizard_next_arrow_v);
                } else if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL || BackupConstants.DeviceList.IS_DEVICE_KLIMT) {
                    nextImageView.setImageResource(R.drawable.setupwizard_next_arrow_dark);
                } else {
                    nextImageView.setImageResource(R.drawable.setupwizard_next_arrow);
                }
            }
        }
    }

    /**
     * Finishes with the default result and records no device.
     */
    synchronized public void onBackClicked(View v) {
        finish();
    }

    /**
     * Skipping returns RESULT_OK without storing any device choice in MetaManager.
     */
    synchronized public void onSkipClicked(View v) {
        finishThisActivity(RESULT_OK);
    }

    private void setIndicatorTransparency ()
    {
        // The two system UI bits are applied to the decor view, then three layout flags are ORed
        // into the window's attributes.
        int visibility = SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
        WindowManager.LayoutParams wmLp = getWindow().getAttributes();
        wmLp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }
}
