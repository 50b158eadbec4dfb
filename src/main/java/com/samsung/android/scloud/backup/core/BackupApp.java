/*
 * Process-wide Application that creates the BNR managers at startup through ModelManager. It also
 * keeps a static registry of UI Handlers so that status messages reach every listener. HANDLERMAP
 * holds one Handler per source, and SERVICE_HANDLERMAP lists the sources subscribed to each
 * service type. The sendMessageToActivities methods map a message code to its service type and
 * send the message to each subscribed source's Handler. Every method is static synchronized, so
 * registration and dispatch share one class lock.
 */
package com.samsung.android.scloud.backup.core;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.model.ModelManager;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupApp extends Application {

	private static String TAG = "BackupApp";

	/**
	 * Holds at most one Handler per source; registering the same source again replaces the earlier
	 * Handler.
	 */
	static Map<String, Handler> HANDLERMAP = new HashMap<String, Handler>();
	/**
	 * Each list holds no duplicates. A list can be left empty after removals, because empty lists
	 * are never deleted from the map.
	 */
	static Map<Integer, List<String>> SERVICE_HANDLERMAP = new HashMap<Integer, List<String>>();

	public static synchronized Handler getHandlerActivity(String source) {
		LOG.i(TAG, "getHanderActivity(): " + source);
		return HANDLERMAP.get(source);
	}

	/**
	 * For example, set("A",{1,2},h) maps A to h and adds A to the lists for services 1 and 2. A
	 * later call set("A",{2},h2) replaces the Handler but leaves A subscribed to service 1. A null
	 * service array registers the Handler without any subscription.
	 */
	static synchronized void setHandlerActivity(String source, int[] service, Handler handler) {
		LOG.i(TAG, "setHanderActivity: " + source + ", service : " + service);
		HANDLERMAP.put(source, handler);
		if (service != null)
			for (int s : service) {
				List<String> sources = SERVICE_HANDLERMAP.get(s);
				if (sources == null) {
					sources = new ArrayList<String>();
					SERVICE_HANDLERMAP.put(s, sources);
				}
				if (!sources.contains(source)) {
					LOG.i(TAG, "add activity and service : " + source + " -> " + "service : " + s);
					sources.add(source);
				}
			}
	}

	static synchronized void removeHandlerActivity(String source) {
		LOG.i(TAG, "removeHanderActivity: " + source);
		HANDLERMAP.remove(source);

		for (List<String> sources : SERVICE_HANDLERMAP.values())
			sources.remove(source);
	}

	static synchronized void removeAllHandlerActivity() {
		LOG.i(TAG, "removeAllHanderActivity");
		HANDLERMAP.clear();
		SERVICE_HANDLERMAP.clear();
	}

	public static synchronized void sendMessageToActivities(Message msg) {

		LOG.i(TAG, "sendMessageToActivities msg : " + msg.what);

		// The message code is turned into a service type by BackupConstants.getServiceType, and
		// only sources subscribed to that type receive the message.
		int service = BackupConstants.getServiceType(msg.what);
		List<String> appList = SERVICE_HANDLERMAP.get(service);

		if (appList != null) {
			for (String app : appList) {

				// Each recipient gets its own copy from Message.obtain, because a single Message
				// can sit in only one queue. The caller's msg is never sent itself.
				Message msgSend = Message.obtain();
				msgSend.copyFrom(msg);

				LOG.i(TAG, "sendMessageToActivities : " + app + " -> " + service);
				Handler handler = HANDLERMAP.get(app);
				handler.sendMessage(msgSend);
			}
		}

	}

	public static synchronized void sendMessageToActivities(int msg) {

		LOG.i(TAG, "sendMessageToActivities msg : " + msg);
		int service = BackupConstants.getServiceType(msg);
		List<String> appList = SERVICE_HANDLERMAP.get(service);

		if (appList != null) {
			for (String app : appList) {

				LOG.i(TAG, "sendMessageToActivities : " + app + " -> " + service);
				Handler handler = HANDLERMAP.get(app);
				// The int variant sends an empty message whose what field is the code.
				handler.sendEmptyMessage(msg);
			}
		}
	}

	@Override
	public void onCreate() {
		LOG.i(TAG, "onCreate");
		super.onCreate();

		// Application.onCreate runs before any service or activity of the process is created, so
		// the managers exist before BNRTaskService asks ModelManager for them.
		ModelManager.getInstance().initBNRManager(this.getApplicationContext());
	}

}
