/*
 * Base activity that connects a subclass to BackupApp events: onCreate registers its tag, target
 * service codes and handler, the handler forwards decoded messages to onEventReceived, and
 * onDestroy unregisters by the same tag.
 */
package com.samsung.android.scloud.backup.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.util.LOG;

public abstract class BNRActivity extends Activity implements IBNRContext {
	
	/** send message handler from background application*/
	protected Handler ActivityHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Service type, status and result code are all derived from msg.what; the whole
			// Message is still passed on so subclasses can read its other fields.
			int serviceType = BackupConstants.getServiceType(msg.what);
			int status = BackupConstants.getStatus(msg.what);
			int rCode = BackupConstants.getRCode(msg.what);
			 
			onEventReceived(serviceType, status, rCode, msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.i(getTag(), "onCreate()");
		
		BackupApp.setHandlerActivity(getTag(), getTargetEventServiceCodes(), ActivityHandler);
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		LOG.i(getTag(), "onDestory()");
		BackupApp.removeHandlerActivity(getTag());
	}
}
