/*
 * Keeps a single shared notification in step with backup and restore runs, and watches for runs
 * that stall. onStartCommand reads the run type from the "Notification Type" extra, builds the tap
 * intent for the matching activity and posts an ongoing progress notification. onEventReceived
 * records each source's UI status and last-operation status in MetaManager, and reports the
 * overall result once no source is still in progress. A Handler watchdog re-arms itself every ten
 * seconds and, after four minutes without a start, progress or resume event, asks BNRTaskService
 * to cancel the in-progress sources and marks them failed. onCreate builds the handler,
 * notification and views that all of this relies on.
 */
package com.samsung.android.scloud.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.core.BNRService;
import com.samsung.android.scloud.backup.core.BNRTaskService;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.LOG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotificationService extends BNRService {

	private final String TAG = "NotificationService";
	private Notification mNotification = null;
	/**
	 * Flags the notification had when it was built. Each showNotification case ORs its own flag
	 * onto this base rather than onto the current flags, so the ongoing and auto-cancel flags
	 * never pile up.
	 */
	private int mNotifationFlags = 0;
	private RemoteViews mRemoteViewsProgress = null;
	private RemoteViews mRemoteViewsError = null;
	private NotificationManager mNotificationManager = null;
	private PendingIntent mPendingIntent = null;
	private Intent mNotificationIntent = null;
	private MetaManager mMetaManager = null;
	/**
	 * Set from the last start intent. The watchdog uses it to decide whether stalled sources
	 * belong to a backup or a restore, and requestCancel uses it to choose the selected list.
	 */
	private int mServiceType;
	/**
	 * The what value for the watchdog tick, used both to post the tick and to remove it.
	 */
	private final int REMOTE_STATUS_TIMEOUT = 0;
	/**
	 * Stall limit: 4 * 60 * 1000 = 240000 ms, that is four minutes without a start, progress or
	 * resume event.
	 */
	private final int REMOTE_PROGRESS_TIMEOUT_VALUE = (4 * 60 * 1000);
	/**
	 * Tick interval: 10 * 1000 = 10000 ms, so a stall is noticed up to ten seconds after the limit
	 * has passed.
	 */
	private final long MESSAGE_DELAYED_TIME = (10 * 1000);
	/**
	 * Time of the last start, progress or resume event; each watchdog tick measures against it.
	 */
	private long mLastProgressUpdateTime = 0;
	private Handler mHandler;
	/**
	 * Set when a backup source fails because server storage is full. It is read once all sources
	 * finish and cleared when the quota broadcast is sent.
	 */
	private boolean mQuotafull= false;
	// 101 = backup, 102 = restore
	private int serviceTypeDef[] = { BackupConstants.ServiceType.BACKUP, BackupConstants.ServiceType.RESTORE };

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public int[] getTargetEventServiceCodes() {
		return serviceTypeDef;
	}

	@Override
	public void onEventReceived(int serviceCode, int eventtype, int result, Message msg) {
		switch (eventtype) {
		case BackupConstants.Status.OPERATION_START:
			LOG.d(TAG, "status:" + eventtype + " onEventReceived :  ," + "rcode" + result + " ," + "msg" + msg.what + ", arg1 : " + msg.arg1
					+ ", arg2 : " + msg.arg2 + " , obj : " + msg.obj);
		// A start stamps the event time and queues the first watchdog tick ten seconds ahead; from
		// then on each tick re-queues itself.
		mLastProgressUpdateTime = System.currentTimeMillis();
		sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
		break;
		case BackupConstants.Status.OPERATION_PROGRESS:
			LOG.d(TAG, "status:" + eventtype + " onEventReceived :  ," + "rcode" + result + " ," + "msg" + msg.what + ", arg1 : " + msg.arg1
					+ ", arg2 : " + msg.arg2 + " , obj : " + msg.obj);
			mLastProgressUpdateTime = System.currentTimeMillis();
			break;
		case BackupConstants.Status.OPERATION_PAUSED:
			LOG.d(TAG, "status:" + eventtype + " onEventReceived :  ," + "rcode" + result + " ," + "msg" + msg.what + ", arg1 : " + msg.arg1
					+ ", arg2 : " + msg.arg2 + " , obj : " + msg.obj);
		// A pause stops the watchdog so a long pause is not taken for a stall. A resume stamps the
		// time again and restarts the ticks.
		removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
		break;
		case BackupConstants.Status.OPERATION_RESUMED:
			LOG.d(TAG, "status:" + eventtype + " onEventReceived :  ," + "rcode" + result + " ," + "msg" + msg.what + ", arg1 : " + msg.arg1
					+ ", arg2 : " + msg.arg2 + " , obj : " + msg.obj);
		mLastProgressUpdateTime = System.currentTimeMillis();
		sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
		break;
		case BackupConstants.Status.OPERATION_FINISHED:
			LOG.d(TAG, "status:" + eventtype + " onEventReceived :  ," + "rcode" + result + " ," + "msg" + msg.what + ", arg1 : " + msg.arg1
					+ ", arg2 : " + msg.arg2 + " , obj : " + msg.obj);
		// msg.obj names the finished source and has toString called on it, so a finished event
		// needs a non-null obj.
		if (serviceCode == BackupConstants.ServiceType.BACKUP) {
			// Per-source outcome. Success clears the UI status. A user cancel resets both statuses
			// through onOperationCancelled. A cancel while the timeout flag is set is recorded as
			// a failure and the flag is cleared. Every other result is a failure.
			if (result == BackupConstants.ResultCode.SUCCESS) {
				mMetaManager.setUIStatus(msg.obj.toString(),
						BackupConstants.UIStatus.NONE);

				mMetaManager.setLastOperationStatus(msg.obj.toString(), true,
						BackupConstants.LastOperationStatus.SUCCESS);
			} else if (result == BackupConstants.ResultCode.FAIL_USER_CANCELED && !mMetaManager.isTimeOutCancelled()) {
				onOperationCancelled(msg.obj.toString(), true);
		} else if (result == BackupConstants.ResultCode.FAIL_USER_CANCELED && mMetaManager.isTimeOutCancelled()) {
			mMetaManager.setTimeOutCancelled(false);
			mMetaManager.setUIStatus(msg.obj.toString(), BackupConstants.UIStatus.FAILED);
			mMetaManager.setLastOperationStatus(msg.obj.toString(), true,
					BackupConstants.LastOperationStatus.FAILED);
		}else {
			mMetaManager.setUIStatus(msg.obj.toString(),
					BackupConstants.UIStatus.FAILED);

			mMetaManager.setLastOperationStatus(msg.obj.toString(), true,
					BackupConstants.LastOperationStatus.FAILED);
			// Only backup remembers a full server, so the run ends with the quota broadcast
			// instead of the generic failure notification.
			if (result == BackupConstants.ResultCode.FAIL_SERVER_STORAGE_FULL) {
				mQuotafull= true;
			}
		}
		} else {
			// Restore follows the same shape as the backup branch, but passes false as the backup
			// flag and never sets the quota flag.
			if (result == BackupConstants.ResultCode.SUCCESS) {

				mMetaManager.setUIStatus(msg.obj.toString(),
						BackupConstants.UIStatus.NONE);

				mMetaManager.setLastOperationStatus(msg.obj.toString(), false,
						BackupConstants.LastOperationStatus.SUCCESS);
			} else if (result == BackupConstants.ResultCode.FAIL_USER_CANCELED && !mMetaManager.isTimeOutCancelled()) {
				onOperationCancelled(msg.obj.toString(), false);
		} else if (result == BackupConstants.ResultCode.FAIL_USER_CANCELED && mMetaManager.isTimeOutCancelled()) {
			mMetaManager.setTimeOutCancelled(false);
			mMetaManager.setUIStatus(msg.obj.toString(), BackupConstants.UIStatus.FAILED);
			mMetaManager.setLastOperationStatus(msg.obj.toString(), false,
					BackupConstants.LastOperationStatus.FAILED);
		}else {

				mMetaManager.setUIStatus(msg.obj.toString(),
						BackupConstants.UIStatus.FAILED);

				mMetaManager.setLastOperationStatus(msg.obj.toString(), false,
						BackupConstants.LastOperationStatus.FAILED);
			}
		}

		// Becomes 1 if any valid source is still IN_PROGRESS. Each FINISHED event repeats this
		// check, so the overall result is reported only after the last source finishes.
		int inProgress = 0;

		// any source still in progress (UI status 1)?
		for ( String source : mMetaManager.getValidSourceList() ){
			if ( mMetaManager.getUIStatus(source) == BackupConstants.UIStatus.IN_PROGRESS){
				inProgress = 1;
			}
		}
		if ( inProgress == 0 ){
			// Every source is done, so the watchdog is stopped before the result is reported.
			removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
			boolean bSuccess = true;
			if (serviceCode == BackupConstants.ServiceType.BACKUP) {
				mMetaManager.setActivityNone();

				// The backup counts as failed if any selected source ended FAILED; for example,
				// three sources with one FAILED give bSuccess false.
				for (String source : mMetaManager.getSelectedList(true)) {

					if (mMetaManager.getUIStatus(source) == BackupConstants.UIStatus.FAILED) {
						bSuccess = false;
					}
				}
				if (bSuccess) {
					onBackupCompleted();
				} else {
					// With the quota flag set, onBackupFailed skips its own failure notification
					// and the quota broadcast is sent instead.
					onBackupFailed(mQuotafull);
					if (mQuotafull) {
						showQuotaNotification();
					}
				}
			} else if (serviceCode == BackupConstants.ServiceType.RESTORE) {

				// Only the first FAILED source triggers the failure path; the break makes
				// onRestoreFailed run once per run.
				mMetaManager.setCanceled(false);

				for (String source : mMetaManager.getSelectedList(false)) {

					if (mMetaManager.getUIStatus(source) == BackupConstants.UIStatus.FAILED) {
						mMetaManager.setActivityRestoreFailed();
						bSuccess = false;
						onRestoreFailed();
						break;
					}
				}
				// If SMS or MMS ended with status NONE (set by success or by a user cancel), the
				// message threads are refreshed once.
				for (String source : mMetaManager.getSelectedList(false)) {

					if ((source.equals("SMS") || source.equals("MMS")) && mMetaManager.getUIStatus(source) == BackupConstants.UIStatus.NONE) {
						BNRUtil.updateMessageThreads(getApplicationContext());
						break;
					}
				}
				// Only a successful restore sets the activity to none here; a failed one was
				// already marked restore-failed above.
				if (bSuccess) {
					mMetaManager.setActivityNone();
					onRestoreCompleted();
				}
			}
		}


		break;
		default:
			break;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {

		// Returns no binder, so clients cannot bind; the service is driven through startService
		// intents.
		return null;
	}
	@Override
	public int onStartCommand(Intent intent,int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A null intent is ignored. START_NOT_STICKY tells the system not to restart the service
		// with a null intent after killing it.
		if (intent != null) {
			// When the extra is missing the value is ServiceType.NONE, which falls through to the
			// unknown-type log.
			mServiceType = intent.getIntExtra("Notification Type",
					BackupConstants.ServiceType.NONE);

			LOG.f(TAG, "[OnStartCommand] ServiceType : " + mServiceType);
			if (mServiceType == BackupConstants.ServiceType.BACKUP) {

				// The tap intent is kept in a field because showNotification later adds a
				// Dialog_Type extra and wraps the intent in a PendingIntent. CLEAR_TOP together
				// with SINGLE_TOP brings an existing activity instance to the front instead of
				// stacking a new one.
				mNotificationIntent = new Intent(this, SamsungBackup.class);
				mNotificationIntent.setAction(Intent.ACTION_VIEW);
				mNotificationIntent.addCategory("android.intent.category.DEFAULT");
				mNotificationIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				showNotification(BackupConstants.NOTIFICATION.BACKUP_PROGRESS);
			} else if (mServiceType == BackupConstants.ServiceType.RESTORE) {

				mNotificationIntent = new Intent(this,ManualRestoreActivity.class);
				mNotificationIntent.setAction(Intent.ACTION_VIEW);
				mNotificationIntent.addCategory("android.intent.category.DEFAULT");
				mNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				showNotification(BackupConstants.NOTIFICATION.RESTORE_PROGRESS);

			} else if (mServiceType == BackupConstants.ServiceType.CANCEL_NOTIFICATION) {

				if (mNotificationManager != null)
					mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
			} else if (mServiceType == BackupConstants.ServiceType.ACCOUNT_REMOVED) {

				if (mNotificationManager != null)
					mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);

				// Account removal also stops the service after clearing the notification.
				stopSelf();
			} else {

				LOG.f(TAG, "Unknown Service Type");
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.f(TAG, "onCreate");
		// The handler is built first, because event callbacks post watchdog messages through it.
		initHandler();
		mMetaManager = MetaManager.getInstance(getApplicationContext());

		// One Notification object serves every state. showNotification swaps its view, flags and
		// intent, and posting under the same id replaces what is on screen.
		mNotification = new Notification(R.drawable.stat_notify_cloud, getString(R.string.notification_ticker_text), System.currentTimeMillis());
		mNotifationFlags = mNotification.flags;
		mRemoteViewsProgress = new RemoteViews(getPackageName(), R.layout.notification_progress);
		mRemoteViewsProgress.setImageViewResource(R.id.status_icon, R.drawable.stat_notify_cloud);

		mRemoteViewsError = new RemoteViews(getPackageName(), R.layout.notification_error);
		mRemoteViewsError.setImageViewResource(R.id.status_icon, R.drawable.stat_notify_cloud);

		mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);


	}

	public void onBackupCompleted()
	{
		// Writes the success text into the current view and posts it, then cancels the same id,
		// which removes the notification.
		mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.backup_success));
		mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
		mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
	}

	/**
	 * A user cancel leaves the source with neither success nor failure: both its UI status and its
	 * last-operation status become NONE.
	 */
	public void onOperationCancelled(String source, boolean bBackup)
	{
		mMetaManager.setUIStatus(source,BackupConstants.UIStatus.NONE);
		mMetaManager.setLastOperationStatus(source,bBackup,BackupConstants.LastOperationStatus.NONE);
	}

	public void cancelnotification(){

		mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
	}

	/**
	 * Marks one source FAILED in the UI only; its last-operation status is left unchanged.
	 */
	public void onBackupFailed(String source)
	{
		mMetaManager.setUIStatus(source,BackupConstants.UIStatus.FAILED);
	}

	/**
	 * The Boolean is unboxed in the check, so null would throw. After the progress notification is
	 * cleared, the generic failure notification appears only when the quota is not full. The
	 * watchdog always passes false.
	 */
	public void onBackupFailed(Boolean quotafull)
	{
		mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.backup_failed));
		mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
		mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
		if (!quotafull){
			showNotification(BackupConstants.NOTIFICATION.BACKUP_FAILED);
		}

	}

	public void onRestoreCompleted()
	{
		mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.restore_complete));
		mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
		mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
	}

	public void onRestoreFailed(String source)
	{
		mMetaManager.setUIStatus(source,BackupConstants.UIStatus.FAILED);
	}

	/**
	 * Clears the progress notification, then always shows the restore-failed notification, whose
	 * tap opens the restore activity with the restore-failed dialog extra.
	 */
	public void onRestoreFailed()
	{
		mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.restore_failed));
		mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
		mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
		showNotification(BackupConstants.NOTIFICATION.RESTORE_FAILED);
	}

	/**
	 * Reconfigures the shared Notification for the given state and posts it under NOTIFICATION_ID.
	 * Progress states are ongoing and use the progress view. Failure states auto-cancel on tap and
	 * use the error view with an HH:mm time. Every case wraps mNotificationIntent, so a backup or
	 * restore start command must have set it first. An unknown id simply posts the current
	 * notification again.
	 */
	protected void showNotification( int id)
	{
		long notificationTime = System.currentTimeMillis();

		switch(id)
		{
		case BackupConstants.NOTIFICATION.BACKUP_PROGRESS:
			mNotification.flags = mNotifationFlags | Notification.FLAG_ONGOING_EVENT;
		mNotification.contentView = mRemoteViewsProgress;
		mNotification.contentView.setTextViewText(R.id.status_text,
				getString(R.string.upload_in_progress));

		// Progress states set Dialog_Type to -1. Backup failure sets no value, so the intent keeps
		// whatever it already holds; the other failure states set a dialog code.
		mNotificationIntent.putExtra("Dialog_Type", -1);

		// The current time cast to int serves as the request code, and FLAG_CANCEL_CURRENT cancels
		// any matching earlier PendingIntent, so the new extras take effect.
		mPendingIntent = PendingIntent.getActivity(getApplicationContext(),
				(int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification.contentIntent = mPendingIntent;
		break;
		case BackupConstants.NOTIFICATION.BACKUP_FAILED:
			mNotification.flags = mNotifationFlags | Notification.FLAG_AUTO_CANCEL;
		mNotification.contentView = mRemoteViewsError;
		mNotification.contentView.setTextViewText(R.id.title,
				getString(R.string.notification_upload_failed_title));
		mNotification.contentView.setTextViewText(R.id.desc,
				getString(R.string.unknown_error));
		// SimpleDateFormat uses the default locale and time zone, giving text such as 14:05.
		mNotification.contentView.setTextViewText(R.id.time,
				new SimpleDateFormat("HH:mm").format(new Date(notificationTime)));

		mPendingIntent = PendingIntent.getActivity(getApplicationContext(),
				(int) System.currentTimeMillis(), mNotificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification.contentIntent = mPendingIntent;
		break;
		case BackupConstants.NOTIFICATION.RESTORE_PROGRESS:
			mNotification.flags = mNotifationFlags | Notification.FLAG_ONGOING_EVENT;
		mNotification.contentView = mRemoteViewsProgress;
		mNotification.contentView.setTextViewText(R.id.status_text,
				getString(R.string.com_pop_restoring));

		mNotificationIntent.putExtra("Dialog_Type", -1);

		mPendingIntent = PendingIntent.getActivity(getApplicationContext(),
				(int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification.contentIntent = mPendingIntent;
		break;
		case BackupConstants.NOTIFICATION.RESTORE_FAILED:
			mNotification.flags = mNotifationFlags | Notification.FLAG_AUTO_CANCEL;
		mNotification.contentView = mRemoteViewsError;
		mNotification.contentView.setTextViewText(R.id.title,
				getString(R.string.unable_to_restore));
		mNotification.contentView.setTextViewText(R.id.desc,
				getString(R.string.unknown_error));
		mNotification.contentView.setTextViewText(R.id.time,
				new SimpleDateFormat("HH:mm").format(new Date(notificationTime)));
		mNotificationIntent.putExtra("Dialog_Type", BackupConstants.DIALOG.RESTORE_FAILED_DIALOG);
		mPendingIntent = PendingIntent.getActivity(getApplicationContext(),
				(int) System.currentTimeMillis(), mNotificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification.contentIntent = mPendingIntent;

		break;
		case BackupConstants.NOTIFICATION.INSUFFICIENT_SPACE:
			mNotification.flags = mNotifationFlags | Notification.FLAG_AUTO_CANCEL;
		mNotification.contentView = mRemoteViewsError;
		mNotification.contentView.setTextViewText(R.id.title,
				getString(R.string.server_busy_message));
		mNotification.contentView.setTextViewText(R.id.desc,
				getString(R.string.server_notification_desc));
		mNotification.contentView.setTextViewText(R.id.time,
				new SimpleDateFormat("HH:mm").format(new Date(notificationTime)));
		mNotificationIntent.putExtra("Dialog_Type", BackupConstants.DIALOG.QUOTA_FAILED);
		mPendingIntent = PendingIntent.getActivity(getApplicationContext(),
				(int) System.currentTimeMillis(), mNotificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification.contentIntent = mPendingIntent;
		break;

		case BackupConstants.NOTIFICATION.QUOTA_FAILED:
			mNotification.flags = mNotifationFlags | Notification.FLAG_AUTO_CANCEL;
		mNotification.contentView = mRemoteViewsError;
		mNotification.contentView.setTextViewText(R.id.title,
				getString(R.string.quota_failed_notification_title));
		mNotification.contentView.setTextViewText(R.id.desc,
				getString(R.string.quota_failed_notification_message));
		mNotification.contentView.setTextViewText(R.id.time,
				new SimpleDateFormat("HH:mm").format(new Date(notificationTime)));

		mNotificationIntent.putExtra("Dialog_Type", BackupConstants.DIALOG.QUOTA_FAILED);

		mPendingIntent = PendingIntent.getActivity(getApplicationContext(),
				(int) System.currentTimeMillis(), mNotificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification.contentIntent = mPendingIntent;
		break;
		default:
			break;

		}

		// Every case, including the default, ends by posting the shared notification.
		mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
	}

	private void initHandler() {

		// new Handler() binds to the looper of the calling thread, which is the main thread when
		// called from onCreate. Each tick checks how long ago the last start, progress or resume
		// event arrived.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REMOTE_STATUS_TIMEOUT:
					LOG.i(TAG, "[BACKUP] REMOTE_STATUS_TIMEOUT");
					long mCurrentTime = System.currentTimeMillis();
					// Example: with the last event at t=0, a tick at t=245000 ms gives 245000 >
					// 240000, so the run counts as stalled; a tick at t=230000 just re-arms.
					if ((mCurrentTime - mLastProgressUpdateTime) > REMOTE_PROGRESS_TIMEOUT_VALUE) {

						LOG.f(TAG,
								"[It is time to Cancel Network-Operation. It is not normal!]");
						requestCancel();
						// The timeout flag lets onEventReceived tell that a later FINISHED event
						// carrying a user-cancel result came from this watchdog, so it records a
						// failure.
						mMetaManager.setTimeOutCancelled(true);
						// After a stall nothing re-arms the watchdog; it stays off until a new
						// start or resume event.
						removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);

						if (mServiceType == BackupConstants.ServiceType.BACKUP) {

							LOG.f(TAG,
									"[BACKUP Network-Operation is not normal!]");

							mMetaManager.setActivityNone();
							// Sources still IN_PROGRESS are marked failed here directly, without
							// waiting for their FINISHED events.
							for (String source : mMetaManager
									.getSelectedList(true)) {
								if (mMetaManager.getUIStatus(source) == BackupConstants.UIStatus.IN_PROGRESS) {
									mMetaManager.setUIStatus(source, BackupConstants.UIStatus.FAILED);
									mMetaManager.setLastOperationStatus(source, true, BackupConstants.LastOperationStatus.FAILED);
								}
							}
							onBackupFailed(false);
						} else if (mServiceType == BackupConstants.ServiceType.RESTORE) {

							LOG.f(TAG,
									"[RESTORE Network-Operation is not normal!]");

							mMetaManager.setActivityRestoreFailed();

							for (String source : mMetaManager
									.getSelectedList(false)) {
								if (mMetaManager.getUIStatus(source) == BackupConstants.UIStatus.IN_PROGRESS) {

									mMetaManager
											.setUIStatus(source,
													BackupConstants.UIStatus.FAILED);

									mMetaManager.setLastOperationStatus(source,
											false,
											BackupConstants.LastOperationStatus.FAILED);
								}
							}
							onRestoreFailed();

						}
					} else {
						LOG.d(TAG,
								"[handleMessage] Send Remote Message ");

						// Not stalled yet, so the next tick is queued ten seconds ahead.
						sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);

					}
					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * Each call queues one more tick ten seconds ahead and leaves ticks already queued in place.
	 */
	private void sendRemoteTimeoutMessage(int mMessgeType) {

		LOG.d(TAG,
				"[1. sendRemoteTimeoutMessage] : " + mMessgeType);

		mHandler.sendMessageDelayed(
				mHandler.obtainMessage(mMessgeType),
				MESSAGE_DELAYED_TIME);

	}

	private void removeRemoteTimeoutMessage(int mMessgeType) {

		LOG.d(TAG,
				"[2. removeRemoteTimeoutMessage]"+ mMessgeType);

		// Removes every pending message with this what value, which ends the self-re-arming loop.
		mHandler.removeMessages(mMessgeType);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}


	/**
	 * Collects the selected sources still IN_PROGRESS, using the backup selection when
	 * mServiceType is BACKUP and the restore selection otherwise. It sends them as SOURCE_LIST in
	 * an OPERATION_CANCEL intent to BNRTaskService. When none are in progress, an empty array is
	 * sent.
	 */
	public void requestCancel() {
		Intent intent = new Intent("OPERATION_CANCEL");
		String[] mSourceArr;
		int count = 0;
		ArrayList<String> mSourceTemp = new ArrayList<String>();
		for (String source : mMetaManager.getSelectedList(mServiceType == BackupConstants.ServiceType.BACKUP)) {
			if (mMetaManager.getUIStatus(source) == BackupConstants.UIStatus.IN_PROGRESS) {
				count++;
				mSourceTemp.add(source);
			}
		}
		// count always equals mSourceTemp.size(), so toArray fills this array exactly; for
		// example, two in-progress sources give an array of length 2.
		mSourceArr = new String[count];
		intent.putExtra("SOURCE_LIST", mSourceTemp.toArray(mSourceArr));
		intent.setClass(this, BNRTaskService.class);
		startService(intent);
	}

	private void showQuotaNotification(){
		LOG.i(getTag(), "Send Quota full notification broadcast");
		// The flag is cleared before the broadcast so the next run starts without it.
		mQuotafull= false;
		Intent intent = new Intent("com.sec.android.sCloudQuotaApp.QUOTA_FULL");
		getApplicationContext().sendBroadcast(intent);
	}
}
