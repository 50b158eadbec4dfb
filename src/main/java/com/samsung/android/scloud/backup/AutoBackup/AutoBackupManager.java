/*
 * Keeps a long-running service that listens for screen, connectivity and battery broadcasts, so
 * the auto-backup alarm follows the device state. onCreate registers a single receiver for all of
 * these actions, and onDestroy unregisters it, so the receiver lives exactly as long as the
 * service. Screen-off, and Wi-Fi connecting while the screen is off, arm the alarm through
 * AutoBackupUtil. Screen-on stops the backup service; unlock and Wi-Fi loss cancel the alarm.
 * Battery broadcasts update the charger flag in the shared MetaManager.
 */
package com.samsung.android.scloud.backup.AutoBackup;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.util.LOG;

/**
 * This class is an AutoBackupManager. 
 * It registers a Broadcast Receiver for screen, connectivity and battery changes,
 * sets or cancels the Auto Backup alarm accordingly and stores the charging status
 * for the AutoBackupService.
 */

public class AutoBackupManager extends Service {

	private final String TAG = "AutoBackupManager";

	private Context mContext = null;
	/**
	 * Set in onCreate, which Android runs before onStartCommand, so the auto-backup check in
	 * onStartCommand can read it.
	 */
	private MetaManager metaManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// When auto backup is turned off, the service stops itself and returns START_NOT_STICKY,
		// so the system does not recreate it after killing it.
		if (metaManager.getAutoBackupStatus() == false) {
			LOG.f(TAG, "AutoBackupManager is called. But AutoBackup is not checked. Destory this Service. ");
			stopSelf();		
			return START_NOT_STICKY;
		}

		// A null intent arrives when the system recreates the service because of the START_STICKY
		// result below. Both branches only log and then fall through, which keeps the service
		// running.
		if (intent == null) {
			LOG.i(TAG, "[onStartCommand] intent is null. This means this service is restarted by a system. ");
		}else {
			String action = intent.getAction();
			LOG.d(TAG, "onStartCommand is called. Intent Action name is " + action + ".");
		}
		//After this code, service should be alive until someone stops this service.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		metaManager = MetaManager.getInstance(mContext);

		IntentFilter mFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		mFilter.addAction(Intent.ACTION_SCREEN_ON);
		mFilter.addAction(Intent.ACTION_USER_PRESENT);

		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery state at once and the charger flag is set without waiting for a change.
		mFilter.addAction(Intent.ACTION_BATTERY_CHANGED );	

		registerReceiver(mStatusReceiver, mFilter);

		LOG.i(TAG, "[onCreate] Create AutoBackupManager.... ");
	}

	@Override
	public void onDestroy() {

		// Must pair with the registerReceiver call in onCreate, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(mStatusReceiver);
		LOG.i(TAG, "[onDestroy] Remove AutoBackupManager.... ");
		super.onDestroy();		
	}

	private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			LOG.i(TAG, "[onReceive] action Name : " + action);

			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				setAutoBackupAlarm(context);
			}else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// Screen-on stops a running backup but leaves the alarm set, unlike user present,
				// which also cancels the alarm.
				AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
				autoBackupUtil.stopAutoBackupService(context);
			}else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				disableAutoBackupAlarm(context);
			}else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// Connectivity changes only matter while the screen is off; with the screen on,
				// the alarm is left as it is.
				boolean bScreenOn = pm.isScreenOn();
				if (!bScreenOn) {
					/*
					 * Check Network status 
					 * To check Wi-Fi network conditions
					 */
					boolean bDataConnection = false;
					ConnectivityManager mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo uWifi = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

					// If the device reports no Wi-Fi network info, the alarm state is left
					// unchanged.
					if (uWifi == null) {
						//Do nothing.
					} else {
						bDataConnection = uWifi.isConnected();
						resetAlarmStatus(context, bDataConnection);			
					}
				}
			}else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				boolean chargerStatus = false;
				// Only AC or USB power counts as charging. Any other value, including the -1
				// default when the extra is missing, stores false.
				if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
					chargerStatus = true;
				}
				metaManager.setChargerStatus(chargerStatus);
				LOG.i(TAG, "[onReceive] action Name : " + action);
				LOG.i(TAG, "[onReceive] chargerStatus : " + chargerStatus);
			}
		}
	};

	private void setAutoBackupAlarm(Context context) {
		LOG.i(TAG, "[setAutoBackupAlarm] ");
		AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
		autoBackupUtil.setAutoBackupAlarm(context);
	}

	/**
	 * Calls stopAutoBackupService and then cancelAutoBackupAlarm on the same util instance,
	 * covering both the running backup and the scheduled alarm.
	 */
	private void disableAutoBackupAlarm(Context context) {
		AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
		autoBackupUtil.stopAutoBackupService(context);
		autoBackupUtil.cancelAutoBackupAlarm(context);
	}

	/**
	 * Example: Wi-Fi connects while the screen is off, so true arrives here and the alarm is set;
	 * Wi-Fi then drops, and false cancels it.
	 */
	private void resetAlarmStatus(Context context, boolean bDataConnection) {
		if (bDataConnection == true) {
			AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
			autoBackupUtil.setAutoBackupAlarm(context);
		}
		else {
			AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
			autoBackupUtil.cancelAutoBackupAlarm(context);
		}
	}

}
