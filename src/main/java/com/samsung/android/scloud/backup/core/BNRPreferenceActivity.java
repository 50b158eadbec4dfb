/*
 * Base preference screen whose handler decodes each message code and forwards it to
 * onEventReceived; registration with BackupApp happens in onResume rather than onCreate, and
 * onDestroy unregisters by tag.
 */
package com.samsung.android.scloud.backup.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;

import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.util.LOG;

public abstract class BNRPreferenceActivity extends PreferenceActivity implements IBNRContext {
	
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

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		LOG.i(getTag(), "onResume()");
		
		// Runs on every resume, so the same tag, codes and handler are handed to BackupApp again
		// each time the screen returns to the foreground.
		BackupApp.setHandlerActivity(getTag(), getTargetEventServiceCodes(), ActivityHandler);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		// Only logs; removeHandlerActivity is not called here, so unregistering waits for
		// onDestroy.
		super.onPause();
		LOG.i(getTag(), "onPause()");
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
		LOG.i(getTag(), "onDestory()");
		BackupApp.removeHandlerActivity(getTag());
	}
}
