/*
 * Base service that connects a subclass to BackupApp events: onCreate registers its tag, target
 * service codes and handler, the handler decodes each message code for onEventReceived, and
 * onDestroy unregisters by that tag.
 */
package com.samsung.android.scloud.backup.core;

import android.app.Service;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.util.LOG;

public abstract class BNRService extends Service implements IBNRContext {
	
	/** send message handler from background application*/
	protected Handler ActivityHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int serviceType = BackupConstants.getServiceType(msg.what);
			int status = BackupConstants.getStatus(msg.what);
			int rCode = BackupConstants.getRCode(msg.what);
			
			onEventReceived(serviceType, status, rCode, msg);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.i(getTag(), "onCreate()");
		
		BackupApp.setHandlerActivity(getTag(), getTargetEventServiceCodes(), ActivityHandler);
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		LOG.i(getTag(), "onDestory()");
		BackupApp.removeHandlerActivity(getTag());
	}
}
