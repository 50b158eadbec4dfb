/*
 * Runs one automatic backup pass over the selected sources and reports the result back to alarm
 * scheduling. An AUTOBACKUP_NOW intent sends REQUEST_BACKUP to BNRTaskService and marks each
 * source as pending in mSourceStatusMap. Backup events from BNRService then arrive in
 * onEventReceived, which records each finished source. When no source is still pending,
 * finishAutoBackup resets the activity, hands the overall result to the alarm reset and stops the
 * service. An AUTOBACKUP_STOP intent cancels only the sources still pending.
 */
package com.samsung.android.scloud.backup.AutoBackup;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.samsung.android.scloud.backup.NotificationService;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.core.BNRService;
import com.samsung.android.scloud.backup.core.BNRTaskService;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AutoBackupService extends BNRService {
	private final String TAG = "AutoBackupService";
	private Context mContext = null;
	/**
	 * Reloaded from MetaManager on every start command, including stop requests. It gives the key
	 * order for every scan of mSourceStatusMap.
	 */
	ArrayList<String> mSourceList = null;
	private MetaManager mMetaManager = null;	
	/**
	 * Per-source state: 1 while pending, 0 after success or cancel, -1 after failure. A source
	 * with no entry counts as neither pending nor failed.
	 */
	private Map<String, Integer> mSourceStatusMap;
	/**
	 * Restricts delivery to onEventReceived to events from the backup service code.
	 */
	private int[] mTargetServiceType = new int[] {BackupConstants.ServiceType.BACKUP};


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Without an intent there is no action to act on, so the service returns START_NOT_STICKY
		// and does nothing else.
		if (intent == null) {
			return START_NOT_STICKY;
		}

		LOG.d(getTag(), "Auto-Backup service started. And its intent Action is " + intent.getAction());

		mSourceList = mMetaManager.getSelectedList(true);
		if (intent.getAction().equals("com.sec.android.sCloudBackupApp.AUTOBACKUP_NOW")) {
			// With no selected source, no backup is requested and no source is marked pending.
			if(mSourceList == null || mSourceList.isEmpty()){
				LOG.i(getTag(), "SourceList is empty!!!");
			}
			else{
				Intent uIntentService = new Intent(mContext, NotificationService.class);		
				mContext.stopService(uIntentService);
				requestBackup();
			}
		}

		if (intent.getAction().equals("com.sec.android.sCloudBackupApp.AUTOBACKUP_STOP")) {
			LOG.i(getTag(), "Stop Auto Backup Service");
			// Only the sources still marked 1 are sent for cancellation; requestAllCancelBackup
			// sends nothing when none are pending.
			if(mSourceStatusMap != null) {
				requestAllCancelBackup();
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mMetaManager = MetaManager.getInstance(mContext);
		mSourceStatusMap = new HashMap<String, Integer>();
	}

	/**
	 * Clears the activity flag set by requestBackup and hands the overall result to
	 * resetAutoBackupAlarm before stopping the service.
	 */
	private void finishAutoBackup(boolean bSuccess) {
		mMetaManager.setActivityNone();
		AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
		autoBackupUtil.resetAutoBackupAlarm(mContext, bSuccess);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		LOG.f(getTag(), "############ Auto-Backup service stopped. ############## ");
		super.onDestroy();
	} 

	@Override
	public String getTag() {
		return TAG;
	}
	@Override
	public int[] getTargetEventServiceCodes() {
		return mTargetServiceType;
	}
	@Override
	public void onEventReceived(int srcServiceCode, int status, int rcode, Message msg) {
		if (srcServiceCode == BackupConstants.ServiceType.BACKUP) {
			switch (status) {
			case BackupConstants.Status.OPERATION_START:
			case BackupConstants.Status.OPERATION_PROGRESS:
			case BackupConstants.Status.OPERATION_PAUSED:
			case BackupConstants.Status.OPERATION_RESUMED:
				LOG.d(getTag(), "status:" + status + " onEventReceived :  ,rcode" + rcode + " ,msg" + msg.what
						+ ", arg1 : " + msg.arg1 + ", arg2 : " + msg.arg2
						+ " , obj : " + msg.obj);
				break;
			case BackupConstants.Status.OPERATION_FINISHED:
				// 301: success, 306: cancelled, anything else: failure
				if (rcode == BackupConstants.ResultCode.SUCCESS) {
					// msg.obj carries the source name and must be non-null, since toString is
					// called on it in every branch.
					autoBackupSuccess(msg.obj.toString());
				} else if (rcode == BackupConstants.ResultCode.FAIL_USER_CANCELED) {
					autoBackupCancelled(msg.obj.toString());
				} else {
					autoBackupFailed(msg.obj.toString());
				}
				LOG.d(getTag(), "status:" + status + " onEventReceived :  ,rcode" + rcode + " ,msg" + msg.what
						+ ", arg1 : " + msg.arg1 + ", arg2 : " + msg.arg2
						+ " , obj : " + msg.obj);	
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Marks every source in mSourceList as pending; requestBackup calls this right after starting
	 * the backup request.
	 */
	private void initMapValues() {
		for (String source : mSourceList) {
			mSourceStatusMap.put(source, 1);
		}
	}
	private void autoBackupSuccess(String source) {
		boolean status = false;
		boolean isSuccess = true;
		LOG.d(getTag(), "AutobackupSuccess");
		// Example: sources [CALLLOGS, SMS] with SMS already at -1. CALLLOGS succeeding sets it to
		// 0, no entry is 1, so the pass finishes with isSuccess false and the last auto backup
		// time is not updated.
		mSourceStatusMap.put(source, 0);
		for (String key : mSourceList) {
			if (mSourceStatusMap.containsKey(key) && mSourceStatusMap.get(key) == 1)
				status = true;
			if (mSourceStatusMap.containsKey(key) && mSourceStatusMap.get(key) == -1)
				isSuccess = false;
		}
		mMetaManager.setLastOperationStatus(source, true, BackupConstants.LastOperationStatus.SUCCESS);
		if(!status) {
			finishAutoBackup(isSuccess);
			if (isSuccess) {
				mMetaManager.setLastAutoBackupTime(mMetaManager.getLastBackupTime());
			}
		}			
	}
	/**
	 * A cancelled source is stored as 0 like a success but gets no last-operation status, and a
	 * pass that ends here always reports false.
	 */
	private void autoBackupCancelled(String source) {
		boolean status = false;
		LOG.d(getTag(), "AutobackupCancelled");
		mSourceStatusMap.put(source, 0);
		for (String key : mSourceList) {
			if (mSourceStatusMap.containsKey(key) && mSourceStatusMap.get(key) == 1)
				status = true;
		}
		if(!status)
			finishAutoBackup(false);
	}
	private void autoBackupFailed(String source) {
		boolean status = false;
		LOG.d(getTag(), "AutobackupFailed");
		// The -1 stays in the map, so a later success in the same pass still ends with isSuccess
		// false.
		mSourceStatusMap.put(source, -1);
		for (String key : mSourceList) {
			if (mSourceStatusMap.containsKey(key) && mSourceStatusMap.get(key) == 1)
				status = true;
		}
		mMetaManager.setLastOperationStatus(source, true, BackupConstants.LastOperationStatus.FAILED);
		if(!status) {
			finishAutoBackup(false);
		}
	}
	private void requestAllCancelBackup() {
		Intent service = new Intent("OPERATION_CANCEL");
		service.setClass(this, BNRTaskService.class);
		int count =0;
		ArrayList<String> cancelList = new ArrayList<>();
		// Example: sources [A, B, C] with A done (0) and B, C pending (1) give count 2 and
		// SOURCE_LIST [B, C]; with none pending, no cancel intent is sent.
		for (String key : mSourceList) {
			if (mSourceStatusMap.containsKey(key) && mSourceStatusMap.get(key) == 1){
				count++;
				cancelList.add(key);
			}
		}
		if(count > 0) {
			String[] mSourceArr = new String[count];
			service.putExtra("SOURCE_LIST", cancelList.toArray(mSourceArr));
			startService(service);
		}
	}
	private void requestBackup() {
		Intent service = new Intent("REQUEST_BACKUP");
		service.setClass(this, BNRTaskService.class);

		// The array is sized from mSourceList, but the list passed is fetched again; toArray
		// allocates a new array if that list is larger.
		String[] mSourceArr = new String[mSourceList.size()];
		service.putExtra("SOURCE_LIST", mMetaManager.getSelectedList(true).toArray(mSourceArr));
		service.putExtra("TRIGGER", "system");
		startService(service);
		initMapValues();
		mMetaManager.setActivityAutoBackup();
	}
}
