/*
 * Decides when automatic backups may run and schedules them with AlarmManager. A lazily created
 * shared instance holds a charger flag and a debug switch. setAutoBackupAlarm checks the run
 * conditions, computes a delay from the last backup time and registers a wake-up broadcast alarm.
 * resetAutoBackupAlarm instead waits a full interval or a retry delay. Every alarm here is built
 * with the same action, package and request code 0, so cancelling one matches what was registered.
 * Services are started or stopped with explicit intents aimed at AutoBackupService or
 * AutoBackupManager.
 */
package com.samsung.android.scloud.backup.AutoBackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.Date;

public class AutoBackupUtil {

	private static final String TAG = "AutoBackupUtil";
	/**
	 * Set and read only through setChargerStatus and getChargerStatus; checkAutoBackupCondition
	 * takes charger state from MetaManager instead.
	 */
	private boolean bPowerConnected = false;
	/**
	 * When true, the two timing helpers use the debug constants instead of the normal ones.
	 */
	private boolean bAutoBackupDebug = false;
	private static AutoBackupUtil sAutoBackupUtil = null;
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards, so the charger
	 * flag persists across callers.
	 */
	public static AutoBackupUtil getBackupUtilHandler() {
		if (sAutoBackupUtil == null){
			sAutoBackupUtil = new AutoBackupUtil();			
		}	
		return sAutoBackupUtil;		
	}
	
	/**
	 * The time argument is a delay in milliseconds, not an absolute time: at now T, a delay of
	 * 3,600,000 fires at T plus one hour. A null intent is logged and nothing is scheduled.
	 */
	private void registerAlarm(Context context, long time, Intent alarmIntent) {
		if (alarmIntent == null) {
			LOG.f(TAG,"AlarmIntent Cannot be null.");
		} else {
			Date mDate = new Date();		
			LOG.d(TAG,"====ALARM REGISTER @===: " + time / 1000);
			long triggerTime = mDate.getTime() + time;
			alarmIntent.setPackage("com.samsung.android.scloud.backup");
			// FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching this intent and
			// request code, so an earlier alarm of the same action cannot fire as well.
			PendingIntent mPending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT); 
			AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, mPending);
		}
	}

	/**
	 * Cancels only if the rebuilt intent matches the registered one, which is why it sets the same
	 * package and uses request code 0.
	 */
	private void unRegisterAlarm (Context context, Intent alarmIntent) {
		alarmIntent.setPackage("com.samsung.android.scloud.backup");
		PendingIntent mPending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		mAlarmManager.cancel(mPending);
	}
	
	public boolean hasItBeen24Hours(long lastBackupTime) {
		long AlarmTime = 24*60*60*1000;
		Date mDate = new Date();
		long time = mDate.getTime();

		// Exactly 24 hours (86,400,000 ms) counts as elapsed; a last time in the future gives a
		// negative difference and returns false.
		if((time - lastBackupTime) < AlarmTime)
			return false;
		else
			return true;
	}
			
	public boolean hasItBeen30Days(long lastURLSuccessTime) {
		// The L suffix keeps the product in long: 2,592,000,000 ms would overflow int, whose
		// maximum is 2,147,483,647.
		long AlarmTime = 30L*24*60*60*1000;
		Date mDate = new Date();
		long time = mDate.getTime();

		if((time - lastURLSuccessTime) < AlarmTime)
			return false;
		else
			return true;
	}
	
	/**
	 * Same scheduling as registerAlarm, exposed for callers outside this class.
	 */
	public void resetAlarm(Context context, long time, Intent alarmIntent) {
		if (alarmIntent == null) {
			LOG.f(TAG,"AlarmIntent Cannot be null.");
		} else {
			Date mDate = new Date();			
			LOG.d(TAG,"====ALARM REGISTER @===: " + time / 1000);
			long triggerTime = mDate.getTime() + time;	
			alarmIntent.setPackage("com.samsung.android.scloud.backup");
			PendingIntent mPending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT); 
			AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, mPending);			
		}		
	}
	
	public void startAutoBackupService(Context context) {
		LOG.i(TAG,"Start AutoBackupService. Send auto backup start.");
		Intent uIntentService = new Intent("com.sec.android.sCloudBackupApp.AUTOBACKUP_NOW");
		uIntentService.setClass(context, AutoBackupService.class);
		context.startService(uIntentService);
		Intent alarmIntent = new Intent("com.sec.android.SecBackupApp.AutoBackup");
		// Once a backup is started directly, any pending auto-backup alarm is cancelled.
		unRegisterAlarm(context, alarmIntent);
	}
	
	public void stopAutoBackupService(Context context)
	{
		LOG.i(TAG, "Auto-backup STOP received...");
		MetaManager metaManager = MetaManager.getInstance(context);
		// While MetaManager reports auto-backup activity, the service is sent a STOP action rather
		// than being stopped outright.
		if (metaManager.isActivityAutoBackup() == true){
			Intent uIntentService = new Intent("com.sec.android.sCloudBackupApp.AUTOBACKUP_STOP");
			uIntentService.setClass(context, AutoBackupService.class);
			context.startService(uIntentService);
		}else {
			Intent uIntentService = new Intent(context, AutoBackupService.class);
			context.stopService(uIntentService);	
		}
	}
	
	public void setChargerStatus(boolean bConnected) {
		bPowerConnected = bConnected;
	}
	
	public boolean getChargerStatus() {
		return bPowerConnected;
	}
	
	public void startAutoBackupManager(Context context) {
		LOG.i(TAG,"Start AutoBackupManager.");
		Intent uIntentService = new Intent("com.sec.android.SecBackupApp.AutoBackupManager.Start");
		uIntentService.setClass(context, AutoBackupManager.class);
		context.startService(uIntentService);
	}
	
	public void stopAutoBackupManager(Context context) {
		LOG.i(TAG,"Stop AutoBackupManager.");
		Intent uIntentService = new Intent(context, AutoBackupManager.class);
		context.stopService(uIntentService);
	}
		
	public void setAutoBackupAlarm(Context context) {
		LOG.i(TAG,"[setAutoBackupAlarm]");
		// If any condition fails, no alarm is registered.
		if(checkAutoBackupCondition(context)) {
			MetaManager metaManager = MetaManager.getInstance(context);
			long lastBackupTime = metaManager.getLastAutoBackupTime();
			long triggerTime = this.getNextAutoBackupTriggerTime(lastBackupTime);
			Intent alarmIntent = new Intent("com.sec.android.SecBackupApp.AutoBackup");
			this.registerAlarm(context, triggerTime, alarmIntent);
		}
	}
	
	public void cancelAutoBackupAlarm(Context context) {
		LOG.f(TAG,"cancelAutoBackupAlarm is called. Clear autobackup_alarm. ");
		Intent alarmIntent= new Intent("com.sec.android.SecBackupApp.AutoBackup");
		unRegisterAlarm(context, alarmIntent);
	}
	
	private long getNextAutoBackupTriggerTime(long lastBackupTime) {
		long AutoBackupInterval = 0;
		long defaultTrigger = 0;
		if(bAutoBackupDebug) {
			AutoBackupInterval = BackupConstants.AUTOBACKUP_INTERVAL_DEBUG;
			defaultTrigger = BackupConstants.TIME_TO_START_AUTOBACKUP_DEBUG;
		} else {
			AutoBackupInterval = BackupConstants.AUTOBACKUP_INTERVAL;
			defaultTrigger = BackupConstants.TIME_TO_START_AUTOBACKUP;
		}
		Date mDate = new Date();
		long time = mDate.getTime();
		// Remaining wait before the next backup is due. With a 24-hour interval and a backup 20
		// hours ago this gives 4 hours. A backup 30 hours ago, or a last time of 0, gives a
		// negative value.
		long triggerTime = (lastBackupTime + AutoBackupInterval) - time;
		// The delay is never shorter than the default start time, so an overdue backup is still
		// put off by that minimum.
		if(triggerTime < defaultTrigger) {
			triggerTime = defaultTrigger;
		}
		LOG.f(TAG, "Next AutoBackupTime, After " + triggerTime + " ms");
		return triggerTime;
	}
	
	public void resetAutoBackupAlarm(Context context, boolean bSet) {
		LOG.i(TAG,"[resetAutoBackupAlarm] ");
		// bSet true waits a full interval; false waits only the retry delay.
		long triggerTime = getAutoBackupRetryTime(bSet);
		Intent alarmIntent = new Intent("com.sec.android.SecBackupApp.AutoBackup");
		registerAlarm(context, triggerTime, alarmIntent);
	}
		
	private long getAutoBackupRetryTime(boolean bSuccess) {
		long AutoBackupInterval = 0;
		long retryTrigger = 0;
		if(bAutoBackupDebug) {
			AutoBackupInterval = BackupConstants.AUTOBACKUP_INTERVAL_DEBUG;
			retryTrigger = BackupConstants.TIME_TO_RESTART_AUTOBACKUP_DEBUG;
		} else {
			AutoBackupInterval = BackupConstants.AUTOBACKUP_INTERVAL;
			retryTrigger = BackupConstants.TIME_TO_RESTART_AUTOBACKUP;
		}
		long triggerTime = 0;
		if (bSuccess) {
			triggerTime = AutoBackupInterval;
			LOG.d(TAG,"AutoBackupInterval(24hours, debug : 3 minutes) : "+triggerTime);
		} else {
			triggerTime = retryTrigger;
			LOG.d(TAG,"retryTrigger(1hour, debug : 2 minutes) : "+triggerTime);
		}
		LOG.i(TAG, "AutoBackupRetryTime, After " + triggerTime + " ms");
		return triggerTime;
	}
	
	public boolean checkAutoBackupCondition(Context context) {
		boolean ret = false;
		boolean bAutoBackupEnable = false;
		MetaManager metaManager = MetaManager.getInstance(context);
		bAutoBackupEnable = metaManager.getAutoBackupStatus();
		LOG.i(TAG,"[checkAutoBackupCondition] bAutoBackupEnable : " + bAutoBackupEnable);
		// When auto backup is disabled, charger, Wi-Fi and screen are not queried.
		if (bAutoBackupEnable) {
			boolean bChargerConnected = metaManager.isChargerConnected();
			boolean bWifiConnected = this.checkWifiConnection(context);
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			boolean bScreenOn = powerManager.isScreenOn();
			// All three must hold: charger connected, Wi-Fi connected and screen off.
			if (bChargerConnected && bWifiConnected && !bScreenOn)
				ret = true;		
			LOG.f(TAG,"checkAutoBackupCondition returns : " + ret);
			LOG.f(TAG,"bChargerConnected : " + bChargerConnected);
			LOG.f(TAG,"bWifiConnected : " + bWifiConnected);
			LOG.f(TAG,"bScreenOn : " + bScreenOn);
		}
		return ret;
	}
	
	public boolean checkWifiConnection(Context context) {
		boolean ret = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo can return null when the device has no such network, hence the check.
		if (wifi != null && wifi.isConnected())
			ret = true;
		return ret;
	}
}
