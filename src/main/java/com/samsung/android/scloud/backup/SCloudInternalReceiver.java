/*
 * Handles two internal broadcasts. The auto backup trigger starts AutoBackupService only when
 * AutoBackupUtil's condition check passes. The backup-deleted notice zeroes the stored last backup
 * time of eight data categories. Any other action is only logged.
 */
package com.samsung.android.scloud.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.scloud.backup.AutoBackup.AutoBackupUtil;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.util.LOG;

/**
 * This Class is a BroadcastReceiver to receive internal intent. 
 */

public class SCloudInternalReceiver extends BroadcastReceiver {
	private static final String TAG = "SCloudInternalReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		LOG.i(TAG, "[onReceive] action Name : " + action);

		if (action.equals("com.sec.android.SecBackupApp.AutoBackup")) {
			LOG.i(TAG, "Start AutoBackupService");
			processAutoBackup(context);
		}else if ("com.sec.android.sCloudBackup.BACKUP_DELETED".equals(action)) {
			LOG.i(TAG, "BACKUP_DELETED");
			processBackupDeleted(context);				
		}else {
			LOG.f(TAG, "Unknown Intent !!!");
		}
	}

	private void processAutoBackup(Context context) {

		AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
		// When the check fails, the service is not started and the skip is only logged.
		boolean res = autoBackupUtil.checkAutoBackupCondition(context);
		if (res) {
			LOG.i("AutoBackupReceiver", "[processAutoBackup] Start AutoBackupService!! in the sCloudBackupReceiver!");
			autoBackupUtil.startAutoBackupService(context);
		}
		else {
			LOG.i(TAG, "[processAutoBackup] checkAutoBackupCondition returns false. Skip AutoBackup. ");
		}
	}
	
	private void processBackupDeleted(Context context) {
		MetaManager mMetaManager = MetaManager.getInstance(context);
		// Each category's time is set to 0L, and commitLastBackupTime is called once after all
		// eight setters.
		mMetaManager.setLastBackupTime("CALLLOGS", 0L);
		mMetaManager.setLastBackupTime("MMS", 0L);
		mMetaManager.setLastBackupTime("SMS", 0L);
		mMetaManager.setLastBackupTime("HOMESCREEN", 0L);
		mMetaManager.setLastBackupTime("VIPLIST", 0L);
		mMetaManager.setLastBackupTime("BLACKLIST", 0L);
		mMetaManager.setLastBackupTime("SPAM", 0L);
		mMetaManager.setLastBackupTime("CALLREJECT", 0L);
		mMetaManager.commitLastBackupTime();
	}
}
