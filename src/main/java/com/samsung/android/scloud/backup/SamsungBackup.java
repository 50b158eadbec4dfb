/*
 * Settings screen for choosing which data sources to back up, starting or cancelling a backup, and
 * switching automatic backup on or off. onCreate builds a map from each valid source key to its
 * checkbox and restores the screen from MetaManager, which holds the selections, the per-source UI
 * status and the overall activity state that every method here reads and writes. A backup starts
 * from the menu item and goes through a confirmation dialog, a network check and requestBackup,
 * which sends the selected keys to BNRTaskService. Progress and results come back through
 * onEventReceived and update the summaries and the menu. Until an account check has passed, a
 * background task waits for a validation reply and closes the screen if validation fails.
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
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.scloud.backup.AutoBackup.AutoBackupUtil;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.core.BNRPreferenceActivity;
import com.samsung.android.scloud.backup.core.BNRTaskService;
import com.samsung.android.scloud.backup.core.IBNRContext;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.ControlRegionalData;
import com.samsung.android.scloud.backup.util.LOG;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as an IBNRContext, so backup service events reach onEventReceived. The static cancelstatus
 * and first flags, shared by every instance, decide what the single menu item shows.
 */
public class SamsungBackup extends BNRPreferenceActivity implements
        IBNRContext {
    private final String TAG = "SamsungBackup";
    /**
     * Id of the only menu item added here. It starts a backup or cancels one, depending on
     * cancelstatus.
     */
    private static final int MENU_BACKUP_NOW_ID = Menu.FIRST;
    Activity mActivty;
    private Context mContext = null;
    private MetaManager mMetaManager = null;
    private CheckBoxPreference mAutoBackup;
    private CheckBoxPreference mLog;
    private CheckBoxPreference mSms;
    private CheckBoxPreference mMms;
    private CheckBoxPreference mWallpaper;
    private CheckBoxPreference mVIP;
    private CheckBoxPreference mBlackList;
    private CheckBoxPreference mSpam;
    private CheckBoxPreference mCallReject;
    public Dialog mDialog = null;
    /**
     * Recomputed by setSourceList. It is true when no valid source checkbox is checked, including
     * when there are no valid sources, and the backup item is then disabled.
     */
    boolean noneSelected = true;
    /**
     * Set only by enablePreference. While it is true, the HOMESCREEN summary says the default
     * wallpaper cannot be backed up, and that text replaces every time or failure text.
     */
    boolean defaultWallpaper = false;
    public MenuItem backupnowbutton;
    /**
     * Created on the first attempt to back up with nothing selected and reused afterwards, so
     * repeated taps do not queue several toasts.
     */
    Toast t = null;
    /**
     * Maps a source key such as SMS to its checkbox. It holds only keys from the valid source
     * list, so lookups elsewhere rely on keys that came from that list or from the selected list.
     */
    private HashMap<String, CheckBoxPreference> mSourceKeyPreference = new HashMap<String, CheckBoxPreference>();
    /**
     * Valid source keys from MetaManager, in the order their checkboxes are added back to the
     * screen.
     */
    private List<String> mValidSourceList = new ArrayList<String>();
    private static final int SA_REQUEST_ID_VALIDATION = 1;
    private static final String ACTION_SAMSUNG_ACCOUNT_VALIDATION = "com.msc.action.VALIDATION_CHECK_RESPONSE";
    /**
     * Holds whichever of the auto backup dialog or the mobile data dialog was built last.
     */
    private AlertDialog alertdialog = null;
    private AutoBackupUtil backUtil = null;
    /**
     * Shared by the auto backup and mobile data dialogs, and each build replaces it. Each dialog's
     * OK handler reads it back, so it always refers to the checkbox of the dialog built most
     * recently.
     */
    CheckBox checkBox = null;
    /**
     * Result of account validation: -1 while waiting, 0 when valid, 1 when not. The receiver or
     * onActivityResult writes it on the main thread and the background task polls it, hence
     * volatile.
     */
    private volatile int mValidationStatus = -1;
    /**
     * Filled when validation fails with steps still pending: the received intent, retargeted to
     * the required process. onPostExecute starts it before the screen closes.
     */
    private Intent mIntentToStartActivity = null;
    /**
     * Set only just before the validation task starts, so the task's progress dialog appears only
     * in that case.
     */
    private Activity mActivity = null;
    /**
     * Static field. onPreExecute creates it, and onPostExecute dismisses it and sets it back to
     * null.
     */
    private static ProgressDialog mProgressDialog = null;
    private BroadcastReceiver mSamsungAccountReceiver = null;
    /**
     * Chosen in doInBackground. True sends the request as an activity for result; false sends a
     * broadcast with a registered receiver, and only the broadcast path unregisters afterwards.
     */
    private boolean isSupportAidlOnly = false;

    /**
     * A reused instance gets the new intent here, while getIntent still returns the launch intent,
     * so the dialog id is read from this argument. A VIEW action with Dialog_Type shows that
     * dialog, any other non-null action refreshes the list, and a null action does nothing beyond
     * the superclass call.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        int id;
        super.onNewIntent(intent);

        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
                id = intent.getIntExtra("Dialog_Type", -1);
                if (id != -1) {
                    // Remove key to avoid resuming dialog with later intent
                    intent.removeExtra("Dialog_Type");
                    showDialogById(id);
                }
            } else {
                updatePreferenceList();
            }
        }
    }

    /**
     * Returns the activity itself.
     */
    public Context getSamsungBackupContext() {
        return this;
    }

    /**
     * For the two device flags the content view is set again on every rotation, with the same
     * layout for portrait and landscape. Other devices keep the view built in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Must reload layout each time
        switch (newConfig.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            LOG.d(TAG,
                    "onConfigurationChanged : ORIENTATION_PORTRAIT");
            if (BackupConstants.DeviceList.IS_DEVICE_VIENNA) {
                setContentView(R.layout.custom_backup_pref_layout);
            } else if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL) {
                setContentView(R.layout.custom_backup_pref_layout_dark);
            }
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            LOG.d(TAG,
                    "onConfigurationChanged : ORIENTATION_LANDSCAPE");
            if (BackupConstants.DeviceList.IS_DEVICE_VIENNA) {
                setContentView(R.layout.custom_backup_pref_layout);
            } else if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL) {
                setContentView(R.layout.custom_backup_pref_layout_dark);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Refreshes the state each time the screen comes to the front, since a backup may have
     * started, finished or been cancelled while it was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        LOG.f(TAG, "onResume");
        // While a restore is running or being cancelled a backup cannot start, so the screen shows
        // a notice and closes without touching the preferences.
        if (mMetaManager.isActivityRestore()
                || mMetaManager.isActivityCancelingRestore()) {
            String serverBusyMessage = getString(R.string.backup_cannot_backup_while_restoring);
            Toast.makeText(this, serverBusyMessage, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // finish only schedules the close and the method goes on, so the preferences are still
        // refreshed below.
        if (!networkisAvailable(true)) {
            finish();
        }
        updatePreferenceList();
        // The auto backup checkbox always mirrors the stored status, which the auto backup dialog
        // may have changed.
        mAutoBackup.setChecked(mMetaManager.getAutoBackupStatus());
        // Handles a Dialog_Type extra on the launch intent, such as QUOTA_FAILED. Removing the
        // extra afterwards stops a later resume from showing the same dialog again.
        if ((getIntent().getAction() != null)
                && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            int dialogId = getIntent().getIntExtra(
                    "Dialog_Type", -1);
            if (dialogId != -1) {
                // Remove key to avoid resuming dialog with later intent
                getIntent().removeExtra("Dialog_Type");
                showDialogById(dialogId);
            }
        }
    }

    /**
     * Uses reflection to set ViewConfiguration's private static sHasPermanentMenuKey to false. The
     * framework then treats the device as having no hardware menu key, and the action bar shows an
     * overflow button. If the field cannot be reached, the exception is printed and the menu stays
     * as it was.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on first display and after every invalidateOptionsMenu, so the item is rebuilt from the
     * current flags each time. cancelstatus false gives an enabled Back up now item. cancelstatus
     * true with first false gives an enabled Cancel. cancelstatus true with first true, or a
     * cancel already recorded in MetaManager, gives a disabled Cancel while the cancel completes.
     * If no source is checked, the item is disabled whatever its title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The add below replaces this lookup result. Because the menu is rebuilt each time,
        // exactly one item with this id is added.
        backupnowbutton = menu.findItem(MENU_BACKUP_NOW_ID);
        backupnowbutton = menu.add(0, MENU_BACKUP_NOW_ID, 0,
                getString(R.string.samsung_backupnow_title));
        backupnowbutton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if (cancelstatus) {
            backupnowbutton.setTitle(getString(R.string.cancel_backup));
            if (mMetaManager.isActivityCancelingBackup() || first) {
                backupnowbutton.setEnabled(false);
            } else {
                backupnowbutton.setEnabled(true);
            }
        } else {
            backupnowbutton
                    .setTitle(getString(R.string.samsung_backupnow_title));
            backupnowbutton.setEnabled(true);
        }
        setSourceList();
        if (noneSelected == true) {

            backupnowbutton.setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after the auto backup checkbox is clicked and its new state stored. Turning it on shows
     * a confirmation, unless the user earlier ticked the dialog's checkbox, a choice MetaManager
     * keeps. In that case the manager starts at once, and turning the switch off stops it at once.
     */
    void showAutoBackupDialog() {
        if (mAutoBackup.isChecked()
                && (!mMetaManager.getAutoBackupCheckBoxStatus())) {
            backUtil = AutoBackupUtil.getBackupUtilHandler();
            View linearLayout;
            linearLayout = getLayoutInflater().inflate(R.layout.checkbox, null);
            TextView tv;
            String message = mContext.getString(R.string.auto_backup_popup_msg);

            // A region check swaps in the WLAN wording of the message.
            if (ControlRegionalData.isChinaDevice(mContext)) {
                message = mContext
                        .getString(R.string.auto_backup_popup_msg_wlan);
            }
            tv = (TextView) linearLayout.findViewById(R.id.AutoBackupDialogMsg);
            tv.setVisibility(View.VISIBLE);
            tv.setText(message);

            checkBox = (CheckBox) linearLayout
                    .findViewById(R.id.checkboxAutoBackupDialog);
            // The listener only plays a click sound; the checkbox value is read when OK is
            // pressed.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                }
            });

            alertdialog = new AlertDialog.Builder(this)
                    .setTitle(mContext.getString(R.string.auto_backup))
                    .setView(linearLayout)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog,
                                int keyCode, KeyEvent event) {
                            // Back or Home sets the switch and the stored status back to off.
                            // Returning false lets the dialog still handle the key, so Back also
                            // dismisses it.
                            if (((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_BACK))) {
                                mMetaManager.setAutoBackupStatus(false);
                                mAutoBackup.setChecked(false);
                            }
                            return false;
                        }
                    })
                    .setPositiveButton(mContext.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // OK stores the on state and starts the manager. A ticked
                                    // checkbox is recorded, so later switch-ons skip this dialog.
                                    mMetaManager.setAutoBackupStatus(true);
                                    backUtil.startAutoBackupManager(mContext);
                                    if (checkBox.isChecked()) {
                                        mMetaManager
                                                .setAutoBackupCheckBoxStatus(true);
                                    }
                                }
                            })

                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Cancel also unticks the switch, because the click listener
                                    // had already stored the on state before this dialog appeared.
                                    mMetaManager.setAutoBackupStatus(false);
                                    backUtil.stopAutoBackupManager(mContext);
                                    mAutoBackup.setChecked(false);
                                }

                            }).create();

            alertdialog.show();
        } else if (mAutoBackup.isChecked()) {
            // The dialog is remembered, so turning the switch on starts the manager as its OK does.
            AutoBackupUtil.getBackupUtilHandler().startAutoBackupManager(mContext);
        } else {
            // Turning the switch off stops the manager as the dialog's Cancel does.
            AutoBackupUtil.getBackupUtilHandler().stopAutoBackupManager(mContext);
        }
    }

    /**
     * Asks before backing up over mobile data. checkStatus shows it when only a mobile connection
     * is up and no consent is stored. checkStatus then returns false and doPositiveClick stops
     * there, so OK here starts the backup itself.
     */
    private void showData3gDialog() {

        LayoutInflater li = getLayoutInflater();
        View linearLayout = li.inflate(R.layout.checkbox_layout, null);
        checkBox = (CheckBox) linearLayout.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                buttonView.playSoundEffect(SoundEffectConstants.CLICK);
            }
        });
        alertdialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.attention))
                .setView(linearLayout)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        if (((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_BACK))) {
                            mMetaManager.setData3gAskStatus(false);
                        }
                        return false;
                    }
                })
                .setPositiveButton(mContext.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Ticking the checkbox stores consent, so a later checkStatus
                                // returns true on mobile data without asking.
                                if (checkBox.isChecked()) {
                                    mMetaManager.setData3gAskStatus(true);
                                }
                                // Same steps as the BACKUP_NOW branch of doPositiveClick: lock the
                                // sources, show 0% summaries, switch the menu to an enabled
                                // Cancel, then send the request.
                                disablePreference();
                                displayInitialBackingup();
                                cancelstatus = true;
                                first = false;
                                invalidateOptionsMenu();
                                requestBackup();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Cancel clears both the checkbox and any stored consent, and no
                                // backup is started.
                                checkBox.setChecked(false);
                                mMetaManager.setData3gAskStatus(false);
                            }

                        }).create();

        alertdialog.show();
    }

    /**
     * Order matters here. The theme must be set before super.onCreate builds the window.
     * MetaManager must exist before networkisAvailable reads the Wi-Fi-only setting. The
     * preference XML must be loaded before findPreference can find the checkboxes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setActivityTheme();
        super.onCreate(savedInstanceState);
        // On the two device flags the action bar shows the up arrow and the title through display
        // options. Elsewhere only the up arrow is enabled.
        if (BackupConstants.DeviceList.IS_DEVICE_HEAT
                || BackupConstants.DeviceList.IS_DEVICE_K) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mContext = getApplicationContext();
        // MetaManager is a shared instance obtained from the application context. Every later
        // method reads and writes the selections and backup state through it.
        mMetaManager = MetaManager.getInstance(mContext);

        mActivty = this;
        // As in onResume, finish does not stop this method, so the rest of the setup still runs.
        if (!networkisAvailable(true)) {
            finish();
        }

        addPreferencesFromResource(R.xml.samsungbackup_settings);
        if (BackupConstants.DeviceList.IS_DEVICE_VIENNA) {
            setContentView(R.layout.custom_backup_pref_layout);
        } else if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL) {
            setContentView(R.layout.custom_backup_pref_layout_dark);
        }
        LOG.d(TAG,
                "Intent received: " + getIntent().getAction());
        setTitle(getString(R.string.backup_Menu));
        mAutoBackup = (CheckBoxPreference) findPreference("auto_backup");
        mLog = (CheckBoxPreference) findPreference("logcheckBox");
        mSms = (CheckBoxPreference) findPreference("smscheckBox");
        mMms = (CheckBoxPreference) findPreference("mmscheckBox");
        mWallpaper = (CheckBoxPreference) findPreference("wallpapercheckBox");
        mVIP = (CheckBoxPreference) findPreference("viplistcheckBox");
        mBlackList = (CheckBoxPreference) findPreference("blacklistcheckBox");
        mSpam = (CheckBoxPreference) findPreference("spamcheckBox");
        mCallReject = (CheckBoxPreference) findPreference("callrejectcheckBox");

        // Pairs each valid key with its checkbox. The map must be filled before initPref and the
        // click listeners below read it.
        mValidSourceList = mMetaManager.getValidSourceList();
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
                mSourceKeyPreference.put(key, mVIP);
            } else if (key.equals("BLACKLIST")) {
                mSourceKeyPreference.put(key, mBlackList);
            } else if (key.equals("SPAM")) {
                mSourceKeyPreference.put(key, mSpam);
            } else if (key.equals("CALLREJECT")) {
                mSourceKeyPreference.put(key, mCallReject);
            }
        }

        // The SMS and MMS titles are built as the messages string followed by the type in
        // parentheses.
        mSms.setTitle(getString(R.string.messages) + " ("
                + getString(R.string.SMS) + ")");
        mMms.setTitle(getString(R.string.messages) + " ("
                + getString(R.string.MMS) + ")");

        // Runs after the map is filled, because it adds checkboxes back by looking keys up in it.
        initPref();

        getOverflowMenu();

        // Adds one listener per valid source, each capturing its key. When the listener runs the
        // checkbox has already toggled, so isChecked is the new state. That state is stored in
        // MetaManager and passed to buttonStatus.
        for (final String key : mValidSourceList) {
            mSourceKeyPreference.get(key).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            mMetaManager.setSelected(key,
                                    mSourceKeyPreference.get(key).isChecked(),
                                    true);
                            buttonStatus(mSourceKeyPreference.get(key)
                                    .isChecked());
                            return true;
                        }
                    });
        }

        // Stores the new switch state first; showAutoBackupDialog then confirms, starts or stops
        // the manager.
        mAutoBackup
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        mMetaManager.setAutoBackupStatus(mAutoBackup
                                .isChecked());
                        showAutoBackupDialog();
                        return true;
                    }
                });

        // setLastBackupTime runs first, so every source has a summary before the in-progress ones
        // are overwritten below.
        int activityStatus = mMetaManager.getActivityStatus();
        setLastBackupTime();

        // Restores the screen as it was when last left. A running backup gives an enabled Cancel
        // and progress summaries. A cancel in progress gives a disabled Cancel, cancelling
        // summaries and locked checkboxes. Otherwise the menu shows Back up now.
        if (mMetaManager.isActivityBackup(activityStatus)) {
            cancelstatus = true;
            first = false;
            invalidateOptionsMenu();
            displayBackingup();
        } else if (mMetaManager.isActivityCancelingBackup()) {
            cancelstatus = true;
            first = true;
            invalidateOptionsMenu();
            displayCancelling();
            disablePreference();
        } else {
            cancelstatus = false;
            invalidateOptionsMenu();
            setLastBackupTime();
        }

        // A nonzero stored status means the last account check did not pass or none has been
        // recorded. If the quick check passes, the status is reset to 0. Otherwise the background
        // task waits for a validation reply and may close the screen.
        if (mMetaManager.getVerificationStatus() != 0) {
            boolean accountValid = BNRUtil.checkAccountValidation(mContext);
            if (accountValid) {
                mMetaManager.setVerificationStatus(0);
            } else {
                mActivity = this;
                new CheckSamsungAccountValidation().execute();
            }
        }
    }

    /**
     * Receives a source's new checked state. Checking any source is enough to enable the item.
     * Unchecking one rescans all of them, and the item is disabled only when none remain checked.
     * Example: with SMS and MMS checked, unchecking SMS finds MMS still checked, so the item stays
     * as it was.
     */
    private void buttonStatus(boolean status) {

        if (status) {
            backupnowbutton.setEnabled(true);
        } else {
            setSourceList();
            if (noneSelected == true) {
                backupnowbutton.setEnabled(false);
            }
        }
    }

    /**
     * Removes all eight source checkboxes from the screen and adds back only the valid ones, in
     * the order of the valid list. Each one is checked from its stored selection.
     */
    private void initPref() {
        PreferenceScreen screen = (PreferenceScreen) findPreference("screen");
        screen.removePreference(mLog);
        screen.removePreference(mSms);
        screen.removePreference(mMms);
        screen.removePreference(mWallpaper);
        screen.removePreference(mVIP);
        screen.removePreference(mBlackList);
        screen.removePreference(mSpam);
        screen.removePreference(mCallReject);
        for (String key : mValidSourceList) {
            CheckBoxPreference sourcePreference = mSourceKeyPreference.get(key);
            screen.addPreference(sourcePreference);
            sourcePreference.setChecked(mMetaManager.getSelected(key, true));
        }
    }

    /**
     * Only sources still IN_PROGRESS get the cancelling summary and are disabled; finished ones
     * keep their last result.
     */
    private void displayCancelling() {
        for (String key : mMetaManager.getSelectedList(true)) {
            if (mMetaManager
                    .getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                mSourceKeyPreference.get(key).setSummary(
                        getString(R.string.com_pop_cancelling));
                mSourceKeyPreference.get(key).setEnabled(false);
            }
        }
    }

    /**
     * Shows the stored progress percentage for each selected source still in progress.
     */
    private void displayBackingup() {

        for (String key : mMetaManager.getSelectedList(true)) {
            if (mMetaManager.getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                int progress = 0;
                // Negative progress is shown as 0. For example, a stored -1 gives backingup_pref
                // formatted with 0.
                if (mMetaManager.getProgress(key) > 0) {
                    progress = mMetaManager.getProgress(key);
                }
                mSourceKeyPreference.get(key).setSummary(
                        getString(R.string.backingup_pref, progress));
            }
        }
    }

    /**
     * Locks every valid source so the selection cannot change while a backup or cancel runs.
     */
    private void disablePreference() {
        for (String key : mValidSourceList) {
            mSourceKeyPreference.get(key).setEnabled(false);
        }
    }

    /**
     * Shows 0% on every selected source just before the request goes out, ahead of any progress
     * event.
     */
    private void displayInitialBackingup() {
        for (String key : mMetaManager.getSelectedList(true)) {
            mSourceKeyPreference.get(key)
                    .setSummary(getString(R.string.backingup_pref, 0));
        }
    }

    /**
     * Unlocks the sources, with a condition for some of them. HOMESCREEN is disabled and unchecked
     * while the default wallpaper is set. VIPLIST and BLACKLIST are disabled and unchecked until
     * email is signed in. When a condition passes, the box is re-checked from the stored
     * selection; nothing here writes to MetaManager.
     */
    private void enablePreference() {

        for (String key : mValidSourceList) {
            if (key.equals("HOMESCREEN")) {
                CheckBoxPreference wallPaperPreference = mSourceKeyPreference
                        .get(key);
                if (BNRUtil.isWallpaperDefault(mContext)) {
                    // defaultWallpaper also steers the HOMESCREEN summary in setLastBackupTime and
                    // setLastBackupTimeSource.
                    defaultWallpaper = true;
                    wallPaperPreference.setEnabled(false);
                    wallPaperPreference.setChecked(false);
                } else {
                    defaultWallpaper = false;
                    wallPaperPreference.setEnabled(true);
                    wallPaperPreference.setChecked(mMetaManager.getSelected(
                            "HOMESCREEN", true));
                }
            } else if (key.equals("VIPLIST")
                    || key.equals("BLACKLIST")) {
                CheckBoxPreference emailPreference = mSourceKeyPreference
                        .get(key);
                if (!BNRUtil.isEmailLoggedIn(mContext)) {
                    emailPreference.setEnabled(false);
                    emailPreference.setChecked(false);
                } else {
                    emailPreference.setEnabled(true);
                    if (key.equals("VIPLIST")) {
                        emailPreference.setChecked(mMetaManager.getSelected(
                                "VIPLIST", true));
                    }
                    if (key.equals("BLACKLIST")) {
                        emailPreference.setChecked(mMetaManager.getSelected(
                                "BLACKLIST", true));
                    }
                }
            } else {
                mSourceKeyPreference.get(key).setEnabled(true);
            }
        }
    }

    /**
     * Builds each valid source's summary from its stored last backup time and last operation
     * status. A time of 0 means no backup has been recorded and gives the never text; any other
     * time is formatted by getDateStringFromTimeSpan. A FAILED status adds a failure line first.
     * Example: time 0 with FAILED gives backup_backupfailed, a newline, then last_backup_string
     * and never.
     */
    private void setLastBackupTime() {
        for (String key : mValidSourceList) {
            int lastOperationStatus = mMetaManager.getLastOperationStatus(key,
                    true);
            // HOMESCREEN differs only in one way: a default wallpaper replaces all of this with a
            // fixed notice.
            if (key.equals("HOMESCREEN")) {
                if (defaultWallpaper) {
                    mSourceKeyPreference.get(key).setSummary(
                            getString(R.string.default_wallpaper_cannot_be_backed_up));
                } else if (mMetaManager.getLastBackupTime(key) == 0) {
                    if (lastOperationStatus == BackupConstants.LastOperationStatus.FAILED) {
                        mSourceKeyPreference.get(key).setSummary(
                                getString(R.string.backup_backupfailed) + "\n"
                                        + getString(R.string.last_backup_string)
                                        + " " + getString(R.string.never));
                    } else {
                        mSourceKeyPreference.get(key).setSummary(
                                getString(R.string.last_backup_string) + " "
                                        + getString(R.string.never));
                    }
                } else {
                    if (lastOperationStatus == BackupConstants.LastOperationStatus.FAILED) {
                        mSourceKeyPreference
                                .get(key)
                                .setSummary(
                                        getString(R.string.backup_backupfailed)
                                                + "\n"
                                                + getString(R.string.last_backup)
                                                + " "
                                                + mMetaManager
                                                        .getDateStringFromTimeSpan(mMetaManager
                                                                .getLastBackupTime(key)));
                    } else {
                        mSourceKeyPreference
                                .get(key)
                                .setSummary(
                                        getString(R.string.last_backup)
                                                + " "
                                                + mMetaManager
                                                        .getDateStringFromTimeSpan(mMetaManager
                                                                .getLastBackupTime(key)));
                    }
                }
            } else {
                if (mMetaManager.getLastBackupTime(key) == 0) {
                    if (lastOperationStatus == BackupConstants.LastOperationStatus.FAILED) {
                        mSourceKeyPreference.get(key).setSummary(
                                getString(R.string.backup_backupfailed) + "\n"
                                        + getString(R.string.last_backup_string)
                                        + " " + getString(R.string.never));
                    } else {
                        mSourceKeyPreference.get(key).setSummary(
                                getString(R.string.last_backup_string) + " "
                                        + getString(R.string.never));
                    }
                } else {
                    if (lastOperationStatus == BackupConstants.LastOperationStatus.FAILED) {
                        mSourceKeyPreference
                                .get(key)
                                .setSummary(
                                        getString(R.string.backup_backupfailed)
                                                + "\n"
                                                + getString(R.string.last_backup)
                                                + " "
                                                + mMetaManager
                                                        .getDateStringFromTimeSpan(mMetaManager
                                                                .getLastBackupTime(key)));
                    } else {
                        mSourceKeyPreference
                                .get(key)
                                .setSummary(
                                        getString(R.string.last_backup)
                                                + " "
                                                + mMetaManager
                                                        .getDateStringFromTimeSpan(mMetaManager
                                                                .getLastBackupTime(key)));
                    }
                }
            }
        }
    }

    /**
     * Same summary rules as setLastBackupTime, but for one source, with success taken from the
     * finished event instead of the stored status. backupFailed stores FAILED only after this
     * returns.
     */
    private void setLastBackupTimeSource(String key, boolean bSuccess) {
        if (key.equals("HOMESCREEN")) {
            if (defaultWallpaper) {
                mSourceKeyPreference.get(key).setSummary(
                        getString(R.string.default_wallpaper_cannot_be_backed_up));
            } else if (mMetaManager.getLastBackupTime(key) == 0) {
                if (!bSuccess) {
                    mSourceKeyPreference.get(key).setSummary(
                            getString(R.string.backup_backupfailed) + "\n"
                                    + getString(R.string.last_backup_string)
                                    + " " + getString(R.string.never));
                } else {
                    mSourceKeyPreference.get(key).setSummary(
                            getString(R.string.last_backup_string) + " "
                                    + getString(R.string.never));
                }
            } else {
                if (!bSuccess) {
                    mSourceKeyPreference
                            .get(key)
                            .setSummary(
                                    getString(R.string.backup_backupfailed)
                                            + "\n"
                                            + getString(R.string.last_backup)
                                            + " "
                                            + mMetaManager
                                                    .getDateStringFromTimeSpan(mMetaManager
                                                            .getLastBackupTime(key)));
                } else {
                    mSourceKeyPreference
                            .get(key)
                            .setSummary(
                                    getString(R.string.last_backup)
                                            + " "
                                            + mMetaManager
                                                    .getDateStringFromTimeSpan(mMetaManager
                                                            .getLastBackupTime(key)));
                }
            }
        } else {
            if (mMetaManager.getLastBackupTime(key) == 0) {
                if (!bSuccess) {
                    mSourceKeyPreference.get(key).setSummary(
                            getString(R.string.backup_backupfailed) + "\n"
                                    + getString(R.string.last_backup_string)
                                    + " " + getString(R.string.never));
                } else {
                    mSourceKeyPreference.get(key).setSummary(
                            getString(R.string.last_backup_string) + " "
                                    + getString(R.string.never));
                }
            } else {
                if (!bSuccess) {
                    mSourceKeyPreference.get(key).setSummary(
                            getString(R.string.backup_backupfailed) + "\n"
                                    + getString(R.string.last_backup) + " "
                                    + mMetaManager
                                            .getDateStringFromTimeSpan(mMetaManager
                                                    .getLastBackupTime(key)));
                } else {
                    mSourceKeyPreference
                            .get(key)
                            .setSummary(
                                    getString(R.string.last_backup)
                                            + " "
                                            + mMetaManager
                                                    .getDateStringFromTimeSpan(mMetaManager
                                                            .getLastBackupTime(key)));
                }
            }
        }
    }

    /**
     * Recomputes noneSelected from the checkboxes on screen, not from MetaManager, so it reflects
     * the latest click.
     */
    private void setSourceList() {
        noneSelected = true;
        for (String key : mValidSourceList) {
            if (mSourceKeyPreference.get(key).isChecked()) {
                noneSelected = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.f(TAG, "onPause");
        // The last shown dialog is dismissed only while MetaManager's paused flag is set. The
        // cancel paths clear that flag before acting.
        if (mMetaManager.isPaused() && mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static, so these survive activity recreation and are shared by every instance in the
     * process. cancelstatus true means a backup or cancel is under way, and the menu item acts as
     * Cancel. first true, together with cancelstatus, disables that Cancel because a cancel has
     * already been sent.
     */
    static boolean cancelstatus = false;
    static boolean first = false;

    /**
     * One item serves both actions. In Cancel mode it clears the paused flag, asks the service to
     * cancel in-progress sources and disables itself. Otherwise it asks for confirmation, unless
     * nothing is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;

        switch (item.getItemId()) {
        case MENU_BACKUP_NOW_ID:
            if (cancelstatus) {
                mMetaManager.setPaused(false);
                requestAllCancelBackup();
                displayCancelling();
                cancelstatus = true;
                first = true;
                invalidateOptionsMenu();
            } else {
                setSourceList();
                if (noneSelected == true) {
                    if (t == null) {
                        t = Toast.makeText(this, getString(R.string.samsung_backup_options_summary), Toast.LENGTH_SHORT);
                    }
                    // The toast is shown only when its view is not already on screen, so repeated
                    // taps during its duration show it once.
                    if (t != null && !t.getView().isShown()) {
                        t.show();
                        LOG.e("SamsungBackup", "t.getView().isShown() = " + t.getView().isShown(), null);
                    }
                } else {
                    showDialogById(BackupConstants.DIALOG.BACKUP_NOW);
                }
            }
            break;
        case android.R.id.home:
            finish();
            break;
        default:
            returnVal = super.onOptionsItemSelected(item);
            break;
        }

        return returnVal;
    }

    /**
     * Only tablets change theme here: the dark device default for the two device flags, the light
     * one otherwise. Phones keep their existing theme.
     */
    private void setActivityTheme() {
        if (BNRUtil
                .getIsTablet(getResources().getConfiguration())) {
            if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL
                    || BackupConstants.DeviceList.IS_DEVICE_KLIMT) {
                setTheme(android.R.style.Theme_DeviceDefault);
            } else {
                setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
        }
    }

    /**
     * Builds and shows the dialog for an id from BackupConstants.DIALOG, and keeps it in mDialog
     * so onPause can dismiss it. Only the three ids below are handled. Any other, including one
     * arriving through a Dialog_Type extra, throws.
     */
    public void showDialogById(int id) {
        switch (id) {
        case BackupConstants.DIALOG.BACKUP_NOW:
            // Confirming here leads to doPositiveClick, which checks the network before requesting
            // the backup.
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.samsung_backupnow_title))
                    .setMessage(getString(R.string.backup_popup))
                    .setPositiveButton(
                            getString(R.string.samsung_back_up),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    doPositiveClick(BackupConstants.DIALOG.BACKUP_NOW);
                                }
                            })
                    .setNegativeButton(
                            getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    doNegativeClick(BackupConstants.DIALOG.BACKUP_NOW);
                                }
                            }).create();
            break;
        case BackupConstants.DIALOG.QUOTA_FAILED:
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.quota_failed_notification_title))
                    .setMessage(getString(R.string.quota_failed_notification_message))
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    doPositiveClick(BackupConstants.DIALOG.QUOTA_FAILED);
                                }
                            }).create();
            break;
        case BackupConstants.DIALOG.INSUFFICIENT_SPACE:
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(
                            getString(R.string.server_notification_title))
                    .setMessage(
                            getString(R.string.server_notification_desc_popup))
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    doPositiveClick(BackupConstants.DIALOG.QUOTA_FAILED);
                                }
                            }).create();
            break;
        default:
            throw new RuntimeException("Not defined dialog ID!");
        }

        mDialog.show();
    }

    /**
     * Sends an OPERATION_CANCEL request carrying only the selected sources still IN_PROGRESS. It
     * then records the canceling state and starts the cancel notification for the same list. count
     * always equals the list size, so toArray fills the array exactly; with nothing in progress,
     * an empty array is still sent.
     */
    private void requestAllCancelBackup() {
        Intent i = new Intent("OPERATION_CANCEL");
        i.setClass(this, BNRTaskService.class);
        String[] mSourceArr;
        int count = 0;
        ArrayList<String> cancelList = new ArrayList<String>();
        for (String key : mMetaManager.getSelectedList(true)) {
            if (mMetaManager
                    .getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                count++;
                cancelList.add(key);
            }
        }

        mSourceArr = new String[count];
        i.putExtra("SOURCE_LIST", cancelList.toArray(mSourceArr));
        startService(i);
        mMetaManager.setActivityCancelingBackup();
        startNotificationService(true, mSourceArr);
    }

    /**
     * Sends REQUEST_BACKUP with every selected source. The selected list is fetched three times,
     * so the array size, its contents and the keys marked below all assume the list does not
     * change in between.
     */
    private void requestBackup() {
        Intent i = new Intent("REQUEST_BACKUP");
        i.setClass(this, BNRTaskService.class);

        String[] mSourceArr = new String[mMetaManager
                .getSelectedList(true).size()];

        i.putExtra("SOURCE_LIST",
                mMetaManager.getSelectedList(true).toArray(
                        mSourceArr));
        // TRIGGER marks this backup as started by the user.
        i.putExtra("TRIGGER", "user");
        startService(i);

        // Marked after the request is sent. displayBackingup, displayCancelling and the finish
        // handlers all look for IN_PROGRESS.
        for (String key : mMetaManager.getSelectedList(true)) {
            mMetaManager.setUIStatus(key, BackupConstants.UIStatus.IN_PROGRESS);
        }

        mMetaManager.setActivityBackup();
        startNotificationService(false, mSourceArr);
    }

    /**
     * The same source array goes to NotificationService, with the type chosen by the flag:
     * CANCEL_NOTIFICATION when cancelling, BACKUP when starting.
     */
    private void startNotificationService(boolean isCancelTrue,
            String[] sourceList) {
        Intent i = new Intent();
        i.setClass(this, NotificationService.class);
        i.putExtra("SOURCE_LIST", sourceList);
        i.putExtra(
                "Notification Type",
                isCancelTrue ? BackupConstants.ServiceType.CANCEL_NOTIFICATION : BackupConstants.ServiceType.BACKUP);
        startService(i);
    }

    /**
     * Looks the checkboxes up again, then shows the state for the current activity status. Unlike
     * onCreate, the idle branch also unlocks the sources and clears cancelstatus. A backup that
     * ended while the screen was hidden therefore leaves the screen ready for a new one.
     */
    private void updatePreferenceList() {
        mAutoBackup = (CheckBoxPreference) findPreference("auto_backup");
        mLog = (CheckBoxPreference) findPreference("logcheckBox");
        mSms = (CheckBoxPreference) findPreference("smscheckBox");
        mMms = (CheckBoxPreference) findPreference("mmscheckBox");
        mWallpaper = (CheckBoxPreference) findPreference("wallpapercheckBox");
        mVIP = (CheckBoxPreference) findPreference("viplistcheckBox");
        mBlackList = (CheckBoxPreference) findPreference("blacklistcheckBox");
        mSpam = (CheckBoxPreference) findPreference("spamcheckBox");
        mCallReject = (CheckBoxPreference) findPreference("callrejectcheckBox");

        int activityStatus = mMetaManager.getActivityStatus();

        LOG.i(TAG, "updatePreferenceList : activityStatus - "
                + activityStatus);

        if (mMetaManager.isActivityBackup(activityStatus)) {
            displayBackingup();
            disablePreference();
        } else if (mMetaManager.isActivityCancelingBackup()) {
            displayCancelling();
            disablePreference();
        } else {
            cancelstatus = false;
            invalidateOptionsMenu();
            enablePreference();
            setLastBackupTime();
        }

    }

    /**
     * For BACKUP_NOW, a backup starts only if checkStatus passes and MetaManager reports no
     * timed-out cancel. The UI is switched first, so the sources are locked before the request is
     * sent. For STOP_BACKUP it does what the Cancel menu item does, but only if a backup is
     * recorded as running.
     */
    public void doPositiveClick(int type) {
        LOG.i(TAG,
                "doPositiveClick: On OK Button Click");
        if (type == BackupConstants.DIALOG.BACKUP_NOW) {
            if (checkStatus()) {
                // A timed-out cancel shows a server busy notice instead of starting a backup.
                if (mMetaManager.isTimeOutCancelled()) {
                    String serverBusyMessage = getString(R.string.server_busy_message);
                    Toast.makeText(this, serverBusyMessage, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    displayInitialBackingup();
                    disablePreference();
                    cancelstatus = true;
                    first = false;
                    invalidateOptionsMenu();
                    requestBackup();
                }
            }
        } else if (type == BackupConstants.DIALOG.STOP_BACKUP) {
            if (mMetaManager.isActivityBackup()) {
                mMetaManager.setPaused(false);
                requestAllCancelBackup();
                displayCancelling();
                cancelstatus = true;
                first = true;
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * RETRY_BACKUP resets the recorded activity to none. STOP_BACKUP only clears the paused flag,
     * so the running backup goes on.
     */
    public void doNegativeClick(int type) {
        LOG.i(TAG,
                "doNegativeClick: On Cancel Click");
        if (type == BackupConstants.DIALOG.RETRY_BACKUP) {
            mMetaManager.setActivityNone();
        } else if (type == BackupConstants.DIALOG.STOP_BACKUP) {
            LOG.i(
                    TAG,
                    "Do nothing");
            mMetaManager.setPaused(false);
        }
    }

    /**
     * Decides whether a backup may start now. A connected Wi-Fi network returns true. A mobile
     * connection with Wi-Fi-only off returns the stored consent; when there is none, it shows the
     * mobile data dialog, whose OK starts the backup itself. With neither, the else branch prompts
     * for Wi-Fi and returns false.
     */
    boolean checkStatus() {
        boolean value;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo uWifi = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo uMobile = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (uWifi != null && uWifi.isConnected()) {
            value = true;
        } else if (uMobile != null && uMobile.isConnected()
                && !mMetaManager.isWiFiOnly()) {
            // Returning the stored consent lets doPositiveClick go straight on when the user
            // earlier chose not to be asked again.
            value = mMetaManager.getData3gAskStatus();
            if (!value) {
                showData3gDialog();
            }
        } else {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi is switched on and the access point list is requested by broadcast, with
            // show_dialog_once, so the user can connect and try again.
            wifiManager.setWifiEnabled(true);
            setLastBackupTime();
            Intent intent = new Intent("android.net.wifi.SHOW_AP_LIST_DIALOG");
            intent.putExtra("show_dialog_once", true);
            mContext.sendBroadcast(intent);
            Toast.makeText(
                    this,
                    getString(ControlRegionalData.getStringIdByRegion(mContext,
                            R.string.samsung_backup_require_wificonnection)),
                    Toast.LENGTH_LONG).show();
            // Resets the recorded activity so nothing stays marked as running.
            mMetaManager.setActivityNone();
            value = false;
        }

        return value;
    }

    /**
     * In Wi-Fi-only mode only a connected Wi-Fi network counts; otherwise any connected active
     * network does. With bToast set, a notice matching the mode appears when there is no
     * connection. Example: Wi-Fi-only with just mobile data connected returns false and shows the
     * Wi-Fi notice.
     */
    private boolean networkisAvailable(boolean bToast) {
        boolean bNetConn = false;

        boolean bNetType = mMetaManager.isWiFiOnly();
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (bNetType == true) {
            NetworkInfo uWifi = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (uWifi != null && uWifi.isConnected()) {
                bNetConn = true;
            } else {
                if (bToast) {
                    Toast.makeText(
                            this,
                            getString(ControlRegionalData
                                    .getStringIdByRegion(
                                            mContext,
                                            R.string.samsung_backup_require_wificonnection)),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Any connection type counts here, including mobile data.
            NetworkInfo mNetInfo = connManager.getActiveNetworkInfo();
            if (mNetInfo != null && mNetInfo.isConnected()) {
                bNetConn = true;
            } else {
                if (bToast) {
                    Toast.makeText(
                            this,
                            getString(R.string.toast_text_data_connectivity_unavaliable),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        return bNetConn;
    }

    /**
     * Handles one finished source. Its UI status becomes NONE and the remaining selected sources
     * are scanned. Only when none is still IN_PROGRESS does the menu return to Back up now and the
     * sources unlock. Example: with SMS and MMS running, SMS finishing keeps the Cancel item; once
     * MMS finishes too, the item switches back.
     */
    private void backupSuccess(String source) {
        LOG.d(getTag(),
                "backupSuccess");
        boolean backupStatus = false;

        mMetaManager.setUIStatus(source, BackupConstants.UIStatus.NONE);

        for (String key : mMetaManager.getSelectedList(true)) {
            if (mMetaManager
                    .getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                backupStatus = true;
            }
        }
        if (!backupStatus) {
            cancelstatus = false;
            invalidateOptionsMenu();
            enablePreference();
        }
        // The summary shows the last backup time directly, without the never or failed variants.
        mSourceKeyPreference
                .get(source)
                .setSummary(
                        getString(R.string.last_backup)
                                + " "
                                + mMetaManager
                                        .getDateStringFromTimeSpan(mMetaManager
                                                .getLastBackupTime(source)));

        // Stored after the summary is set, so later setLastBackupTime calls show success.
        mMetaManager.setLastOperationStatus(source, true, BackupConstants.LastOperationStatus.SUCCESS);
    }

    /**
     * Same completion check as backupSuccess. The summary uses the success form and no new last
     * operation status is stored, so the previous stored result stays.
     */
    private void backupCancelled(String source) {
        LOG.d(getTag(),
                "backupCancelled");
        boolean backupStatus = false;

        mMetaManager.setUIStatus(source, BackupConstants.UIStatus.NONE);

        for (String key : mMetaManager.getSelectedList(true)) {
            if (mMetaManager
                    .getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                backupStatus = true;
            }
        }

        if (!backupStatus) {
            cancelstatus = false;
            invalidateOptionsMenu();
            enablePreference();
        }
        setLastBackupTimeSource(source, true);
    }

    private void backupFailed(String source) {
        LOG.d(getTag(),
                "backupFailed");
        boolean backupStatus = false;

        // FAILED is not IN_PROGRESS, so a failed source counts as done in the scan below.
        mMetaManager
                .setUIStatus(source, BackupConstants.UIStatus.FAILED);

        for (String key : mMetaManager.getSelectedList(true)) {
            if (mMetaManager
                    .getUIStatus(key) == BackupConstants.UIStatus.IN_PROGRESS) {
                backupStatus = true;
            }
        }
        if (!backupStatus) {
            cancelstatus = false;
            invalidateOptionsMenu();
            enablePreference();
        }
        setLastBackupTimeSource(source, false);

        // Stored last, after setLastBackupTimeSource has already shown the failure from its
        // argument.
        mMetaManager.setLastOperationStatus(source, true, BackupConstants.LastOperationStatus.FAILED);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Only BACKUP service events are handled, matching getTargetEventServiceCodes. msg.obj carries
     * the source key. Progress events refresh that source's summary. Finished events are routed by
     * result code to success, user cancel or failure handling. Start, pause and resume are only
     * logged.
     */
    @Override
    public void onEventReceived(int serviceType, int status, int rCode,
            Message msg) {
        if (serviceType == BackupConstants.ServiceType.BACKUP) {
            switch (status) {
            case BackupConstants.Status.OPERATION_START:
                LOG.d(getTag(),
                        "status:201"
                                + " onEventReceived :  "
                                + ",rcode" + rCode + " "
                                + ",msg" + msg.what + ", arg1 : " + msg.arg1
                                + ", arg2 : " + msg.arg2 + " , obj : "
                                + msg.obj);
                break;
            case BackupConstants.Status.OPERATION_PROGRESS:
                // Needs a key and a non-negative stored progress. The percentage comes from
                // MetaManager, not from the message.
                if (msg.obj != null
                        && mMetaManager.getProgress(msg.obj.toString()) >= 0) {
                    mSourceKeyPreference
                            .get(msg.obj.toString())
                            .setSummary(
                                    getString(
                                            R.string.backingup_pref,
                                            mMetaManager.getProgress(msg.obj
                                                    .toString())));
                }
                LOG.d(getTag(),
                        "status:202"
                                + " onEventReceived :  "
                                + ",rcode" + rCode + " "
                                + ",msg" + msg.what + ", arg1 : " + msg.arg1
                                + ", arg2 : " + msg.arg2 + " , obj : "
                                + msg.obj);
                break;
            case BackupConstants.Status.OPERATION_PAUSED:
                LOG.d(getTag(),
                        "status:203"
                                + " onEventReceived :  "
                                + ",rcode" + rCode + " "
                                + ",msg" + msg.what + ", arg1 : " + msg.arg1
                                + ", arg2 : " + msg.arg2 + " , obj : "
                                + msg.obj);
                break;
            case BackupConstants.Status.OPERATION_RESUMED:
                LOG.d(getTag(),
                        "status:204"
                                + " onEventReceived :  "
                                + ",rcode" + rCode + " "
                                + ",msg" + msg.what + ", arg1 : " + msg.arg1
                                + ", arg2 : " + msg.arg2 + " , obj : "
                                + msg.obj);
                break;
            case BackupConstants.Status.OPERATION_FINISHED:
                LOG.d(getTag(),
                        "status:205"
                                + " onEventReceived :  "
                                + ",rcode" + rCode + " "
                                + ",msg" + msg.what + ", arg1 : " + msg.arg1
                                + ", arg2 : " + msg.arg2 + " , obj : "
                                + msg.obj);
                if (rCode == BackupConstants.ResultCode.SUCCESS) {
                    // Each branch clears the source's in-progress state, so whichever source
                    // finishes last restores the menu.
                    backupSuccess(msg.obj.toString());
                } else if (rCode == BackupConstants.ResultCode.FAIL_USER_CANCELED) {
                    backupCancelled(msg.obj.toString());
                } else {
                    backupFailed(msg.obj.toString());
                }
                LOG.d(getTag(),
                        "status:205"
                                + " onEventReceived :  "
                                + ",rcode" + rCode + " "
                                + ",msg" + msg.what + ", arg1 : " + msg.arg1
                                + ", arg2 : " + msg.arg2 + " , obj : "
                                + msg.obj);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Subscribes this screen to BACKUP events only.
     */
    @Override
    public int[] getTargetEventServiceCodes() {
        return new int[] { BackupConstants.ServiceType.BACKUP };
    }

    /**
     * The null check makes a second call do nothing, so the task's normal end and onCancelled can
     * both call it.
     */
    private void unregisterSamsungAccountReceiver() {
        // Samsung Account Validation check
        if (mSamsungAccountReceiver != null) {
            mContext.unregisterReceiver(mSamsungAccountReceiver);
            mSamsungAccountReceiver = null;
        }
    }

    /**
     * Creates the receiver once and registers it on the application context for the validation
     * response action. The receiver only turns the response into mValidationStatus and, when steps
     * are pending, mIntentToStartActivity. The waiting task reads both.
     */
    private void registerSamsungAccountReceiver() {
        // Samsung Account Validation check
        if (mSamsungAccountReceiver == null) {
            mSamsungAccountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        LOG.d(TAG,
                                "receive intent action is "
                                        + action);
                        if (ACTION_SAMSUNG_ACCOUNT_VALIDATION.equals(action)) {
                            // With -999 as the default, a missing result_code never equals
                            // RESULT_OK, which is -1, and falls to the error branch.
                            int resultCode = intent.getIntExtra("result_code",
                                    -999);
                            String clientId = intent.getStringExtra("client_id");
                            LOG.d(TAG,
                                    "client = " + clientId
                                            + ", result_code = " + resultCode);
                            if (resultCode == Activity.RESULT_OK) {
                                Boolean validationResult = intent
                                        .getBooleanExtra("validation_result",
                                                false);
                                LOG.d(TAG,
                                        "validation_result = "
                                                + validationResult);
                                if (validationResult == true) {
                                    mValidationStatus = 0;
                                } else {
                                    // Each known bit of check_list is only logged; any positive
                                    // value means further steps are required.
                                    int checkList = intent.getIntExtra(
                                            "check_list", 0x0);
                                    if ((checkList & 0x2) == 0x2) {
                                        LOG.d(TAG,
                                                "validation : require Tnc Agreement");
                                    }
                                    if ((checkList & 0x4) == 0x4) {
                                        LOG.d(TAG,
                                                "validation : require Name Verification");
                                    }
                                    if ((checkList & 0x8) == 0x8) {
                                        LOG.d(TAG,
                                                "validation : require E-mail Certificate");
                                    }
                                    if ((checkList & 0x10) == 0x10) {
                                        LOG.d(TAG,
                                                "validation : need to fill out required fields");
                                    }
                                    // The received intent is reused: its action becomes
                                    // REQUIRED_PROCESS_ACTION and its component is cleared, so the
                                    // action resolves within the package set below. NEW_TASK is
                                    // needed because the intent is started from the application
                                    // context.
                                    if (checkList > 0) {
                                        String requiredProcessAction = intent
                                                .getStringExtra("REQUIRED_PROCESS_ACTION");
                                        intent.setAction(requiredProcessAction);
                                        intent.setPackage("com.osp.app.signin"); // the screen it asks for is the account app's own
                                        intent.setComponent(null);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        mIntentToStartActivity = intent;
                                    }
                                    // Any reply that is not a positive validation ends the wait
                                    // with status 1.
                                    mValidationStatus = 1;
                                }
                            } else {
                                String errorMessage = intent
                                        .getStringExtra("error_message");
                                LOG.d(TAG,
                                        "error_message : " + errorMessage);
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
     * Runs the account validation. The progress dialog covers the screen while the background
     * method sends a request and polls mValidationStatus. onPostExecute then closes the screen
     * unless validation passed.
     */
    private class CheckSamsungAccountValidation extends
            AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            LOG.f(getTag(),
                    "onPreExecute...SamsungAccount Validation");
            if (mActivity != null) {
                mProgressDialog = new ProgressDialog(mActivity);

                mProgressDialog.setMessage(mActivity
                        .getString(R.string.getting_restore_list_text));
                mProgressDialog.setIndeterminate(true);
                // The user cannot dismiss the dialog with Back while waiting.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            LOG.f(getTag(),
                    "doInBackground...SamsungAccount Validation");
            // Chooses the request path: an activity for result, answered in onActivityResult, or a
            // broadcast, answered by the registered receiver.
            isSupportAidlOnly = BNRUtil.isSupportAidlOnly(mContext);
            if (isSupportAidlOnly) {
                Intent intent = new Intent(
                        "com.msc.action.samsungaccount.REQUEST_CHECKLIST_VALIDATION");
                intent.putExtra("client_id", "YOUR_CLIENT_ID");
                intent.putExtra("client_secret", "");
                intent.putExtra("progress_theme", "invisible");

                startActivityForResult(intent, SA_REQUEST_ID_VALIDATION);
            } else {
                Intent intent = new Intent(
                        "com.msc.action.VALIDATION_CHECK_REQUEST");
                intent.putExtra("client_id", "YOUR_CLIENT_ID");
                intent.putExtra("client_secret", "");
                intent.putExtra("mypackage", "com.samsung.android.scloud.backup");
                intent.putExtra("OSP_VER", "OSP_02");
                intent.putExtra("MODE", "VALIDATION_CHECK");

                // Samsung Account Validation check
                registerSamsungAccountReceiver();
                if (mContext != null) {
                    mContext.sendBroadcast(intent);
                }
            }

            // Wait up to about a minute for the validation response
            int count = 0;
            // Polls once a second. count runs from 0 to 60, so there are up to 61 sleeps, roughly
            // 61 seconds, before the loop gives up with the status still -1.
            while (mValidationStatus == -1) {
                try {
                    if (count <= 60) {
                        Thread.sleep(1000);
                        count++;
                    } else {
                        LOG.i(
                                TAG,
                                "no response from Samsung account");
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
                // The final status is stored. After a timeout -1 is stored, and since only 0 skips
                // the check, onCreate runs it again next time.
                mMetaManager.setVerificationStatus(mValidationStatus);
            }
            // Only 0 counts as validated; 1 and a timeout's -1 both give false.
            return mValidationStatus == 0;
        }

        @Override
        protected void onPostExecute(Boolean validated) {
            LOG.f(TAG,
                    "Samsung account Validated :? " + validated);
            try {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // On failure the required process is started if the receiver supplied one;
                // otherwise a connection failure notice is shown. Either way this screen closes.
                if (validated == false) {
                    if (mIntentToStartActivity != null) {
                        mContext.startActivity(mIntentToStartActivity);
                    } else {
                        Toast.makeText(SamsungBackup.this,
                                mContext.getString(R.string.failed_to_connect_to_server), Toast.LENGTH_LONG)
                                .show();
                    }

                    SamsungBackup.this.finish();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                SamsungBackup.this.finish();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                SamsungBackup.this.finish();
            }
        }

        /**
         * Unregisters the receiver on the broadcast path, because the cleanup in doInBackground
         * may not have run.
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
     * Handles the reply on the activity path of the validation request. RESULT_OK sets status 0
     * and any other result sets 1; either value ends the background wait.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case SA_REQUEST_ID_VALIDATION:
            if (resultCode == Activity.RESULT_OK) {
                mValidationStatus = 0;
            } else {
                mValidationStatus = 1;
            }
            break;
        }
    }
}
