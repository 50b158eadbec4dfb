/*
 * Reacts to account sign-in and sign-out, boot completion and setup wizard completion by starting
 * or stopping the auto-backup manager and starting restore. Sign-out asks BNRTaskService to clear
 * backups for the valid sources, clears MetaManager, posts an account-removed notification and
 * stops AutoBackupManager. Sign-in, and boot with an account present, start AutoBackupManager when
 * auto backup is enabled. Setup wizard completion starts a restore from the selected device on a
 * background thread when the network allows it.
 */
package com.samsung.android.scloud.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.samsung.android.scloud.backup.AutoBackup.AutoBackupUtil;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.core.BNRTaskService;
import com.samsung.android.scloud.backup.model.ModelManager;
import com.samsung.android.scloud.backup.util.ControlRegionalData;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.List;

public class SCloudBackupReceiver extends BroadcastReceiver {
	private static final String TAG = "SCloudBackupReceiver";
	/**
	 * Assigned at the start of every onReceive before any branch runs, so handleAutoBackup can
	 * read it.
	 */
	private MetaManager mMetaManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		mMetaManager = MetaManager.getInstance(context);

		LOG.i(TAG, "[onReceive] action Name : " + action);

		if (action.equals("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED")) {
			processAccountRemoveAction(context);
			// Backups are cleared before the manager is stopped. Passing false stops
			// AutoBackupManager without checking the auto backup setting.
			handleAutoBackup(context, false);
		} else if (action.equals("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED")) {
			handleAutoBackup(context, true);
		} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			AccountManager am = AccountManager.get(context);
			if (am != null) {
				// Only accounts of this type count. Without one the manager is not started, but
				// the model manager is still initialised.
				Account[] accounts = am.getAccountsByType("com.osp.app.signin");
				if(accounts.length != 0) {
					LOG.f(TAG, "Account exist, Start AutoBackup Manager");
					handleAutoBackup(context, true);
				}
				ModelManager.getInstance().initBNRManager(context);
			}
		} else if (action.equals("com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE")) {
			LOG.f(TAG,"setup wizard completed, start restore and AutoBackup");
			processStartAutoRestore(context);
		} else {
			LOG.f(TAG,"Other Intent");
		}
	}

	private void processAccountRemoveAction(Context context) {
		LOG.i(TAG, "Account Removed...");

		MetaManager instance = MetaManager.getInstance(context);
		// The list is read before instance.clear() and reused for both intents, so the
		// notification carries the same sources as the clear request.
		final List<String> mValidSourceList = instance.getValidSourceList();

		Intent service = new Intent("REQUEST_BACKUP_CLEARED");
		service.setClass(context, BNRTaskService.class);
		String[] mSourceArr = new String[mValidSourceList.size()];
		service.putExtra("SOURCE_LIST", mValidSourceList.toArray(mSourceArr));
		service.putExtra("TRIGGER", "ACCOUNT_REMOVED");
		context.startService(service);
		instance.clear();

		Intent uIntentService = new Intent();
		uIntentService.setClass(context, NotificationService.class);
		String[] mDestSourceArr = new String[mValidSourceList.size()];
		uIntentService.putExtra("SOURCE_LIST", mValidSourceList.toArray(mDestSourceArr));
		uIntentService.putExtra("Notification Type", BackupConstants.ServiceType.ACCOUNT_REMOVED);
		context.startService(uIntentService);
	}

	private void handleAutoBackup(Context context, boolean accountExist) {
		if (accountExist) {
			// With an account present, the manager starts only when the stored auto backup setting
			// is true; otherwise it only logs.
			boolean status = mMetaManager.getAutoBackupStatus();
			if (status == true) {
				LOG.f(TAG, "AutoBackupStatus is set as true. Start Auto Backup Manager");
				AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
				autoBackupUtil.startAutoBackupManager(context);
			} else {
				LOG.i(TAG, "AutoBackupStatus is set as false.");
			}

		} else {
			LOG.f(TAG, "Stop Auto Backup Manager");
			AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
			autoBackupUtil.stopAutoBackupManager(context);
		}
	}

	private void processStartAutoRestore(Context context) {

		LOG.i(TAG, "[processStartAutoRestore]");

		MetaManager instance = MetaManager.getInstance(context);
		String target = instance.getSelectedDeviceId();

		// An empty device id means no restore source is chosen, so nothing is restored and no
		// toast is shown.
		if (!target.isEmpty()) {
			// To check Wi-Fi network conditions
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo uWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo uMobile = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// Example: Wi-Fi off, mobile data connected and Wi-Fi-only set to true fails the check
			// and shows the toast; with Wi-Fi-only false, the restore starts.
			if ((uWifi != null && uWifi.isConnected()) ||
				(uMobile != null && uMobile.isConnected() && !instance.isWiFiOnly())) {
				LOG.i(TAG, "[processStartAutoRestore][startRestore]");
				startAutoRestore(context);
			} else {
				// The message text is chosen by region through ControlRegionalData.
				Toast.makeText(context.getApplicationContext(),
						context.getString(ControlRegionalData.getStringIdByRegion(context, R.string.samsung_backup_require_wificonnection)),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void startAutoRestore(Context context) {
		LOG.i(TAG, "[startAutoRestore]  thread");
		// The restore request and the per-source UI updates run on this thread rather than in
		// onReceive.
		ReceiverThread receiverThread = new ReceiverThread(context);
		receiverThread.start();
	}

	/**
	 * Static, so it holds only the Context passed in and no reference to the receiver.
	 */
	private static class ReceiverThread extends Thread {

		private Context context;

		private ReceiverThread(Context mContext) {
			this.context = mContext;
		}

		@Override
		public void run() {
			// Restore is requested before the restore notification service is started.
			startRestore(this.context);
			startNotificationService(this.context);
		}

		private void startNotificationService(Context context) {
			Intent uIntentService = new Intent();
			uIntentService.setClass(context, NotificationService.class);
			uIntentService.putExtra("Notification Type", BackupConstants.ServiceType.RESTORE);
			context.startService(uIntentService);
		}

		private void startRestore(Context context) {

			MetaManager mMetaManager = MetaManager.getInstance(context);
			String mTargetDeviceId = mMetaManager.getSelectedDeviceId();

			Intent service = new Intent("REQUEST_RESTORE");
			// The list from getSelectedList(false) is fetched separately for sizing the array, for
			// filling it and for the status loop below.
			String[] mSourceArr = new String[mMetaManager.getSelectedList(false).size()];
			service.putExtra("SOURCE_LIST", mMetaManager.getSelectedList(false)
					.toArray(mSourceArr));
			service.putExtra("TRIGGER", "SetupWizard");
			service.putExtra("SOURCE_DEVICE", mTargetDeviceId);
			service.setClass(context, BNRTaskService.class);
			context.startService(service);

			// After the request is sent, each selected source is shown as in progress and the
			// activity is set to restore.
			for (String sItem : mMetaManager.getSelectedList(false)) {
				mMetaManager.setUIStatus(sItem, BackupConstants.UIStatus.IN_PROGRESS);
			}

			mMetaManager.setActivityRestore();
		}
	}
}
