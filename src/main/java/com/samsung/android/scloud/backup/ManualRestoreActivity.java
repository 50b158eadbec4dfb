/*
 * Runs a settings screen that restores backed-up data from a chosen device and shows the restore's
 * progress. The data is grouped into sources such as call logs, SMS and home screen, and the user
 * picks which ones to restore. On first resume the screen asks the background service for the list
 * of available backups, arms a three-minute timeout and picks a device: this device if it has a
 * backup, otherwise the user's choice. It then fills one checkbox per source. The Restore menu
 * item sends restore, pause, resume or cancel requests to BNRTaskService, and onEventReceived
 * updates per-source summaries until no source is IN_PROGRESS. Activity status, selections and
 * per-source UI status are kept in MetaManager so a recreated screen can pick up a running
 * restore, while the static cancelstatus and first flags decide how the menu item looks.
 */
package com.samsung.android.scloud.backup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.core.BNRPreferenceActivity;
import com.samsung.android.scloud.backup.core.BNRTaskService;
import com.samsung.android.scloud.backup.core.IBNRContext;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.ControlRegionalData;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Backup & Restore module Manual Restore Class.
 */
@SuppressWarnings("deprecation")
public class ManualRestoreActivity extends BNRPreferenceActivity implements IBNRContext {

    private static final String TAG = "ManualRestoreActivity";
    private Context mContext = null;
    private MetaManager mMetaManager = null;
    /**
     * Checkbox rows, one per source. They are looked up by key from the preference XML in onCreate
     * and updatePreferenceList, and mapped to source names in mSourceKeyPreference.
     */
    private CheckBoxPreference mCallReject;
    private CheckBoxPreference mMms;
    private CheckBoxPreference mSms;
    private CheckBoxPreference mLog;
    private CheckBoxPreference mWallpaper;
    private CheckBoxPreference mviplist;
    private CheckBoxPreference mBlacklist;
    private CheckBoxPreference mSpam;
    /**
     * The row that shows the selected device's name and backup date; clicking it opens the device
     * picker, and it is disabled while a restore is running.
     */
    private Preference mBackedupDeviceListPreference;
    /**
     * Spinner shown while the backup list is fetched. processRestoreReady and backupDetailFailed
     * act only while it is showing, and its dismiss listener clears the pending timeout.
     */
    public ProgressDialog mBackupDetailProgressDialog;
    /**
     * The Restore/Stop menu item. It is null until onCreateOptionsMenu runs, and buttonStatus
     * dereferences it without a check.
     */
    public MenuItem buttonrestore;
    /**
     * Static, so its value is shared across instances and survives recreation. When true, the menu
     * item reads "stop restore" and tapping it pauses instead of starting a restore.
     */
    static boolean cancelstatus = false;
    /**
     * Used together with cancelstatus: when both are true the stop item is disabled. It is set
     * once a cancel has been requested, so the user cannot ask to stop twice.
     */
    static boolean first = false;
    private static final int MENU_RESTORE_ID = 2;

    /**
     * One entry per device that has a backup, built from the JSON list; mSelectedDeviceIndex
     * points into it.
     */
    private List<BackupDetails> mBackupDetailsList;
    private BackupDetailListAdapter mAdapter;

    /**
     * Must be a valid index into mBackupDetailsList whenever mBackupDetailsMap is non-empty, since
     * initView reads that entry without a range check.
     */
    private int mSelectedDeviceIndex = -1; // The backup list device index
    private AlertDialog mAd = null; // Backed up devices list dialog.
    private HashMap<String, BackupDetails> mBackupDetailsMap = null; // The backed up details
    /**
     * Device id sent as SOURCE_DEVICE with the restore request and persisted through
     * MetaManager.setSelectedDeviceId.
     */
    private String mTargetDeviceId = null;

    /**
     * what-codes for mHandler: the backup-list timeout, and the "no backup found" close.
     */
    private final int REMOTE_BACKUP_DETAIL_TIMEOUT = 1;
    private final int REMOTE_BACKUP_DETAIL_NODEVICE = 2; // the finishactivity show toast
    /**
     * 180000 ms is 180 s, which is three minutes, measured from the backup-list OPERATION_START
     * event.
     */
    private final long MESSAGE_DELAYED_TIME = 180000; // 3mins
    private Handler mHandler;
    private boolean bRestoreFailed = false;
    boolean bSelected = false;
    /**
     * True from onCreate until onStop. Only a fresh instance shows the introductory restore dialog
     * in onResume; a restarted one offers a retry instead.
     */
    boolean newActivity = false;
    /**
     * Source name to its checkbox. Only names in mValidSourceList get an entry, and later loops
     * call get() on it without a null check.
     */
    private HashMap<String, CheckBoxPreference> mSourceKeyPreference = new HashMap<String, CheckBoxPreference>();
    /**
     * Source names that this screen shows, in display order. Each must be one of the eight names
     * mapped in onCreate.
     */
    private List<String> mValidSourceList = new ArrayList<String>();
    /**
     * Raw backup list from the last successful GET_DETAILS result; it is also stored in
     * MetaManager so a recreated screen can rebuild its device list and map.
     */
    private JSONArray list = new JSONArray();

    Dialog dialog = null;
    /**
     * When true, setLastBackupTime marks every source that has a backup as selected. It is set
     * when a device is first loaded or changed, and cleared by initView.
     */
    private Boolean mSelectedDeviceChange = false;
    /**
     * Set when the backup-list request ends in an error, so a restarted screen shows the retry
     * dialog instead of requesting again silently.
     */
    private boolean mIsBackupDetailFailed = false;
    /**
     * The dialog most recently built by showDialogById. onPause dismisses it, and onResume reshows
     * an intent-requested dialog only once it exists and is not showing.
     */
    public Dialog mDialog = null;

    /**
     * Recomputed by setSourceList: true when no source checkbox is checked, which keeps the
     * Restore item disabled.
     */
    boolean noneSelected = true;
    /**
     * Written by the background scan in ChecksameDeviceBackupExists and read in its onPostExecute.
     */
    boolean sameDeviceBackupExistsFlag = false;
    public Dialog alertdialog = null;
    CheckBox checkBox = null;
    public AlertDialog alertDialog = null;

    /**
     * Account validation result: -1 pending, 0 valid, 1 not valid. It is written on the main
     * thread by onActivityResult or the broadcast receiver and polled by the background loop;
     * volatile makes those writes visible to the polling thread.
     */
    private volatile int mValidationStatus = -1;

    /**
     * Intent the receiver prepares when the account needs extra steps; it is launched instead of
     * the failure toast when validation fails.
     */
    private Intent mIntentToStartActivity = null;
    private Activity mActivity = null;
    private BroadcastReceiver mSamsungAccountReceiver = null;
    /**
     * Chooses which validation path is used: an activity for result, or a broadcast with a
     * receiver. The receiver is unregistered only on the broadcast path.
     */
    private boolean isSupportAidlOnly = false;

    private final static String ACTION_SAMSUNG_ACCOUNT_VALIDATION = "com.msc.action.VALIDATION_CHECK_RESPONSE";

    private final static int SA_REQUEST_ID_VALIDATION = 1;

    /**
     * Static spinner for account validation, created in onPreExecute and dismissed and cleared in
     * onPostExecute.
     */
    private static ProgressDialog mProgressDialog = null;

    /**
     * An ACTION_VIEW intent with a Dialog_Type extra shows that dialog. Any other non-null action
     * re-reads MetaManager state and redraws the rows, and a null action does nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
                int dialog = intent.getIntExtra("Dialog_Type", -1);
                if (dialog != -1) {
                    // Removing the extra keeps this intent object from asking for the same dialog
                    // again.
                    intent.removeExtra("Dialog_Type"); // need to remove...
                    LOG.i(getTag(), "dialog from onNewIntent!!!!!!!!!!!!!!!!!!!");
                    showDialogById(dialog);
                }
            } else {
                updatePreferenceList();
            }
        }
    }

    /**
     * Redraws the rows from the persisted activity state: restoring, cancelling or idle. The
     * checkbox references are fetched again first so the rows that are changed are the ones
     * currently on the screen.
     */
    private void updatePreferenceList() {
        mLog = (CheckBoxPreference) findPreference("logcheckBox");
        mSms = (CheckBoxPreference) findPreference("smscheckBox");
        mMms = (CheckBoxPreference) findPreference("mmscheckBox");
        mWallpaper = (CheckBoxPreference) findPreference("wallpapercheckBox");
        mviplist = (CheckBoxPreference) findPreference("viplistcheckBox");
        mBlacklist = (CheckBoxPreference) findPreference("blacklistcheckBox");
        mSpam = (CheckBoxPreference) findPreference("spamcheckBox");
        mCallReject = (CheckBoxPreference) findPreference("callrejectcheckBox");
        int activityStatus = mMetaManager.getActivityStatus();
        LOG.i(TAG, "updatePreferenceList : activityStatus - " + activityStatus);

        if (mMetaManager.isActivityRestore()) {
            // The paused flag survives in MetaManager, so a pause left pending with its stop
            // dialog closed brings that dialog back here.
            if (mMetaManager.isPaused()) {
                showDialogById(BackupConstants.DIALOG.STOP_RESTORE);
            }
            displayRestoring();
            disablePreference();
        } else if ((mMetaManager.isActivityCancelingRestore()) || (mMetaManager.isCanceled())) {
            displayCancelling();
            disablePreference();
        } else {
            // Idle: the menu goes back to "restore now", and rows are enabled only once a backup
            // map exists.
            cancelstatus = false;
            invalidateOptionsMenu();
            if (mBackupDetailsMap != null) { // null until the backup details arrive
                enablePreference();
                setLastBackupTime();
            }
        }
    }

    /**
     * The orientation switch only logs. On the two device flags shown, the layout is inflated
     * again and initView reapplies the device title and the checkbox state to the new views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!BNRUtil.getIsTablet(this.getResources().getConfiguration())) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    LOG.d(TAG, "onConfigurationChanged : ORIENTATION_LANDSCAPE");
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    LOG.d(TAG, "onConfigurationChanged : ORIENTATION_PORTRAIT");
                    break;
            }
        }
        if (BackupConstants.DeviceList.IS_DEVICE_VIENNA) {
            setContentView(R.layout.custom_backup_pref_layout);
            initView();
        } else if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL) {
            setContentView(R.layout.custom_backup_pref_layout_dark);
            initView();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views created afterwards use it.
        setActivityTheme();

        super.onCreate(savedInstanceState);
        // Marks a fresh instance so the first onResume shows the introductory dialog.
        newActivity = true;

        if (BackupConstants.DeviceList.IS_DEVICE_HEAT || BackupConstants.DeviceList.IS_DEVICE_K) {
            getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        mContext = getApplicationContext();
        // MetaManager is a shared instance holding persisted state, which is how this screen
        // learns about a restore begun by an earlier instance.
        mMetaManager = MetaManager.getInstance(mContext);
        mValidSourceList = mMetaManager.getValidSourceList();
        LOG.f("ManualRestoreActivity", "[onCreate] Acti:" + mMetaManager.getActivityStatus());
        // finish() only schedules the close, so the rest of onCreate still runs; a toast has
        // already been shown by networkisAvailable.
        if (!networkisAvailable(true)) {
            finish();
        }
        // The preference XML must be loaded before any findPreference call below, or those calls
        // return null.
        addPreferencesFromResource(R.xml.manualrestoreactivity_settings);

        if (BackupConstants.DeviceList.IS_DEVICE_VIENNA) {
            setContentView(R.layout.custom_backup_pref_layout);
        } else if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL) {
            setContentView(R.layout.custom_backup_pref_layout_dark);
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

        // pick all required pref
        for (String key : mValidSourceList) {
            if (key.equals("CALLLOGS")) {
                mSourceKeyPreference.put(key, mLog);
            } else if (key.equals("SMS")) {
                mSourceKeyPreference.put(key, mSms);
            } else if (key.equals("MMS")) {
                mSourceKeyPreference.put(key, mMms);
            } else if (key.equals("HOMESCREEN")) {
                mSourceKeyPreference.put(key, mWallpaper);
            } else if (key.equals("VIPLIST")) {
                mSourceKeyPreference.put(key, mviplist);
            } else if (key.equals("BLACKLIST")) {
                mSourceKeyPreference.put(key, mBlacklist);
            } else if (key.equals("SPAM")) {
                mSourceKeyPreference.put(key, mSpam);
            } else if (key.equals("CALLREJECT")) {
                mSourceKeyPreference.put(key, mCallReject);
            }
        }

        // The SMS and MMS rows share the "messages" title and are told apart by the suffix in
        // parentheses.
        mSms.setTitle(mContext.getResources().getString(R.string.messages) + " ("
            + mContext.getResources().getString(R.string.SMS) + ")");
        mMms.setTitle(mContext.getResources().getString(R.string.messages) + " ("
            + mContext.getResources().getString(R.string.MMS) + ")");
        // Runs after the map is filled, because it adds rows back by looking them up in
        // mSourceKeyPreference.
        initPref();

        mBackedupDeviceListPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                showSelectDeviceDialog();
                return true;
            }
        });
        // A tap stores the new checked state as the source's selection and then updates the
        // Restore item. Checking one source enables it at once; unchecking rescans all of them.
        for (final String key : mValidSourceList) {
            mSourceKeyPreference.get(key)
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            mMetaManager.setSelected(key,
                                mSourceKeyPreference.get(key).isChecked(), false);
                            buttonStatus(mSourceKeyPreference.get(key).isChecked());
                            return true;
                        }
                    });
        }
        // A restore is running or has failed, so the device list and the map are rebuilt from the
        // persisted JSON and index instead of being fetched again.
        if ((mMetaManager.isActivityRestore()) || mMetaManager.isActivityRestoreFailed()) {
            cancelstatus = true;
            first = false;
            invalidateOptionsMenu();
            mTargetDeviceId = mMetaManager.getSelectedDeviceId();
            list = mMetaManager.getBackupList();
            mBackupDetailsMap = mMetaManager.getAvailableBackupsByDeviceId(mTargetDeviceId, list);
            mBackupDetailsList = mMetaManager.getAvailableBackupsForBackedUpDeviceList(list);
            mSelectedDeviceIndex = mMetaManager.getSelectedDeviceIndex();
            initView();
            if (mMetaManager.isActivityRestore()) {
                displayRestoring();
                disablePreference();
            } else {
                // The failed restore is reported with the failed-restore dialog, whose OK clears
                // the persisted activity state.
                showDialogById(BackupConstants.DIALOG.RESTORE_FAILED_DIALOG);
            }

        } else if (mMetaManager.isActivityCancelingRestore()) {
            cancelstatus = true;
            first = true;
            invalidateOptionsMenu();
            // Retain the list and map
            mTargetDeviceId = mMetaManager.getSelectedDeviceId();
            list = mMetaManager.getBackupList();
            mBackupDetailsMap = mMetaManager.getAvailableBackupsByDeviceId(mTargetDeviceId, list);
            mBackupDetailsList = mMetaManager.getAvailableBackupsForBackedUpDeviceList(list);
            mSelectedDeviceIndex = mMetaManager.getSelectedDeviceIndex();
            initView();
            displayCancelling();
            disablePreference();

        } else {
            // Nothing is running, so the menu shows "restore now"; the backup list is requested
            // later from onResume.
            cancelstatus = false;
            invalidateOptionsMenu();
        }

        // Created on the main thread in onCreate, so its messages run there. The timeout message
        // cancels the list request, and the no-device message shows a toast and closes the screen.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REMOTE_BACKUP_DETAIL_TIMEOUT:
                        LOG.i(TAG, "REMOTE_BACKUP_DETAIL_TIMEOUT");
                        processBackupDetailRequestFail();
                        break;
                    // Sent when the fetched list has no device, or when the chosen device has no
                    // sources.
                    case REMOTE_BACKUP_DETAIL_NODEVICE: // No devices found goto toast and close
                        // the activity
                        Toast.makeText(ManualRestoreActivity.this,
                            getString(R.string.backup_not_found_before), Toast.LENGTH_SHORT).show();
                        finishThisActivity(RESULT_CANCELED);
                    default:
                        break;
                }
            }
        };

        // The dismiss listener removes any pending timeout, so a late timer cannot cancel a
        // request that has already finished. It then redraws the menu and the rows once the list
        // is in.
        mBackupDetailProgressDialog = new ProgressDialog(this);
        mBackupDetailProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Remove timeout messages
                removeRemoteTimeoutMessage(REMOTE_BACKUP_DETAIL_TIMEOUT);
                if (null != mBackupDetailProgressDialog && dialog.equals(mBackupDetailProgressDialog)) {
                    invalidateOptionsMenu();
                    initView();
                }
            }
        });
        // A nonzero stored verification status triggers a check. A quick local check can settle
        // it; otherwise the async validation runs. onResume fetches the list only when the status
        // is 0, and the task calls onResume again once the status is 0.
        if (mMetaManager.getVerificationStatus() != 0) {
            boolean accountValid = BNRUtil.checkAccountValidation(mContext);
            if (accountValid) {
                mMetaManager.setVerificationStatus(0);
            } else {
                mActivity = ManualRestoreActivity.this;
                new CheckSamsungAccountValidation().execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.f("ManualRestoreActivity", "onResume");
        if (!networkisAvailable(true)) {
            finish();
        } else if ((mMetaManager.isActivityBackup()) || (mMetaManager.isActivityCancelingBackup())) {
            LOG.f("ManualRestoreActivity",
                "mMetaManager.isActivityBackup(): " + mMetaManager.isActivityBackup());
            String serverBusyMessage = getString(R.string.restore_cannot_backup_while_backingup);
            Toast.makeText(this, serverBusyMessage, Toast.LENGTH_SHORT).show();
            finish();
        } else {

            if (mDialog != null && !mDialog.isShowing()) {
                if (getIntent().getAction() != null
                    && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                    int dialog = getIntent().getIntExtra("Dialog_Type", -1);
                    getIntent().removeExtra("Dialog_Type");
                    if (dialog != -1) {
                        // A stale failed-restore request is ignored unless MetaManager still
                        // reports the failed state.
                        if (dialog == BackupConstants.DIALOG.RESTORE_FAILED_DIALOG) {
                            if (mMetaManager.isActivityRestoreFailed()) {
                                LOG.i(getTag(), "dialog from onResume!!!!!!!!!!!!!!!!!!!");
                                showDialogById(dialog);
                            }
                        } else {
                            LOG.i(getTag(), "dialog from onResume!!!!!!!!!!!!!!!!!!!");
                            showDialogById(dialog);
                        }
                    }
                }
            }

            // A status other than 0 means validation has not yet passed, so nothing is requested
            // until the validation task calls onResume again.
            if (mMetaManager.getVerificationStatus() == 0) {
                if ((mMetaManager.isActivityRestore()) || mMetaManager.isActivityRestoreFailed()) {
                    updatePreferenceList();

                } else {
                    // The list is fetched only when no map exists and the device picker or retry
                    // dialog (both held in mAd) is not on screen.
                    if ((mBackupDetailsMap == null) && !(mAd != null && mAd.isShowing())) {
                        if (newActivity) {
                            // Marks the activity as fetching details and clears every source's
                            // last result, so old failure summaries are not shown for the new
                            // device.
                            mMetaManager.setActivityBackupDetail();
                            // initialize source last status
                            for (String key : mValidSourceList) {
                                mMetaManager.setLastOperationStatus(key, false, BackupConstants.LastOperationStatus.NONE);
                            }
                            // Ensures that when the first device loads, all of its available
                            // sources start out selected.
                            mSelectedDeviceChange = true;
                            alertdialog = new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.restore_data))
                                    .setMessage(
                                        getString(R.string.samsung_manualrestore_description))
                                    .setPositiveButton(getString(android.R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                getDetail();
                                            }
                                        })
                                    .setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                finishThisActivity(RESULT_CANCELED);
                                            }
                                        }).create();

                            // Cannot be dismissed with back; the user must either fetch the list
                            // or leave.
                            alertdialog.setCancelable(false);
                            alertdialog.show();
                        } else if (mIsBackupDetailFailed) {
                            showDialogById(BackupConstants.DIALOG.RETRY_BACKUPDETAIL);
                        }
                    }
                }
            }
        }
    }

    /**
     * A new item is added on every rebuild. Its title and state come from cancelstatus and first.
     * For example, a running restore with first false shows an enabled "stop restore". After the
     * stop is confirmed, first is true and the item is disabled. An idle screen shows "restore
     * now", which is disabled when no source is checked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        buttonrestore = menu.findItem(MENU_RESTORE_ID);
        buttonrestore = menu.add(0, MENU_RESTORE_ID, 0,
            getString(R.string.samsung_manualrestore_restorenow));
        buttonrestore.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if (cancelstatus == true) {
            buttonrestore.setTitle(getString(R.string.restore_stoprestore_title));
            if (mMetaManager.isActivityCancelingRestore() || first) {
                buttonrestore.setEnabled(false);
                LOG.e(TAG, "onCreateOptionsMenu ,cancelstatus = true, setenable = false", null);
            } else {
                buttonrestore.setEnabled(true);
                LOG.e(TAG, "  onCreateOptionsMenu, cancelstatus = true, setenable = true", null);
            }
        } else {
            buttonrestore.setTitle(getString(R.string.samsung_manualrestore_restorenow));
            buttonrestore.setEnabled(true);
            LOG.e(TAG, "  onCreateOptionsMenu ,cancelstatus = false, setenable = true", null);
        }
        setSourceList();
        if (noneSelected) {
            buttonrestore.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home closes the screen. The Restore item either starts a restore, when something is checked,
     * or, in stop mode, pauses the in-progress sources and asks whether to stop or resume.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            case MENU_RESTORE_ID:
                // The pause is sent before the dialog is shown, and the paused flag is stored so a
                // recreated screen shows the dialog again.
                if (cancelstatus) {
                    requestPause();
                    mMetaManager.setPaused(true);
                    showDialogById(BackupConstants.DIALOG.STOP_RESTORE);
                } else {
                    setSourceList();
                    if (noneSelected) {
                        LOG.i(TAG, "onOptionsItemSelected - noneSelected = true");
                    } else {
                        onRestoreClicked();
                    }
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Scans the checked state of every listed source. An empty list leaves noneSelected true.
     */
    private void setSourceList() {
        noneSelected = true;
        for (String key : mValidSourceList) {
            if (mSourceKeyPreference.get(key).isChecked()) {
                noneSelected = false;
            }
        }
    }

    /**
     * Dismissing here means isShowing is false in the next onResume, so an intent-requested dialog
     * can be shown again.
     */
    @Override
    public void onPause() {
        super.onPause();
        LOG.f(TAG, "onPause");
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // A stopped and restarted instance does not show the introductory dialog a second time.
        newActivity = false;
        super.onStop();

    }

    /**
     * The reference is nulled after dismissal, so the dismiss listener's null check skips the
     * redraw.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBackupDetailProgressDialog != null) {
            mBackupDetailProgressDialog.dismiss();
            mBackupDetailProgressDialog = null;
        }
    }

    /**
     * @param errorCode : The error code.
     */
    private void finishThisActivity(int errorCode) {
        // Closes the screen.
        finish();
    }

    /**
     * Draws the chosen device's details once a non-empty map exists. setLastBackupTime runs before
     * mSelectedDeviceChange is cleared, so a device change selects every source that has a backup;
     * updatePref then copies those selections to the checkboxes. The row summary is the device
     * timestamp parsed as a long and formatted by MetaManager.
     */
    private void initView() {

        LOG.i(TAG, "[initView] : " + mBackupDetailsMap + " Count : "
            + ((mBackupDetailsMap != null) ? mBackupDetailsMap.size() : ""));
        if (mBackupDetailsMap != null && mBackupDetailsMap.size() > 0) {
            setLastBackupTime();
            mSelectedDeviceChange = false;
            updatePref();
            mBackedupDeviceListPreference.setTitle(mBackupDetailsList.get(mSelectedDeviceIndex)
                    .deviceName());
            mBackedupDeviceListPreference.setSummary(mMetaManager
                    .getDateStringFromTimeSpan((Long.parseLong(mBackupDetailsList.get(
                        mSelectedDeviceIndex).getTimestamp()))));
        }

    }

    /**
     * Same as initView, except that the per-source summaries and the enabled state are left alone,
     * so progress text is not overwritten.
     */
    private void initViewOnProgress() {

        LOG.i(TAG, "[initView] : " + mBackupDetailsMap + " Count : "
            + ((mBackupDetailsMap != null) ? mBackupDetailsMap.size() : ""));
        if (mBackupDetailsMap != null && mBackupDetailsMap.size() > 0) {
            mSelectedDeviceChange = false;
            updatePref();
            mBackedupDeviceListPreference.setTitle(mBackupDetailsList.get(mSelectedDeviceIndex)
                    .deviceName());
            mBackedupDeviceListPreference.setSummary(mMetaManager
                    .getDateStringFromTimeSpan((Long.parseLong(mBackupDetailsList.get(
                        mSelectedDeviceIndex).getTimestamp()))));
        }

    }

    /**
     * Sets each source's summary, selection and enabled state from the map. A source without a
     * backup shows "never", is deselected and disabled. A source with a backup shows its date and
     * is enabled. Example: SMS with a backup and a last status of FAILED gets "restore failed" on
     * one line and its backup date on the next. VIPLIST with a backup but no email login is
     * disabled and deselected.
     */
    private void setLastBackupTime() {

        for (String key : mValidSourceList) {
            int status = mMetaManager.getLastOperationStatus(key, false);
            BackupDetails bd = mBackupDetailsMap.get(key);
            String lastTime = getString(R.string.last_backup_string) + " "
                + getString(R.string.never);
            boolean isChecked = false;
            if (bd == null) {
                mMetaManager.setSelected(key, false, false);
            } else {
                lastTime = mContext.getString(R.string.last_backup) + " "
                    + mMetaManager.getDateStringFromTimeSpan(Long.parseLong(bd.getTimestamp()));
                isChecked = true;
                if (mSelectedDeviceChange) {
                    mMetaManager.setSelected(key, true, false);
                }

                if ((key.equals("VIPLIST") || key.equals("BLACKLIST"))
                    && !BNRUtil.isEmailLoggedIn(mContext)) {
                    isChecked = false;
                    mMetaManager.setSelected(key, false, false);

                }
            }

            if (status == BackupConstants.LastOperationStatus.FAILED) {
                mSourceKeyPreference.get(key).setSummary(
                    getString(R.string.restore_failed) + "\n" + lastTime);
            } else {
                mSourceKeyPreference.get(key).setSummary(lastTime);
            }
            mSourceKeyPreference.get(key).setEnabled(isChecked);
        }
    }

    /**
     * Redraws one source's summary after its restore ends; bSuccess false adds the failure line.
     * Unlike setLastBackupTime, it leaves the enabled state and the email rule alone, and it needs
     * a non-null map.
     */
    private void setLastBackupTimeSource(String key, boolean bSuccess) {
        BackupDetails bd = mBackupDetailsMap.get(key);
        String lastTime = getString(R.string.last_backup_string) + " " + getString(R.string.never);

        if (bd == null) {
            mMetaManager.setSelected(key, false, false);
        } else {
            lastTime = mContext.getString(R.string.last_backup) + " "
                + mMetaManager.getDateStringFromTimeSpan(Long.parseLong(bd.getTimestamp()));
            if (mSelectedDeviceChange) {
                mMetaManager.setSelected(key, true, false);
            }
        }
        if (!bSuccess) {
            mSourceKeyPreference.get(key).setSummary(
                getString(R.string.restore_failed) + "\n" + lastTime);
        } else {
            mSourceKeyPreference.get(key).setSummary(lastTime);
        }

    }

    /**
     * Checking a box enables Restore at once. Unchecking one disables it only when no box is left
     * checked.
     */
    private void buttonStatus(boolean status) {
        if (status) {
            buttonrestore.setEnabled(true);
        } else {
            setSourceList();
            if (noneSelected) {
                buttonrestore.setEnabled(false);
            }
        }
    }

    /**
     * This method used to init backup item.
     */
    private void initPref() {

        PreferenceScreen screen = (PreferenceScreen) findPreference("screen");

        screen.removePreference(mLog);
        screen.removePreference(mSms);
        screen.removePreference(mMms);
        screen.removePreference(mWallpaper);
        screen.removePreference(mviplist);
        screen.removePreference(mBlacklist);
        screen.removePreference(mSpam);
        screen.removePreference(mCallReject);
        for (String key : mValidSourceList) {
            CheckBoxPreference sourcePreference = mSourceKeyPreference.get(key);
            screen.addPreference(sourcePreference);
            sourcePreference.setChecked(mMetaManager.getSelected(key, false));
            if ((key.equals("VIPLIST") || key.equals("BLACKLIST"))
                && !BNRUtil.isEmailLoggedIn(mContext)) {
                sourcePreference.setChecked(false);
            }
        }
    }

    /**
     * Shows the stored progress for each selected source still IN_PROGRESS. A progress of zero or
     * less is shown as 0; for example, -1 becomes "0".
     */
    private void displayRestoring() {
        for (String key : mMetaManager.getSelectedList(false)) {
            if (mMetaManager.getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                int progress = 0;
                if (mMetaManager.getProgress(key) > 0) {
                    progress = mMetaManager.getProgress(key);
                }
                mSourceKeyPreference.get(key).setSummary(
                    getString(R.string.restoring_pref, progress));
            }
        }
        mBackedupDeviceListPreference.setEnabled(false);

    }

    private void disablePreference() {
        for (String key : mValidSourceList) {
            mSourceKeyPreference.get(key).setEnabled(false);
        }

    }

    /**
     * Shows 0 for every selected source right after the request, before any progress event
     * arrives.
     */
    private void displayInitialRestoring() {
        for (String key : mMetaManager.getSelectedList(false)) {
            mSourceKeyPreference.get(key).setSummary(getString(R.string.restoring_pref, 0));
        }
        mBackedupDeviceListPreference.setEnabled(false);
    }

    /**
     * A source is enabled only when the map holds a backup for it. VIPLIST and BLACKLIST also need
     * an email login, and they reload their checked state; without a login they are unchecked and
     * disabled. Needs a non-null map.
     */
    private void enablePreference() {
        for (String key : mValidSourceList) {
            if (key.equals("VIPLIST") || key.equals("BLACKLIST")) {
                CheckBoxPreference emailPreference = mSourceKeyPreference.get(key);
                if (BNRUtil.isEmailLoggedIn(mContext)) {
                    BackupDetails bd = mBackupDetailsMap.get(key);
                    if (bd == null) {
                        mSourceKeyPreference.get(key).setEnabled(false);
                    } else {
                        mSourceKeyPreference.get(key).setEnabled(true);
                    }
                    emailPreference.setChecked(mMetaManager.getSelected(key, false));
                } else {
                    emailPreference.setEnabled(false);
                    emailPreference.setChecked(false);
                }

            } else {
                BackupDetails bd = mBackupDetailsMap.get(key);
                if (bd == null) {
                    mSourceKeyPreference.get(key).setEnabled(false);
                } else {
                    mSourceKeyPreference.get(key).setEnabled(true);
                }
            }
        }
    }

    /**
     * Copies the persisted selections to the checkboxes and forces VIPLIST and BLACKLIST off
     * without an email login.
     */
    private void updatePref() {
        for (String key : mValidSourceList) {
            CheckBoxPreference sourcePreference = mSourceKeyPreference.get(key);
            sourcePreference.setChecked(mMetaManager.getSelected(key, false));
            if ((key.equals("VIPLIST") || key.equals("BLACKLIST"))
                && !BNRUtil.isEmailLoggedIn(mContext)) {
                sourcePreference.setChecked(false);
            }
        }
    }

    //
    // Data Request methods.
    //

    /**
     * This method requests the details of the backed up sources.
     */
    public void getDetail() {
        // If an earlier request was cancelled by the timeout, the screen closes with a busy toast
        // instead of asking again. The spinner is shown before the service is started, because the
        // result handlers act only while it is showing.
        if (mMetaManager.isTimeOutCancelled()) {
            String serverBusyMessage = getString(R.string.server_busy_message);
            Toast.makeText(this, serverBusyMessage, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            showBackupDetailProgressDialog();
            Intent startActivityIntent;
            startActivityIntent = new Intent("REQUEST_GETDETAIL");
            startActivityIntent.putExtra("TRIGGER", "user");
            startActivityIntent.setClass(this, BNRTaskService.class);
            startService(startActivityIntent);
        }
    }

    /**
     * Switches the menu to an enabled stop item and sends the selected sources and the device id
     * to the service. Every selected source is then marked IN_PROGRESS; the finish handling counts
     * those marks to know when the whole restore is done. The activity state is stored, a restore
     * notification is started, and device switching is blocked.
     */
    public void startRestore() {
        cancelstatus = true;
        first = false;
        invalidateOptionsMenu();
        Intent startActivityIntent = new Intent("REQUEST_RESTORE");

        String[] mSourceArr = new String[mMetaManager.getSelectedList(false).size()];
        startActivityIntent.putExtra("SOURCE_LIST",
            mMetaManager.getSelectedList(false).toArray(mSourceArr));

        startActivityIntent.putExtra("TRIGGER", "user");
        startActivityIntent.putExtra("SOURCE_DEVICE", mTargetDeviceId);
        startActivityIntent.setClass(this, BNRTaskService.class);
        startService(startActivityIntent);

        for (String key : mMetaManager.getSelectedList(false)) {
            mMetaManager.setUIStatus(key, BackupConstants.UIStatus.IN_PROGRESS);
        }
        // Stored so a recreated screen takes the restoring branch in onCreate.
        mMetaManager.setActivityRestore();
        startNotificationService(false, mSourceArr);
        mBackedupDeviceListPreference.setEnabled(false);

    }

    /**
     * Asks the service to pause only the sources still IN_PROGRESS. count equals the list size, so
     * toArray fills the array exactly; for example, three selected sources with two still running
     * give a two-element list.
     */
    public void requestPause() {
        Intent startActivityIntent = new Intent("OPERATION_PAUSE");
        startActivityIntent.setClass(this, BNRTaskService.class);
        int count = 0;
        ArrayList<String> pauseList = new ArrayList<String>();
        for (String key : mMetaManager.getSelectedList(false)) {
            if (mMetaManager.getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                count++;
                pauseList.add(key);
            }
        }
        String[] mSourceArr = new String[count];
        startActivityIntent.putExtra("SOURCE_LIST", pauseList.toArray(mSourceArr));

        startService(startActivityIntent);
    }

    /**
     * Resumes the same set that requestPause picks: selected sources still IN_PROGRESS.
     */
    public void requestResume() {
        Intent startActivityIntent = new Intent("OPERATION_RESUME");
        startActivityIntent.setClass(this, BNRTaskService.class);
        int count = 0;
        ArrayList<String> resumeList = new ArrayList<String>();
        for (String key : mMetaManager.getSelectedList(false)) {
            if (mMetaManager.getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                count++;
                resumeList.add(key);
            }
        }
        String[] mSourceArr = new String[count];
        startActivityIntent.putExtra("SOURCE_LIST", resumeList.toArray(mSourceArr));

        startService(startActivityIntent);
    }

    /**
     * Cancels the pending backup-list request, named by its action, and shows the cancel
     * notification for it.
     */
    public void requestBackupDetailCancel() {
        Intent startActivityIntent = new Intent("OPERATION_CANCEL");
        startActivityIntent.setClass(this, BNRTaskService.class);
        String[] mSourceArr = {
            "REQUEST_GETDETAIL"
        };
        startActivityIntent.putExtra("SOURCE_LIST", mSourceArr);
        startService(startActivityIntent);
        startNotificationService(true, mSourceArr);
    }

    /**
     * Cancels the sources still IN_PROGRESS. The cancelling state is stored before the service
     * starts, so a screen recreated meanwhile shows "cancelling".
     */
    public void requestAllCancelRestore() {

        Intent startActivityIntent = new Intent("OPERATION_CANCEL");
        startActivityIntent.setClass(this, BNRTaskService.class);
        int count = 0;
        ArrayList<String> cancelList = new ArrayList<String>();
        for (String key : mMetaManager.getSelectedList(false)) {
            if (mMetaManager.getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                count++;
                cancelList.add(key);
            }
        }
        String[] mSourceArr = new String[count];
        startActivityIntent.putExtra("SOURCE_LIST", cancelList.toArray(mSourceArr));
        mMetaManager.setActivityCancelingRestore();
        startService(startActivityIntent);
        startNotificationService(true, mSourceArr);
    }

    /**
     * The same service is used for restore progress and for cancel notices; isCancelTrue picks the
     * type.
     */
    private void startNotificationService(boolean isCancelTrue, String[] sourceList) {
        Intent intent = new Intent();
        intent.setClass(this, NotificationService.class);
        intent.putExtra("SOURCE_LIST", sourceList);
        intent.putExtra("Notification Type", isCancelTrue ? BackupConstants.ServiceType.CANCEL_NOTIFICATION
            : BackupConstants.ServiceType.RESTORE);
        startService(intent);
    }

    /**
     * The key listener swallows back and home, which leaves Cancel as the way out. Cancel stops
     * the request, dismisses the spinner (which also clears the timeout) and closes the screen.
     */
    private void showBackupDetailProgressDialog() {
        mBackupDetailProgressDialog.setTitle(getString(R.string.downloading_text));
        mBackupDetailProgressDialog.setMessage(getString(R.string.getting_restore_list_text));
        mBackupDetailProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mBackupDetailProgressDialog.setCancelable(true);

        DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LOG.i(TAG, "Cancel Checkpoint [1]");
                requestBackupDetailCancel();
                LOG.i(TAG, "Cancel Checkpoint [2]");
                mBackupDetailProgressDialog.dismiss();
                LOG.i(TAG, "Cancel Checkpoint [3]");
                finishThisActivity(RESULT_CANCELED);
                LOG.i(TAG, "Cancel Checkpoint [4]");
            }
        };
        mBackupDetailProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
            mContext.getText(android.R.string.cancel), mCancelListener);
        mBackupDetailProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        mBackupDetailProgressDialog.show();

    }

    /**
     * Marks the source done, then checks whether any selected source is still IN_PROGRESS. Only
     * when none is does the menu go back to "restore now" and the rows re-enable. Example: with
     * SMS and MMS running, SMS finishing only updates the SMS summary. The source's last status is
     * saved as SUCCESS.
     */
    public void restoreSuccess(String source) {
        LOG.d(getTag(), "restoreSuccess");
        boolean bRestoring = false;
        mMetaManager.setUIStatus(source, BackupConstants.UIStatus.NONE);
        for (String key : mMetaManager.getSelectedList(false)) {
            if (mMetaManager.getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                bRestoring = true;
            }
        }
        if (!bRestoring) {
            cancelstatus = false;
            invalidateOptionsMenu();
            enablePreference();
            mBackedupDeviceListPreference.setEnabled(true);
        }
        setLastBackupTimeSource(source, true);
        mMetaManager.setLastOperationStatus(source, false, BackupConstants.LastOperationStatus.SUCCESS);

    }

    /**
     * Same completion check as restoreSuccess. The last cancelled source also clears the canceled
     * flag. The summary shows no failure line, and no last status is saved.
     */
    private void restoreCancelled(String source) {
        LOG.d(getTag(), "restoreCancelled");
        boolean bStatus = false;
        mMetaManager.setUIStatus(source, BackupConstants.UIStatus.NONE);

        for (String key : mMetaManager.getSelectedList(false)) {
            if (mMetaManager.getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                bStatus = true;
            }
        }

        if (!bStatus) {
            mMetaManager.setCanceled(false);
            cancelstatus = false;
            invalidateOptionsMenu();
            enablePreference();
            mBackedupDeviceListPreference.setEnabled(true);
        }

        setLastBackupTimeSource(source, true);

    }

    /**
     * Marks the source FAILED, which no longer counts as running, and saves a FAILED last status
     * that setLastBackupTime later shows as "restore failed".
     */
    private void restoreFailed(String source) {
        LOG.d(getTag(), "restoreFailed");
        boolean bStatus = false;
        mMetaManager.setUIStatus(source, BackupConstants.UIStatus.FAILED);

        for (String key : mMetaManager.getSelectedList(false)) {
            if (mMetaManager.getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                bStatus = true;
            }
        }

        if (!bStatus) {
            cancelstatus = false;
            invalidateOptionsMenu();
            enablePreference();
            mBackedupDeviceListPreference.setEnabled(true);
        }

        setLastBackupTimeSource(source, false);

        mMetaManager.setLastOperationStatus(source, false, BackupConstants.LastOperationStatus.FAILED);

    }

    /**
     * Acts only while the spinner shows, so a list arriving after the user cancelled is ignored.
     * The first device is taken as the default, its map is built, and the spinner is dismissed,
     * which redraws through the dismiss listener. The same-device check may then change the
     * choice. An empty list or empty map closes the screen through the handler.
     */
    private void processRestoreReady() {
        LOG.d(TAG, "[processRestoreReady]");

        if (mBackupDetailProgressDialog.isShowing()) {
            mMetaManager.setActivityNone();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mBackupDetailsList = mMetaManager.getAvailableBackupsForBackedUpDeviceList(list);

                    if (null != mBackupDetailsList && !mBackupDetailsList.isEmpty()) {
                        mSelectedDeviceIndex = 0;
                        mTargetDeviceId = mBackupDetailsList.get(mSelectedDeviceIndex).deviceID();
                        LOG.d(TAG, "[processRestoreReady] mTargetDeviceId : " + mTargetDeviceId);
                        mBackupDetailsMap = mMetaManager.getAvailableBackupsByDeviceId(
                            mTargetDeviceId, list);

                        LOG.d(TAG, "[processRestoreReady] mBackupDetailsMap : "
                            + (mBackupDetailsMap != null ? mBackupDetailsMap.size() : ""));
                        mBackupDetailProgressDialog.dismiss();
                        if (mBackupDetailsMap == null || mBackupDetailsMap.size() == 0) {
                            mHandler.sendEmptyMessage(REMOTE_BACKUP_DETAIL_NODEVICE);
                        }
                        new ChecksameDeviceBackupExists().execute();
                    } else {
                        LOG.d(TAG, "onCreate: No Restore List Found in the DB");
                        mHandler.sendEmptyMessage(REMOTE_BACKUP_DETAIL_NODEVICE);
                    }

                }
            }).start();
        }
    }

    /**
     * Scans the device list for this device's client id. A match selects that device directly;
     * otherwise the device picker opens. A null client id never matches.
     */
    private class ChecksameDeviceBackupExists extends AsyncTask<Void, Void, Boolean> {
        private int sameDeviceIndex; // found in the background, applied with its device id on the main thread

        @Override
        protected Boolean doInBackground(final Void... params) {
            LOG.d(TAG, "[processRestoreReady]");
            // Cleared before each scan so a match from an earlier run cannot carry over.
            sameDeviceBackupExistsFlag = false;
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

        /**
         * Runs on the main thread, so the selected index, the device id and the map are set here
         * before initView draws them.
         */
        @Override
        protected void onPostExecute(final Boolean isSuccess) {
            if (sameDeviceBackupExistsFlag == false) {
                showSelectDeviceDialog();
            } else {
                mSelectedDeviceIndex = sameDeviceIndex;
                mTargetDeviceId = mBackupDetailsList.get(mSelectedDeviceIndex).deviceID();
                mBackupDetailsMap = mMetaManager.getAvailableBackupsByDeviceId(mTargetDeviceId,
                    list);

                if (mBackupDetailsMap == null || mBackupDetailsMap.size() == 0) {
                    mHandler.sendEmptyMessage(REMOTE_BACKUP_DETAIL_NODEVICE);
                }
                initView();
            }
        }
    }

    /**
     * The retry dialog appears only while the spinner is showing, so a failure after the user
     * cancelled does not prompt a retry.
     */
    private void backupDetailFailed() {
        LOG.d(TAG, "[backupDetailFailed]");
        if (mBackupDetailProgressDialog.isShowing()) {
            mBackupDetailProgressDialog.dismiss();
            showDialogById(BackupConstants.DIALOG.RETRY_BACKUPDETAIL);
        }
    }

    //
    // Dialog methods
    //
    public void showDialogById(int id) {

        // Builds one of five dialogs into mDialog and shows it; an unknown id throws a
        // RuntimeException. The buttons hand back to doPositiveClick or doNegativeClick with the
        // dialog's id.
        switch (id) {
            case BackupConstants.DIALOG.QUOTA_FAILED:

                mDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.com_pop_downloadfail))
                        .setMessage(getString(R.string.com_pop_downloadfail_space))
                        .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).create();
                
                // QUOTA_FAILED only reports the problem: its OK button just closes the dialog.
                break;
            case BackupConstants.DIALOG.RESTORE_FAILED_DIALOG:

                mDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.unable_to_restore))
                        .setMessage(getString(R.string.restore_restorefailed_description))
                        .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doPositiveClick(BackupConstants.DIALOG.RESTORE_FAILED_DIALOG);
                                }
                            }).create();
                break;
            // The button roles are swapped: the negative button, labelled OK, calls
            // doPositiveClick, which closes the screen. The positive button, labelled Cancel,
            // calls doNegativeClick, which has no branch for this id, so it only closes the
            // dialog.
            case BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED:
                mDialog = new AlertDialog.Builder(this)			
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.lose_backup_data_description_restore_not_selected))
                        .setNegativeButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        doPositiveClick(BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED);
                                    }
                                })
                                .setPositiveButton(getString(android.R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                doNegativeClick(BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED);
                                            }
                                        }).create();
                break;

            // Shown after a pause has been requested, and not cancellable, so the user must either
            // stop or resume.
            case BackupConstants.DIALOG.STOP_RESTORE:
                mDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.restore_stoprestore_title))
                        .setMessage(getString(R.string.stop_restoring_desc))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.restore_stoprestore_title),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        doPositiveClick(BackupConstants.DIALOG.STOP_RESTORE);

                                    }
                                })
                        .setNegativeButton(getString(R.string.samsung_resume),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        doNegativeClick(BackupConstants.DIALOG.STOP_RESTORE);

                                    }
                                }).create();
                break;

            case BackupConstants.DIALOG.RETRY_BACKUPDETAIL:
                mDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.restore_failed_title))
                        .setMessage(getString(R.string.retry_restore))
                        .setPositiveButton(getString(R.string.retry_text),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mIsBackupDetailFailed = false;
                                        doPositiveClick(BackupConstants.DIALOG.RETRY_BACKUPDETAIL);
                                    }
                                })
                        .setNegativeButton(getString(R.string.later_text),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mIsBackupDetailFailed = false;
                                        doNegativeClick(BackupConstants.DIALOG.RETRY_BACKUPDETAIL);
                                    }
                                }).create();
                // Also stored in mAd, so showSelectDeviceDialog and the list-fetch check in
                // onResume treat the open retry dialog as blocking.
                mAd = (AlertDialog) mDialog;
                mDialog.setCancelable(false);
                break;
            default:
                throw new RuntimeException("Not defined dialog ID!");
        }
        mDialog.show();
    }

    /**
     * Shows "cancelling" and disables each selected source still IN_PROGRESS, then blocks device
     * switching.
     */
    private void displayCancelling() {
        bSelected = false;
        for (String key : mMetaManager.getSelectedList(false)) {
            if (mMetaManager.getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                mSourceKeyPreference.get(key).setSummary(getString(R.string.com_pop_cancelling));
                mSourceKeyPreference.get(key).setEnabled(false);
            }
        }
        mBackedupDeviceListPreference.setEnabled(false);

    }

    /**
     * Retry fetches the list again. The lose-data confirm closes the screen. Failed-restore OK
     * clears the activity state. Stop clears the pause, marks the restore canceled, cancels the
     * running sources and disables the stop item through first. Both the failed-restore and stop
     * branches turn auto backup off with a toast when it is on.
     */
    public void doPositiveClick(int type) {

        if (type == BackupConstants.DIALOG.RETRY_BACKUPDETAIL) {
            getDetail();
        } else if (type == BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED) {

            if (bRestoreFailed) {
                bRestoreFailed = false;
            }
            finishThisActivity(RESULT_OK);

        } else if (type == BackupConstants.DIALOG.RESTORE_FAILED_DIALOG) {
            mMetaManager.setActivityNone();
            if (mMetaManager.getAutoBackupStatus()) {
                mMetaManager.setAutoBackupStatus(false);
                mMetaManager.setFromAutoBackupActivityValue(false);
                Toast.makeText(this, getString(R.string.autobackup_turnoff_toast),
                    Toast.LENGTH_SHORT).show();
            }

        } else if (type == BackupConstants.DIALOG.STOP_RESTORE) {
            mMetaManager.setPaused(false);
            mMetaManager.setCanceled(true);
            requestAllCancelRestore();
            displayCancelling();
            cancelstatus = true;
            first = true;
            invalidateOptionsMenu();
            if (mMetaManager.getAutoBackupStatus()) {
                mMetaManager.setAutoBackupStatus(false);
                mMetaManager.setFromAutoBackupActivityValue(false);
                Toast.makeText(this, getString(R.string.autobackup_turnoff_toast),
                    Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * "Later" on the retry dialog closes the screen; "resume" on the stop dialog clears the pause
     * and resumes the paused sources.
     */
    public void doNegativeClick(int type) {
        if (type == BackupConstants.DIALOG.RETRY_BACKUPDETAIL) {
            finishThisActivity(RESULT_CANCELED);
        } else if (type == BackupConstants.DIALOG.STOP_RESTORE) {
            mMetaManager.setPaused(false);
            requestResume();
        }
    }

    /**
     * On Wi-Fi the restore starts at once. On mobile data the user is asked first unless they
     * chose earlier not to be asked again. With neither network a toast is shown and the activity
     * state is cleared. The device id is stored on every path that starts a restore.
     */
    public void startRestoreProcess() {

        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mWifi != null && mWifi.isConnected()) {
            startRestore();
            mMetaManager.setSelectedDeviceId(mTargetDeviceId);
            displayInitialRestoring();
            disablePreference();
        } else if ((mMobile != null && mMobile.isConnected())) {
            if (!mMetaManager.getData3gAskStatusRestore()) {
                showData3gDialog();
            } else {
                disablePreference();
                displayInitialRestoring();
                mMetaManager.setSelectedDeviceId(mTargetDeviceId);
                startRestore();
            }

        } else {
            if (mMetaManager.isWiFiOnly()) {
                Toast.makeText(
                    ManualRestoreActivity.this,
                    getString(ControlRegionalData.getStringIdByRegion(mContext,
                        R.string.samsung_restore_require_wificonnection)), Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(ManualRestoreActivity.this,
                    getString(R.string.toast_text_data_connectivity_unavaliable), Toast.LENGTH_SHORT)
                        .show();

            }
            mMetaManager.setActivityNone();
        }

    }

    /**
     * Confirms a restore over mobile data, with a "don't ask again" checkbox. OK with the box
     * checked stores the choice, then starts the restore. Back or home clears the stored choice.
     * Cancel clears the choice and the activity state without restoring.
     */
    private void showData3gDialog() {
        LayoutInflater li = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View linearLayout = li.inflate(R.layout.checkbox_layout, null);
        checkBox = (CheckBox) linearLayout.findViewById(R.id.checkBox);

        alertDialog = new AlertDialog.Builder(this)
                .setTitle(mContext.getString(R.string.attention))
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
                            mMetaManager.setData3gAskStatusRestore(false);
                        }
                        return false;
                    }
                })
                .setPositiveButton(mContext.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (checkBox.isChecked()) {
                                    mMetaManager.setData3gAskStatusRestore(true);
                                }
                                disablePreference();
                                displayInitialRestoring();
                                mMetaManager.setSelectedDeviceId(mTargetDeviceId);
                                startRestore();
                            }

                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        checkBox.setChecked(false);
                        mMetaManager.setData3gAskStatusRestore(false);
                        mMetaManager.setActivityNone();
                    }
                }).create();

        alertDialog.setView(linearLayout);
        alertDialog.show();

    }

    /**
     * Posts the timeout 180000 ms (three minutes) after the list request reports OPERATION_START.
     */
    private void sendRemoteTimeoutMessage(int mMessgeType) {
        LOG.d(TAG, "[1. sendRemoteTimeoutMessage] : " + mMessgeType);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(mMessgeType), MESSAGE_DELAYED_TIME);
    }

    private void removeRemoteTimeoutMessage(int mMessgeType) {
        LOG.d(TAG, "[2. removeRemoteTimeoutMessage]" + mMessgeType);
        mHandler.removeMessages(mMessgeType);
    }

    /**
     * The timeout-cancelled flag is set before the cancel is sent, so the FAIL_USER_CANCELED
     * result that comes back is treated as a timeout rather than a user cancel. The retry dialog
     * follows.
     */
    private void processBackupDetailRequestFail() {
        LOG.d(TAG, "[processBackupDetailRequestFail]");
        mMetaManager.setTimeOutCancelled(true);
        requestBackupDetailCancel();
        backupDetailFailed();
    }

    /**
     * Does nothing while mAd (the picker or the retry dialog) is showing. The adapter is built
     * once and kept, so its focus position lasts across openings; it is seeded from
     * mSelectedDeviceIndex only while it is still -1. OK applies a different device: the map is
     * rebuilt, old results are reset and all available sources are selected. Cancel or back puts
     * the radio check back on the committed device. Example: committed 0, user taps 2, cancels:
     * item 2 is unchecked and focus returns to 0.
     */
    public synchronized void showSelectDeviceDialog() {
        if (mAd == null || !mAd.isShowing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.samsung_manualrestore_selectdevice);
            alert.setInverseBackgroundForced(true);
            if (mBackupDetailsList != null && !mBackupDetailsList.isEmpty()) {
                if (mAdapter == null) {
                    mAdapter = new BackupDetailListAdapter(mBackupDetailsList, this);
                }
                if (mAdapter.getCurPosition() == -1) {
                    mBackupDetailsList.get(mSelectedDeviceIndex).setItemChecked(true);
                    mAdapter.setfoucsPosition(mSelectedDeviceIndex);
                }

                alert.setAdapter(mAdapter, null);

                alert.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (mSelectedDeviceIndex != mAdapter.getCurPosition()) {
                                mSelectedDeviceIndex = mAdapter.getCurPosition();
                                mMetaManager.setSelectedDeviceIndex(mSelectedDeviceIndex);
                                mTargetDeviceId = mBackupDetailsList.get(mSelectedDeviceIndex)
                                        .deviceID();
                                mBackupDetailsMap = mMetaManager.getAvailableBackupsByDeviceId(
                                    mTargetDeviceId, list);
                                LOG.d(TAG, "[processRestoreReady] mBackupDetailsMap : "
                                    + (mBackupDetailsMap != null ? mBackupDetailsMap.size() : ""));
                                for (String key : mValidSourceList) {
                                    mMetaManager.setLastOperationStatus(key, false, BackupConstants.LastOperationStatus.NONE);
                                }
                                mSelectedDeviceChange = true;
                                invalidateOptionsMenu();
                                initView();

                            }

                        }
                    });

                alert.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mBackupDetailsList.get(mAdapter.getCurPosition()).setItemChecked(false);
                            mBackupDetailsList.get(mSelectedDeviceIndex).setItemChecked(true);
                            mAdapter.setfoucsPosition(mSelectedDeviceIndex);
                            dialog.cancel();
                        }
                    });
                mAd = alert.create();
                mAd.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // The row's tag is read as its RadioButton, and that button's tag as its
                        // BackupDetails.
                        RadioButton rdbtn = (RadioButton) view.getTag();
                        BackupDetails device = (BackupDetails) rdbtn.getTag();
                        mBackupDetailsList.get(mAdapter.getCurPosition()).setItemChecked(false);
                        device.setItemChecked(true);
                        rdbtn.setChecked(true);
                        mAdapter.setfoucsPosition(position);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                mAd.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mBackupDetailsList.get(mAdapter.getCurPosition()).setItemChecked(false);
                        mBackupDetailsList.get(mSelectedDeviceIndex).setItemChecked(true);
                        mAdapter.setfoucsPosition(mSelectedDeviceIndex);
                        dialog.cancel();
                    }
                });
                mAd.show();
            } else { // No devices found, show toast
                Toast.makeText(this, getString(R.string.backup_not_found_before), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * On Restore button click.
     */
    public synchronized void onRestoreClicked() {

        // A network check with a toast comes before the per-network handling in
        // startRestoreProcess, which repeats the no-connection toast when neither network is
        // found.
        if (networkisAvailable(true)) {
            startRestoreProcess();
        } else {
            if (mMetaManager.isWiFiOnly()) {
                Toast.makeText(
                    ManualRestoreActivity.this,
                    getString(ControlRegionalData.getStringIdByRegion(mContext,
                        R.string.samsung_restore_require_wificonnection)), Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(ManualRestoreActivity.this,
                    getString(R.string.toast_text_data_connectivity_unavaliable), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * In Wi-Fi-only mode only a connected Wi-Fi network counts; otherwise any connected active
     * network does. bToast controls whether the matching toast is shown on failure.
     */
    private boolean networkisAvailable(boolean bToast) {
        boolean isWiFiOnly = mMetaManager.isWiFiOnly();
        
        boolean bNetConn = false;
        ConnectivityManager connManager;
        connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (isWiFiOnly) {
            NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (uWifi != null && uWifi.isConnected()) {
                bNetConn = true;
            } else if (bToast) {
                Toast.makeText(ManualRestoreActivity.this,
                    getString(ControlRegionalData.getStringIdByRegion(mContext,
                        R.string.samsung_restore_require_wificonnection)), Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            NetworkInfo mNetInfo = connManager.getActiveNetworkInfo();
            if (mNetInfo != null && mNetInfo.isConnected()) {
                bNetConn = true;
            } else if (bToast) {
                Toast.makeText(ManualRestoreActivity.this,
                    getString(R.string.toast_text_data_connectivity_unavaliable), Toast.LENGTH_SHORT)
                        .show();
            }

        }
        return bNetConn;
    }

    /**
     * Only tablets get a theme: the dark one on the two device flags shown, the light one
     * otherwise. Phones keep the manifest theme.
     */
    private void setActivityTheme() {
        if (BNRUtil.getIsTablet(this.getResources().getConfiguration())) {
            if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL
                || BackupConstants.DeviceList.IS_DEVICE_KLIMT) {
                this.setTheme(android.R.style.Theme_DeviceDefault);
            } else {
                this.setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Handles the two subscribed event types. RESTORE events update progress summaries and, on
     * finish, per-source results. GET_DETAILS start arms the timeout, and its finish either loads
     * the list, ignores a cancel, or offers a retry.
     */
    @Override
    public void onEventReceived(int serviceType, int status, int rCode, Message msg) {
        if (serviceType == BackupConstants.ServiceType.RESTORE) {
            switch (status) {

                case BackupConstants.Status.OPERATION_PROGRESS:
                    // Because of the OR, the summary is updated unless the restore is both paused
                    // and canceled; for example, paused but not canceled still updates. A negative
                    // progress is never shown.
                    if ((msg.obj != null && !mMetaManager.isPaused()
                        || msg.obj != null && !mMetaManager.isCanceled())
                        && mMetaManager.getProgress(msg.obj.toString()) >= 0) {
                        mSourceKeyPreference.get(msg.obj.toString()).setSummary(
                            getString(R.string.restoring_pref,
                                mMetaManager.getProgress(msg.obj.toString())));
                    }
                    LOG.d(getTag(),
                        "status:202 onEventReceived :  "
                            + "," + "rcode" + rCode + " ," + "msg" + msg.what + "," + " arg1 : "
                            + msg.arg1 + ", arg2 : " + msg.arg2 + " " + ", obj : " + msg.obj);
                    break;
                case BackupConstants.Status.OPERATION_START:
                    LOG.d(getTag(),
                        "status:201 onEventReceived :  "
                            + "," + "rcode" + rCode + " ," + "msg" + msg.what + "," + " arg1 : "
                            + msg.arg1 + ", arg2 : " + msg.arg2 + " " + ", obj : " + msg.obj);

                    break;
                case BackupConstants.Status.OPERATION_PAUSED:

                    LOG.d(getTag(),
                        "status:203"
                            + " onEventReceived :  " + "," + "rcode" + rCode + " " + ",msg"
                            + msg.what + ", arg1 : " + msg.arg1 + ", arg2 : " + msg.arg2
                            + " , obj : " + msg.obj);
                    break;

                case BackupConstants.Status.OPERATION_RESUMED:

                    LOG.d(getTag(),
                        "status:204"
                            + " onEventReceived :  " + "," + "rcode" + rCode + " ," + "msg"
                            + msg.what + "," + " arg1 : " + msg.arg1 + ", arg2 : " + msg.arg2
                            + " , obj : " + msg.obj);

                    break;

                case BackupConstants.Status.OPERATION_FINISHED:

                    // Runs before this source's status changes, so the finishing source still
                    // counts as IN_PROGRESS. The device row therefore stays disabled here, and it
                    // is re-enabled by restoreSuccess, restoreCancelled or restoreFailed when the
                    // last source ends.
                    boolean isWaittingStatus = true;
                    for (String key : mValidSourceList) {

                        if (mMetaManager.getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {

                            isWaittingStatus = false;

                        }
                    }

                    mBackedupDeviceListPreference.setEnabled(isWaittingStatus);

                    if (BackupConstants.ResultCode.SUCCESS == rCode) {

                        restoreSuccess(msg.obj.toString());
                    } else if (BackupConstants.ResultCode.FAIL_USER_CANCELED == rCode
                        && !mMetaManager.isTimeOutCancelled()) {

                        restoreCancelled(msg.obj.toString());

                    } else if (rCode == BackupConstants.ResultCode.FAIL_USER_CANCELED
                        && mMetaManager.isTimeOutCancelled()) {
                        mMetaManager.setTimeOutCancelled(false);
                        mMetaManager.setUIStatus(msg.obj.toString(), BackupConstants.UIStatus.FAILED);
                        mMetaManager.setLastOperationStatus(msg.obj.toString(), false, BackupConstants.LastOperationStatus.FAILED);
                    } else {

                        restoreFailed(msg.obj.toString());

                    }

                    LOG.d(getTag(),
                        "status:205"
                            + " onEventReceived :  " + "," + "rcode" + rCode + " " + ",msg"
                            + msg.what + ", arg1 : " + msg.arg1 + ", arg2 : " + msg.arg2
                            + " , obj : " + msg.obj);
                    break;

                default:
                    break;
            }

        }

        else if (serviceType == BackupConstants.ServiceType.GET_DETAILS) {

            if (BackupConstants.Status.OPERATION_FINISHED == status) {
                LOG.d(getTag(),
                    "status:205"
                        + " onEventReceived :  " + "," + "rcode" + rCode + " " + ",msg" + msg.what
                        + ", arg1 : " + msg.arg1 + ", arg2 : " + msg.arg2 + " , obj : " + msg.obj);

                // Any finish result makes the pending timeout unnecessary.
                removeRemoteTimeoutMessage(REMOTE_BACKUP_DETAIL_TIMEOUT);

                if (rCode == BackupConstants.ResultCode.SUCCESS) {

                    list = (JSONArray) msg.obj;
                    mMetaManager.setBackupList(list);
                    processRestoreReady();

                } else if ((rCode == BackupConstants.ResultCode.FAIL_USER_CANCELED)
                    && mMetaManager.isTimeOutCancelled()) {
                    mMetaManager.setTimeOutCancelled(false);
                    LOG.f(getTag(), "Request cancelled after timeout");
                } else if ((rCode == BackupConstants.ResultCode.FAIL_USER_CANCELED)
                    && !mMetaManager.isTimeOutCancelled()) {
                    LOG.f(getTag(), "Request cancelled by the user");
                } else {
                    mIsBackupDetailFailed = true;
                    backupDetailFailed();
                }
            } else if (BackupConstants.Status.OPERATION_START == status) {
                LOG.d(getTag(),
                    "status:201"
                        + " onEventReceived :  " + "," + "rcode" + rCode + " " + ",msg" + msg.what
                        + ", arg1 : " + msg.arg1 + ", arg2 : " + msg.arg2 + " , obj : " + msg.obj);
                sendRemoteTimeoutMessage(REMOTE_BACKUP_DETAIL_TIMEOUT);
            }
        }

    }

    @Override
    public int[] getTargetEventServiceCodes() {
        return new int[] {
            BackupConstants.ServiceType.GET_DETAILS, BackupConstants.ServiceType.RESTORE
        };
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,  data);
        if (requestCode == SA_REQUEST_ID_VALIDATION) {
            if (resultCode == RESULT_OK) {
                mValidationStatus = 0;
            } else {
                mValidationStatus = 1;
            }
        }
    }
    
    /**
     * Validates the account off the main thread behind a non-cancellable spinner. The request goes
     * out as an activity for result or as a broadcast. The result comes back in mValidationStatus,
     * is stored in MetaManager and decides whether the screen continues.
     */
    private class CheckSamsungAccountValidation extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            LOG.f(getTag(), "onPreExecute...SamsungAccount Validation");
            if (mActivity != null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setMessage(mActivity.getString(R.string.getting_restore_list_text));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LOG.f(getTag(), "doInBackground...SamsungAccount Validation");

            isSupportAidlOnly = BNRUtil.isSupportAidlOnly(mContext);

            if (isSupportAidlOnly) {
                Intent intent = new Intent("com.msc.action.samsungaccount.REQUEST_CHECKLIST_VALIDATION");
                intent.putExtra("client_id", "YOUR_CLIENT_ID");
                intent.putExtra("client_secret", "");
                intent.putExtra("progress_theme", "invisible");
                startActivityForResult(intent, SA_REQUEST_ID_VALIDATION);
            } else {
                Intent intent = new Intent("com.msc.action.VALIDATION_CHECK_REQUEST");
                intent.putExtra("client_id", "YOUR_CLIENT_ID"); // Input your client ID
                intent.putExtra("client_secret", ""); // Input your client secret
                intent.putExtra("mypackage", "com.samsung.android.scloud.backup"); // Input your
                                                                             // package name
                intent.putExtra("OSP_VER", "OSP_02");
                intent.putExtra("MODE", "VALIDATION_CHECK");
                registerSamsungAccountReceiver();
                if (mContext != null) {
                    mContext.sendBroadcast(intent);
                }
            }

            // Polls once a second; after 61 sleeps (count 0 through 60) it gives up, leaving the
            // status at -1. That value is stored and counts as not validated.
            int count = 0;
            while (mValidationStatus == -1) {
                try {
                    if (count <= 60) {
                        Thread.sleep(1000);
                        count++;
                    } else {
                        LOG.i(TAG, "no response from Samsung account");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!isSupportAidlOnly) {
                unregisterSamsungAccountReceiver();
            }
            if (mMetaManager != null) {
                mMetaManager.setVerificationStatus(mValidationStatus);
            }

            // Only status 0 counts as validated; 1 or an unanswered -1 do not.
            return mValidationStatus == 0;
        }

        /**
         * On failure it launches the follow-up screen the receiver prepared, or otherwise shows a
         * connection toast, and then closes. On success it calls onResume directly, because the
         * status is now 0 and the list fetch can start.
         */
        @Override
        protected void onPostExecute(Boolean validated) {
            LOG.f(TAG, "Samsung account Validated :? " + validated);

            try {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                if (!validated) {
                    if (mIntentToStartActivity != null) {
                        mContext.startActivity(mIntentToStartActivity);
                    } else {
                        Toast.makeText(ManualRestoreActivity.this,
                                mContext.getString(R.string.failed_to_connect_to_server),
                                Toast.LENGTH_LONG).show();
                    }
                    finish();
                } else {
                    LOG.f(getTag(), "Call onResume");
                    onResume();
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                finish();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                finish();
            }
        }

        /**
         * The receiver is registered only on the broadcast path, so it is unregistered only there.
         */
        @Override
        protected void onCancelled() {
            if (!isSupportAidlOnly) {
                unregisterSamsungAccountReceiver();
            }
            super.onCancelled();
        }
    }

    /**
     * The receiver is built once and registered on the application context. RESULT_OK with
     * validation_result true sets 0; any other answer sets 1. The check_list bits are only logged.
     * A nonzero check_list turns the received intent into a new-task launch of
     * REQUIRED_PROCESS_ACTION, which onPostExecute starts.
     */
    private void registerSamsungAccountReceiver() {
        if (mSamsungAccountReceiver == null) {
            mSamsungAccountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action, client;
                    int resultCode;
                    if (intent != null) {
                        action = intent.getAction();
                        LOG.d(TAG, "receive intent action is " + action);
                        if (ACTION_SAMSUNG_ACCOUNT_VALIDATION.equals(action)) {
                            resultCode = intent.getIntExtra("result_code", -999);
                            client = intent.getStringExtra("client_id");
                            LOG.d(TAG, "client = " + client + ", result_code = " + resultCode);
                            if (resultCode == RESULT_OK) {
                                Boolean validationResult = intent.getBooleanExtra(
                                        "validation_result", false);
                                LOG.d(TAG, "validation_result = " + validationResult);
                                if (validationResult == true) {
                                    mValidationStatus = 0;
                                } else {
                                    int checkList = intent.getIntExtra("check_list", 0);
                                    if ((checkList & 2) == 2) {
                                        LOG.d(TAG, "validation : require Tnc Agreement");
                                    }
                                    if ((checkList & 4) == 4) {
                                        LOG.d(TAG, "validation : require Name Verification");
                                    }
                                    if ((checkList & 8) == 8) {
                                        LOG.d(TAG, "validation : require E-mail Certificate");
                                    }
                                    if ((checkList & 16) == 16) {
                                        LOG.d(TAG, "validation : need to fill out required fields");
                                    }
                                    if (checkList > 0) {
                                        String processAction = intent
                                                .getStringExtra("REQUIRED_PROCESS_ACTION");
                                        intent.setAction(processAction);
                                        intent.setPackage("com.osp.app.signin"); // the screen it asks for is the account app's own
                                        // The component is cleared so the intent resolves by its
                                        // new action within the set package.
                                        intent.setComponent(null);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        mIntentToStartActivity = intent;
                                    }
                                    mValidationStatus = 1;
                                }
                            } else {
                                String errorMessage = intent.getStringExtra("error_message");
                                LOG.d(TAG, "error_message : " + errorMessage);
                                mValidationStatus = 1;
                            }
                        }
                    }

                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SAMSUNG_ACCOUNT_VALIDATION);
        mContext.registerReceiver(mSamsungAccountReceiver, filter);
    }

    /**
     * Nulling the field makes a second unregister a no-op and forces a fresh receiver on the next
     * register.
     */
    private void unregisterSamsungAccountReceiver() {
        if (mSamsungAccountReceiver != null) {
            mContext.unregisterReceiver(mSamsungAccountReceiver);
            mSamsungAccountReceiver = null;
        }
    }

}
