/*
 * Runs backup, restore, detail, pause, resume, cancel and cleared-backup requests sent as
 * started-service intents, chosen by the intent action. A static map, filled once when the class
 * loads, links each action string to a handler. onStartCommand looks up that handler and runs it
 * on a new thread. Most handlers then read the SOURCE_LIST and TRIGGER extras and start one more
 * thread per source, which calls that source's manager from ModelManager. The only state shared
 * with the handlers is the application context captured in onCreate, which Android runs before any
 * onStartCommand.
 */
package com.samsung.android.scloud.backup.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.scloud.backup.model.ModelManager;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BNRTaskService extends Service {

	private static String TAG = "BNRTaskService";
	/**
	 * Application context set in onCreate and passed to every handler; it is read on worker
	 * threads, never on the main thread.
	 */
	private Context mContext = null;

	/**
	 * One implementation per intent action; it receives the application context and the original
	 * intent, and is always called off the main thread.
	 */
	private interface BNRServiceHandler {
		void handleServiceAction(Context context, Intent intent);
	}

	/**
	 * Keyed by intent action. It is written only in the static initializer below and only read
	 * afterwards, so lookups from onStartCommand need no extra locking.
	 */
	private static final ConcurrentMap<String, BNRServiceHandler> BNRServiceHandler_Map = new ConcurrentHashMap<String, BNRServiceHandler>();

	public BNRTaskService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.d(TAG, "onCreate : ");
		mContext = this.getApplicationContext();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.d(TAG, "onDestroy");
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		final String action = intent.getAction();
		LOG.d(TAG, "onStartCommand : " + action);
		final BNRServiceHandler handler = BNRServiceHandler_Map.get(action);

		// When no handler is registered for the action, the thread below is still started, but its
		// run() finds a null handler and returns at once.
		if (action != null) {

			Runnable serviceTask = new Runnable() {

				@Override
				public void run() {

					if (handler != null) {
						handler.handleServiceAction(mContext, intent);
					}

				}
			};

			// A new thread per command lets onStartCommand return quickly on the main thread. Most
			// handlers start further threads themselves, so this one usually ends as soon as it
			// has started them.
			Thread serviceThread = new Thread(serviceTask, "SERVICE_THREAD");
			serviceThread.start();
		}

		// START_NOT_STICKY means that if the process is killed, the system does not recreate the
		// service to redeliver commands that were in flight.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers can only start the service.
		return null;
	}

	static {

		// Starts one thread per entry in SOURCE_LIST, each calling backupStart with the shared
		// TRIGGER. For example, SOURCE_LIST {"A","B"} gives two threads named REQUEST_BACKUP that
		// run in parallel, in no fixed order.
		BNRServiceHandler_Map.put("REQUEST_BACKUP", new BNRServiceHandler() {

			@Override
			public void handleServiceAction(final Context context, final Intent intent) {

				final String[] sourceList = intent.getStringArrayExtra("SOURCE_LIST");
				final String trigger = intent.getStringExtra("TRIGGER");
				for (final String source : sourceList) {
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							LOG.f(TAG, "REQUEST_BACKUP 1: " + source);

							// These checks only add a log line; they do not stop the call that
							// follows.
							if (ModelManager.getInstance() == null) {
								LOG.f(TAG, "ModelManager.getInstance() is NULL!!!");
							} else if (ModelManager.getInstance().getBNRManager(context, source) == null) {
								LOG.f(TAG, "ModelManager.getInstance().getBNRManager(context, " + source
										+ ") is NULL!!!");
							}

							ModelManager.getInstance().getBNRManager(context, source).backupStart(trigger);
							LOG.f(TAG, "REQUEST_BACKUP 2: " + source);
						}
					};
					Thread thread = new Thread(runnable, "REQUEST_BACKUP");
					thread.start();
				}

			}
		});

		// Same fan-out as backup, but each source's restoreStart also gets the SOURCE_DEVICE
		// extra, which is the same value for every source.
		BNRServiceHandler_Map.put("REQUEST_RESTORE", new BNRServiceHandler() {

			@Override
			public void handleServiceAction(final Context context, final Intent intent) {

				final String[] sourceList = intent.getStringArrayExtra("SOURCE_LIST");
				final String trigger = intent.getStringExtra("TRIGGER");
				final String srcDevice = intent.getStringExtra("SOURCE_DEVICE");
				for (final String source : sourceList) {
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							LOG.f(TAG, "REQUEST_RESTORE 1: " + source);

							if (ModelManager.getInstance() == null) {
								LOG.f(TAG, "ModelManager.getInstance() is NULL!!!");
							} else if (ModelManager.getInstance().getBNRManager(context, source) == null) {
								LOG.f(TAG, "ModelManager.getInstance().getBNRManager(context, " + source
										+ ") is NULL!!!");
							}

							ModelManager.getInstance().getBNRManager(context, source)
									.restoreStart(trigger, srcDevice);
							LOG.f(TAG, "REQUEST_RESTORE 2: " + source);
						}
					};
					Thread thread = new Thread(runnable, "REQUEST_RESTORE");
					thread.start();
				}

			}
		});

		// Reads no SOURCE_LIST. It uses the action name itself as the source key for getBNRManager
		// and runs a single thread that calls getBackedupDetails with the TRIGGER.
		BNRServiceHandler_Map.put("REQUEST_GETDETAIL", new BNRServiceHandler() {

			@Override
			public void handleServiceAction(final Context context, final Intent intent) {

				final String trigger = intent.getStringExtra("TRIGGER");
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						LOG.f(TAG, "REQUEST_GETDETAIL 1: ");

						if (ModelManager.getInstance() == null) {
							LOG.f(TAG, "ModelManager.getInstance() is NULL!!!");
						} else if (ModelManager.getInstance().getBNRManager(context,
								"REQUEST_GETDETAIL") == null) {
							LOG.f(TAG,
									"ModelManager.getInstance().getBNRManager(context, BackupConstants.Action.REQUEST_GETDETAIL) is NULL!!!");
						}

						ModelManager.getInstance().getBNRManager(context, "REQUEST_GETDETAIL")
								.getBackedupDetails(trigger);
						LOG.f(TAG, "REQUEST_GETDETAIL 2: ");
					}
				};
				Thread thread = new Thread(runnable, "REQUEST_GETDETAIL");
				thread.start();

			}
		});

		// Calls requestPause once per listed source, each on its own thread. No TRIGGER is read.
		BNRServiceHandler_Map.put("OPERATION_PAUSE", new BNRServiceHandler() {

			@Override
			public void handleServiceAction(final Context context, final Intent intent) {

				final String[] sourceList = intent.getStringArrayExtra("SOURCE_LIST");
				for (final String source : sourceList) {
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							LOG.f(TAG, "OPERATION_PAUSE 1: " + source);

							if (ModelManager.getInstance() == null) {
								LOG.f(TAG, "ModelManager.getInstance() is NULL!!!");
							} else if (ModelManager.getInstance().getBNRManager(context, source) == null) {
								LOG.f(TAG, "ModelManager.getInstance().getBNRManager(context, " + source
										+ ") is NULL!!!");
							}

							ModelManager.getInstance().getBNRManager(context, source).requestPause();
							LOG.f(TAG, "OPERATION_PAUSE 2: " + source);
						}
					};
					Thread thread = new Thread(runnable, "OPERATION_PAUSE");
					thread.start();
				}

			}
		});

		// Mirrors pause and calls requestResume once per listed source, each on its own thread.
		BNRServiceHandler_Map.put("OPERATION_RESUME", new BNRServiceHandler() {

			@Override
			public void handleServiceAction(final Context context, final Intent intent) {

				final String[] sourceList = intent.getStringArrayExtra("SOURCE_LIST");
				for (final String source : sourceList) {
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							LOG.f(TAG, "OPERATION_RESUME 1: " + source);

							if (ModelManager.getInstance() == null) {
								LOG.f(TAG, "ModelManager.getInstance() is NULL!!!");
							} else if (ModelManager.getInstance().getBNRManager(context, source) == null) {
								LOG.f(TAG, "ModelManager.getInstance().getBNRManager(context, " + source
										+ ") is NULL!!!");
							}
							ModelManager.getInstance().getBNRManager(context, source).requestResume();
							LOG.f(TAG, "OPERATION_RESUME 2: " + source);
						}
					};
					Thread thread = new Thread(runnable, "OPERATION_RESUME");
					thread.start();
				}

			}
		});

		// Calls requestCancel once per listed source, passing the source key again as the
		// argument.
		BNRServiceHandler_Map.put("OPERATION_CANCEL", new BNRServiceHandler() {

			@Override
			public void handleServiceAction(final Context context, final Intent intent) {

				final String[] sourceList = intent.getStringArrayExtra("SOURCE_LIST");

				// If an intent has no SOURCE_LIST extra, this handler returns without starting any
				// thread.
				if (sourceList != null) {
					for (final String source : sourceList) {
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								LOG.f(TAG, "OPERATION_CANCEL 1: " + source);

								if (ModelManager.getInstance() == null) {
									LOG.f(TAG, "ModelManager.getInstance() is NULL!!!");
								} else if (ModelManager.getInstance().getBNRManager(context, source) == null) {
									LOG.f(TAG, "ModelManager.getInstance().getBNRManager(context, " + source
											+ ") is NULL!!!");
								}
								ModelManager.getInstance().getBNRManager(context, source).requestCancel(source);
								LOG.f(TAG, "OPERATION_CANCEL 2: " + source);
							}
						};
						Thread thread = new Thread(runnable, "OPERATION_CANCEL");
						thread.start();
					}
				}

			}
		});

		// Calls processBackupCleared with the shared TRIGGER once per listed source, each on its
		// own thread.
		BNRServiceHandler_Map.put("REQUEST_BACKUP_CLEARED", new BNRServiceHandler() {

			@Override
			public void handleServiceAction(final Context context, final Intent intent) {

				final String[] sourceList = intent.getStringArrayExtra("SOURCE_LIST");
				final String trigger = intent.getStringExtra("TRIGGER");
				for (final String source : sourceList) {
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							LOG.f(TAG, "REQUEST_BACKUP_CLEARED 1: " + source);

							if (ModelManager.getInstance() == null) {
								LOG.f(TAG, "ModelManager.getInstance() is NULL!!!");
							} else if (ModelManager.getInstance().getBNRManager(context, source) == null) {
								LOG.f(TAG, "ModelManager.getInstance().getBNRManager(context, " + source
										+ ") is NULL!!!");
							}

							ModelManager.getInstance().getBNRManager(context, source).processBackupCleared(trigger);
							LOG.f(TAG, "REQUEST_BACKUP_CLEARED 2: " + source);
						}
					};
					Thread thread = new Thread(runnable, "REQUEST_BACKUP_CLEARED");
					thread.start();
				}

			}
		});

	}
}
