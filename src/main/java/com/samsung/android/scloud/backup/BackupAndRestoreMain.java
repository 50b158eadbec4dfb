/*
 * Runs a setup-wizard screen with two check boxes: one to restore from a cloud backup and one to
 * turn on automatic backup. When restore is checked, Next confirms there is a usable network,
 * opening the Wi-Fi picker if there is none. It then asks BNRTaskService for the backup details
 * and shows a spinner while it waits. Service events arrive in onEventReceived. A start event arms
 * a three-minute timeout on mHandler. A successful finish builds the backup list on a worker
 * thread and opens SetupWizardRestoreActivity when the spinner is dismissed. A failed finish or
 * the timeout offers a retry. The activity finishes with RESULT_OK or RESULT_CANCELED for the
 * caller.
 */
package com.samsung.android.scloud.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.core.BNRActivity;
import com.samsung.android.scloud.backup.core.BNRTaskService;
import com.samsung.android.scloud.backup.core.IBNRContext;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.ControlRegionalData;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BackupAndRestoreMain extends BNRActivity implements IBNRContext {

	/**
	 * Raw system UI flag values; setIndicatorTransparency ORs them together, giving 1024 | 4096 =
	 * 5120.
	 */
	private static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 1024;
    private static final int SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND = 4096;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the Wi-Fi picker and the
	 * restore screen apart by them.
	 */
	private static final int WIFI_SETUP_ACTIVITY = 1004;
    private static final int RESULT_SETUP_WIZARD_RESTORE = 1005;
    private static final String TAG = "BackupAndRestoreMain";
	private Context mContext = null;
	CheckBox  mRestoreCheckBox = null;
	CheckBox  mAutoBackupCheckBox = null;
	private List<BackupDetails> mBackupDetailsList = null;
	private MetaManager mMetaManager = null;

	boolean bSelected = false;
	private boolean bRestoreFailed = false;
	/**
	 * Set by the spinner's Cancel button and cleared by getDetail; the dismiss listener reads it
	 * so a cancelled fetch never opens the restore screen.
	 */
	private boolean mBackupDetailProgressDialogCancelled = false;	
	/**
	 * Created once in onCreate and reused for every fetch, so each show must reset the listeners a
	 * previous fetch left on it.
	 */
	public ProgressDialog mBackupDetailProgressDialog;

	/**
	 * Backups from the last successful fetch, replaced in onEventReceived and handed to
	 * MetaManager and the restore screen.
	 */
	private JSONArray list=new JSONArray();

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		LOG.i(TAG, "[BackupAndRestoreMain] onNewIntent is arrived. : " + action);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// setContentView below inflates new check boxes, so their states are read from the old
		// views first and copied onto the new ones.
		boolean isRestoreChk = mRestoreCheckBox.isChecked();
		boolean isAutobackupChk = mAutoBackupCheckBox.isChecked();

		SetViewToactivity();

		initViews();
		mRestoreCheckBox.setChecked(isRestoreChk);
		mAutoBackupCheckBox.setChecked(isAutobackupChk);
	}
	
	
	/**
	 * The first matching branch wins, so the order matters: a device for which isViewType_H holds
	 * gets the _h layout even if it also has one of the flags tested later.
	 */
	private void SetViewToactivity() {
		
		if(BNRUtil.isViewType_H()){
			setContentView(R.layout.backup_and_restore_main_h);
		}else if(BackupConstants.DeviceList.IS_DEVICE_LT03){
			setContentView(R.layout.backup_and_restore_main_n1);
		}else if ((BackupConstants.DeviceList.IS_DEVICE_VIENNA || 
				BackupConstants.DeviceList.IS_DEVICE_PICASSO || 
				BackupConstants.DeviceList.IS_DEVICE_MONDRIAN || 
				BackupConstants.DeviceList.IS_DEVICE_V2 
				)|| (BackupConstants.DeviceList.IS_DEVICE_MILLET_OR_DEGAS || BackupConstants.DeviceList.IS_DEVICE_MATISSE || BackupConstants.DeviceList.IS_DEVICE_KONA)){
			setContentView(R.layout.backup_and_restore_main_v);
		}else if ((BackupConstants.DeviceList.IS_DEVICE_CHAGALL || BackupConstants.DeviceList.IS_DEVICE_KLIMT)) {
			setContentView(R.layout.backup_and_restore_main_dark);
		}else if(BNRUtil.isViewType_K()){
			setContentView(R.layout.backup_and_restore_main_k);
		}else if(BNRUtil.isViewType_KK()){
			setContentView(R.layout.backup_and_restore_main_kk);
		}else{
			setContentView(R.layout.backup_and_restore_main);			
		}


		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature and theme are set before super.onCreate and before any content is
		// inflated, so they apply to the first layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setActivityTheme();
		super.onCreate(savedInstanceState);

		LOG.d(TAG, "[BackupAndRestoreMain][onCreate]");
		mContext = getApplicationContext();
		mMetaManager = MetaManager.getInstance(mContext);
		mMetaManager.setActivityInSetupWizard();
		
		SetViewToactivity();
		initViews();

		// The stored status is written directly because the listener is attached only afterwards,
		// so this setChecked does not reach MetaManager through it.
		mAutoBackupCheckBox.setChecked(true);
		mMetaManager.setAutoBackupStatus(true);

		// Keeps MetaManager's auto-backup flag in step with every later toggle of the box.
		mAutoBackupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mMetaManager.setAutoBackupStatus(isChecked);
			}
		});

		mBackupDetailProgressDialog = new ProgressDialog(this);
	}

	/**
	 * Tablets get the dark theme on two device flags and the light theme otherwise; a set of
	 * tablet devices, and non-tablets using view type H, K or KK, also get a translucent status
	 * bar.
	 */
	private void setActivityTheme() {
		if(BNRUtil.getIsTablet(getResources().getConfiguration())) {
			
			if((BackupConstants.DeviceList.IS_DEVICE_CHAGALL || BackupConstants.DeviceList.IS_DEVICE_KLIMT)){
				setTheme(android.R.style.Theme_DeviceDefault);
			}else{
				setTheme(android.R.style.Theme_DeviceDefault_Light);
			}
			if (BackupConstants.DeviceList.IS_DEVICE_LT03 || BackupConstants.DeviceList.IS_DEVICE_GOYA||
				BackupConstants.DeviceList.IS_DEVICE_VIENNA ||BackupConstants.DeviceList.IS_DEVICE_PICASSO ||
				BackupConstants.DeviceList.IS_DEVICE_MONDRIAN ||BackupConstants.DeviceList.IS_DEVICE_CHAGALL ||
				BackupConstants.DeviceList.IS_DEVICE_KLIMT ||BackupConstants.DeviceList.IS_DEVICE_V2 || BackupConstants.DeviceList.IS_DEVICE_MILLET_OR_DEGAS
				|| (BackupConstants.DeviceList.IS_DEVICE_MATISSE || BackupConstants.DeviceList.IS_DEVICE_KONA) ) {
					setIndicatorTransparency();
				}
		}else if(BNRUtil.isViewType_H() || BNRUtil.isViewType_K() || BNRUtil.isViewType_KK()){
			setIndicatorTransparency();
		}
	}
	    
    private void setIndicatorTransparency() {
    	
    	int visibility = (SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(visibility);
        
        WindowManager.LayoutParams wmLp = getWindow().getAttributes();
        // Adds the translucent-status, force-not-fullscreen and fullscreen bits to the window
        // attribute flags while keeping the bits already set.
        wmLp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
	}
    
	@Override
	public void onResume() {
		LOG.i(TAG, "onResume...");
		super.onResume();
	}

	@Override
	public void onPause() {
		LOG.i(TAG, "onPause...");
		super.onPause();
	}

	@Override
	public void onStop() {
		LOG.i(TAG, "onStop...");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The result code is set before finish so the caller receives it: RESULT_OK to move on,
	 * RESULT_CANCELED for back.
	 */
	private void finishBackupAndRestore(int endStatus) {
		setResult(endStatus);
		finish();
	}

	/**
	 * Devices whose phone type is PHONE_TYPE_NONE use Build.SERIAL; any other phone type uses the
	 * telephony device id.
	 */
	protected String getClientDeviceId() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = tm.getPhoneType();
		String clientDeviceId = null;

		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			clientDeviceId = Build.SERIAL;
		} else {
			clientDeviceId = tm.getDeviceId();
		}
		return clientDeviceId;
	}

	/**
	 * Must run after every setContentView, because the check box fields point into whichever
	 * layout is current.
	 */
	private void initViews() {

		mRestoreCheckBox = (CheckBox) findViewById(R.id.restore_check_box);
		mAutoBackupCheckBox = (CheckBox) findViewById(R.id.backup_check_box);
	}

	/**
	 * Callback attached to the onclick event of the restore (check box and
	 * corresponding text view) UI element
	 * 
	 * @param v
	 */
	public synchronized void onRestoreClicked(View v) {

		if (mRestoreCheckBox.isChecked()){
			mRestoreCheckBox.setChecked(false);
		} else{
			mRestoreCheckBox.setChecked(true);
	}
	}
	
	/**
	 * Clears the cancel flag before the spinner appears, so a stale cancel cannot block this
	 * fetch's dismiss listener. The request goes to BNRTaskService, and its outcome comes back
	 * through onEventReceived.
	 */
	public void getDetail(){
		mBackupDetailProgressDialogCancelled = false;
		mMetaManager.setActivityBackupDetail();
		showBackupDetailProgressDialog();

		/*  request backup detail */
		Intent service = new Intent("REQUEST_GETDETAIL");
		service.putExtra("TRIGGER", "user");
		service.setClass(this, BNRTaskService.class);
		startService(service);
    }

	/** cancel backup detail */
	public void requestCancel() {

		Intent service = new Intent("OPERATION_CANCEL");
		service.setClass(this, BNRTaskService.class);
		startService(service);
	}
	
	/** show backup detail progress dialog */
	private void showBackupDetailProgressDialog() {
		mBackupDetailProgressDialog.setTitle(getString(R.string.downloading_text));
		mBackupDetailProgressDialog.setMessage(getString(R.string.getting_restore_list_text));
		mBackupDetailProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// An earlier fetch's listener would open the restore screen when this one fails.
		mBackupDetailProgressDialog.setOnDismissListener(null);
		
		//add cancel button
		DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mRestoreCheckBox.setChecked(false); 
				requestCancel();
				mBackupDetailProgressDialogCancelled = true;
			}
		};
		mBackupDetailProgressDialog.setButton( ProgressDialog.BUTTON_NEGATIVE ,mContext.getText(android.R.string.cancel), mCancelListener );
		// Returning true consumes only the HOME key; every other key, back included, keeps the
		// dialog's default handling.
		mBackupDetailProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return (keyCode == KeyEvent.KEYCODE_HOME);
		}} );
				
		mBackupDetailProgressDialog.show();
	}

	/**
	 * Builds one of three alert dialogs and returns null for any other id. The callers in this
	 * class show the result without checking it, so they pass only these three ids.
	 */
	public Dialog createAlertDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		
		// OK starts the backup-detail fetch.
		case BackupConstants.DIALOG.RESTORE_START_AT_SETUPWIZARD_COMPLETION_ALERT:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.alert)).setMessage(getString(R.string.setup_wizard_alert_message))
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								 getDetail();
							}
						}).create();
			break;
			
		// Retry starts the fetch again; Later unchecks restore and leaves the user on this screen.
		case BackupConstants.DIALOG.RETRY_BACKUPDETAIL:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.restore_failed_title)).setMessage(getString(R.string.retry_restore))
						.setPositiveButton(getString(R.string.retry_text), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								doPositiveClick(getApplicationContext(), BackupConstants.DIALOG.RETRY_BACKUPDETAIL);
							}
						}).setNegativeButton(getString(R.string.later_text), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								doNegativeClick(BackupConstants.DIALOG.RETRY_BACKUPDETAIL);
							}
						}).create();
			break;
		// Continue finishes with RESULT_OK with auto backup still on; Cancel only closes the
		// dialog.
		case BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.back_up_without_restoring)).setMessage(getString(R.string.restore_before_backup))
						.setPositiveButton(getString(R.string.continue_setup), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								doPositiveClick(getApplicationContext(), BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED);
							}
						}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								doNegativeClick(BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED);
							
							}
						}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	public void doPositiveClick(final Context context, int type) {

		// Only the two dialog types with positive buttons that reach here are handled; any other
		// type does nothing.
		if (type == BackupConstants.DIALOG.RETRY_BACKUPDETAIL) {
			getDetail();
		} else if (type == BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED) {
			if (bRestoreFailed) {
				bRestoreFailed = false;
			}

			finishBackupAndRestore(RESULT_OK);
		}
	}

	/**
	 * Only the retry dialog's Later button changes state; the other negative buttons just close
	 * their dialog.
	 */
	public void doNegativeClick(int type) {
		if (type == BackupConstants.DIALOG.RETRY_BACKUPDETAIL) {
			mRestoreCheckBox.setChecked(false);
		}
	}

	public synchronized void onBackupClicked(View v) {
		if (mAutoBackupCheckBox.isChecked()){		
			mAutoBackupCheckBox.setChecked(false);
		} else{
			mAutoBackupCheckBox.setChecked(true);
	}
	}

	/**
	 * Callback attached to the onclick event of the Next button
	 * 
	 * @param v
	 */
	public void onNextClicked(View v) {
		// Three outcomes. If restore is checked, a connection is required first. If only auto
		// backup is checked, the user is warned that the backup will run without a restore. If
		// neither is checked, auto backup is stored as off and the screen finishes with RESULT_OK.
		if (mRestoreCheckBox.isChecked()) {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo uMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (uWifi != null && uWifi.isConnected()) {
				Dialog alertDialog = createAlertDialog(BackupConstants.DIALOG.RESTORE_START_AT_SETUPWIZARD_COMPLETION_ALERT); 
				alertDialog.show();
			} else if (uMobile != null && uMobile.isConnected() && !mMetaManager.isWiFiOnly()) {
				Dialog alertDialog = createAlertDialog(BackupConstants.DIALOG.RESTORE_START_AT_SETUPWIZARD_COMPLETION_ALERT); 
				alertDialog.show();
			} else { // show network connectivity settings
				// Turns Wi-Fi on, shows a toast worded for a Wi-Fi-only or a general missing
				// connection, and opens the system Wi-Fi picker.
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(true);

				if (mMetaManager.isWiFiOnly()) {
					Toast.makeText(this, getString(ControlRegionalData.getStringIdByRegion(mContext, R.string.samsung_backup_require_wificonnection)), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.toast_text_data_connectivity_unavaliable), Toast.LENGTH_SHORT).show();

				}

				Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");

				// Extras that configure the picker's button bar, skip option and next-on-connect
				// behaviour; its result returns under WIFI_SETUP_ACTIVITY.
				intent.putExtra("extra_prefs_show_button_bar", true);
				intent.putExtra("extra_prefs_set_back_text", "");
				intent.putExtra("extra_prefs_show_skip", true);
				intent.putExtra("wifi_enable_next_on_connect", true);
				intent.putExtra("show_dialog_once", true);
				startActivityForResult(intent, WIFI_SETUP_ACTIVITY);
			}
		} else if (mAutoBackupCheckBox.isChecked()) {
			Dialog alertDialog = createAlertDialog(BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED);
			alertDialog.show();
		} else {
			LOG.d(TAG, "[onNextClicked] RESULT_OK... -1 returned. ");
			mMetaManager.setAutoBackupStatus(false);
			if (bRestoreFailed) {
				bRestoreFailed = false;
			}
			finishBackupAndRestore(RESULT_OK);
		}
	}

	/**
	 * Callback attached to the onclick event of the "back" button
	 */
	public synchronized void onBackClicked(View v) {
		LOG.i(TAG, "[onBackClicked] RESULT_BACK... 0 returned. ");		
		finishBackupAndRestore(RESULT_CANCELED);
	}

	/**
	 * After the Wi-Fi picker returns, the same connectivity test as in onNextClicked is repeated.
	 * If there is still no connection, restore is unchecked instead of reopening the picker.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {

		case WIFI_SETUP_ACTIVITY:
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo uMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (uWifi != null && uWifi.isConnected()) {
				Dialog alertDialog = createAlertDialog(BackupConstants.DIALOG.RESTORE_START_AT_SETUPWIZARD_COMPLETION_ALERT); 
				alertDialog.show();
			} else if (uMobile != null && uMobile.isConnected() && !mMetaManager.isWiFiOnly()) {
				Dialog alertDialog = createAlertDialog(BackupConstants.DIALOG.RESTORE_START_AT_SETUPWIZARD_COMPLETION_ALERT);
				alertDialog.show();
			} else {
				mRestoreCheckBox.setChecked(false);

				if (mMetaManager.isWiFiOnly()) {
					Toast.makeText(this, getString(ControlRegionalData.getStringIdByRegion(mContext, R.string.samsung_backup_require_wificonnection)), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.toast_text_data_connectivity_unavaliable), Toast.LENGTH_SHORT).show();
				}
			}
			break;

		// With RESULT_OK the restore is done and this screen finishes too; with RESULT_CANCELED
		// the user returns here with restore unchecked. This case has no break and falls into
		// default, which only breaks.
		case RESULT_SETUP_WIZARD_RESTORE:
			if (resultCode == RESULT_OK) {
				finishBackupAndRestore(resultCode);
			} else if (resultCode == RESULT_CANCELED) {
				mRestoreCheckBox.setChecked(false);
			}

		default:
			break;
		}
	}

	/**
	 * Marks no activity in MetaManager, then builds mBackupDetailsList from list off the UI
	 * thread. An empty or null list is only logged, and the restore screen still opens.
	 */
	private void processRestoreReady() {
		LOG.d(TAG, "[processRestoreReady]");
		mMetaManager.setActivityNone();
		new Thread(new Runnable() {
			public void run() {
				mBackupDetailsList =  mMetaManager.getAvailableBackupsForBackedUpDeviceList(list);
				if (mBackupDetailsList == null || mBackupDetailsList.isEmpty()) {
					Log.w(TAG, "onCreate: No Restore List Found in the DB");
				} 
				// The listener is attached only once the list is ready, so dismissing the spinner
				// is the signal to launch the restore screen; the timeout message is dropped there
				// as well.
				mBackupDetailProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						removeRemoteTimeoutMessage(REMOTE_BACKUP_DETAIL_TIMEOUT);		

						// The restore screen opens only for the shared spinner and only if the
						// user did not press Cancel.
						if(dialog.equals(mBackupDetailProgressDialog) && !mBackupDetailProgressDialogCancelled){
							startRestoreActivity();
						}

					}

				});

				mBackupDetailProgressDialog.dismiss();

			}
		}).start();
	}
	
	
	/**
	 * Acts only while the spinner is showing, so a failure that arrives after the user cancelled
	 * produces no retry dialog.
	 */
	private void backupDetailFailed() {
		LOG.d(TAG, "[backupDetailFailed]");
		if (mBackupDetailProgressDialog.isShowing()) {
			mBackupDetailProgressDialog.dismiss();
			Dialog alertDialog = createAlertDialog(BackupConstants.DIALOG.RETRY_BACKUPDETAIL);
			alertDialog.show();
		}
	}

    /**
     * Passes the list both as parcelables and as a JSON string, and stores the JSON in
     * MetaManager; the cast needs mBackupDetailsList to be an ArrayList. The result returns under
     * RESULT_SETUP_WIZARD_RESTORE.
     */
    private void startRestoreActivity() {
    	Intent intent = new Intent(BackupAndRestoreMain.this, SetupWizardRestoreActivity.class);
    	Bundle extras = new Bundle();
    	extras.putParcelableArrayList("backupDetailList", (ArrayList<? extends Parcelable>) mBackupDetailsList);
    	extras.putString("JSONArray", list.toString());
    	mMetaManager.setBackupList(list);
    	intent.putExtras(extras);
    	startActivityForResult(intent, RESULT_SETUP_WIZARD_RESTORE);
	}
    
    private final int REMOTE_BACKUP_DETAIL_TIMEOUT = 1;
	/**
	 * 180000 ms is three minutes, counted from the service's start event.
	 */
	private final long MESSAGE_DELAYED_TIME = 180000L;
	
    @Override
	public String getTag() {
		return TAG;
	}
    
	/**
	 * The two checks are independent. A finished GET_DETAILS event cancels the timeout and
	 * branches on rCode, while a start event of any service type arms the timeout.
	 */
	@Override
	public void onEventReceived(int serviceType, int eventId, int rCode,
			Message msg) {
		if (serviceType == BackupConstants.ServiceType.GET_DETAILS && BackupConstants.Status.OPERATION_FINISHED == eventId) {
			LOG.d(getTag(), "status:205 onEventReceived :  ,rcode" + rCode + " ,msg" + msg.what + ", arg1 : " + msg.arg1 + ", arg2 : " + msg.arg2 + " , obj : " + msg.obj);
			removeRemoteTimeoutMessage(REMOTE_BACKUP_DETAIL_TIMEOUT);
			if (rCode == BackupConstants.ResultCode.SUCCESS) {
				// On success the payload in msg.obj is taken to be the JSONArray of available
				// backups.
				list = (JSONArray) msg.obj;				
				processRestoreReady();
			} else {
				backupDetailFailed(); 
			}
		}
		if (BackupConstants.Status.OPERATION_START == eventId) {
			LOG.d(getTag(), "status:201 onEventReceived :  ,rcode" + rCode + " ,msg" + msg.what + ", arg1 : " + msg.arg1 + ", arg2 : " + msg.arg2 + " , obj : " + msg.obj);
			sendRemoteTimeoutMessage(REMOTE_BACKUP_DETAIL_TIMEOUT);
		}
	}

	@Override
	public int[] getTargetEventServiceCodes() {
		return new int[]{BackupConstants.ServiceType.GET_DETAILS};
	}

	/**
	 * Every start event queues another delayed message. removeMessages drops all of them at once,
	 * since they share the same what value.
	 */
	private void sendRemoteTimeoutMessage(int mMessgeType) {
		LOG.d(TAG, "[1. sendRemoteTimeoutMessage] : "+mMessgeType);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(mMessgeType), MESSAGE_DELAYED_TIME);
	}

	private void removeRemoteTimeoutMessage(int mMessgeType) {
		LOG.d(TAG, "[2. removeRemoteTimeoutMessage]"+mMessgeType);
		mHandler.removeMessages(mMessgeType);
	}

	/**
	 * Built with the no-argument Handler constructor, so it uses the looper of the thread that
	 * creates the activity, and the timeout runs there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REMOTE_BACKUP_DETAIL_TIMEOUT:
					LOG.i(TAG, "REMOTE_BACKUP_DETAIL_TIMEOUT");
					processBackupDetailRequestFail();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * On timeout the service request is cancelled, then the same retry path as a failed result
	 * follows.
	 */
	private void processBackupDetailRequestFail() {
		LOG.d(TAG, "[processBackupDetailRequestFail]");
		requestCancel();
		backupDetailFailed();
	}
}
