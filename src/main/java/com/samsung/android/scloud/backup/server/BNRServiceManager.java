/*
 * Wraps each backup-and-restore server request as a static method. Each method takes the
 * AuthManager base URL and adds an action path and the auth query parameters. It then attaches the
 * client device id and ctid, sends a GET or POST through NetworkUtil, and passes the response to a
 * StringResponseHandler. A null base URL aborts with a FAIL_AUTHENTICATION BNRException before any
 * request is sent. Every method records its API name in the shared LAST_API field, and serviceEnd
 * later reports that name to the server.
 */
package com.samsung.android.scloud.backup.server;

import android.content.Context;
import android.os.Build;

import com.samsung.android.scloud.backup.auth.AuthManager;
import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.core.network.CountingInputStreamEntity;
import com.samsung.android.scloud.backup.core.network.NetworkUtil;
import com.samsung.android.scloud.backup.core.network.NetworkUtil.PDMProgressListener;
import com.samsung.android.scloud.backup.core.network.NetworkUtil.StringResponseHandler;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.model.IModel;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.LOG;
import com.samsung.android.scloud.backup.util.UriTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; LAST_API is the only field that changes, and it is shared by every call
 * in the process.
 */
public class BNRServiceManager {
	private static final String TAG = "BNRServiceManager";
	/**
	 * Name of the most recent API requested, overwritten by each request method; serviceEnd reads
	 * it into its result parameter and then replaces it with cloud_end.
	 */
	private static String LAST_API;
	
	/**
	 * Batch limit for the map form of restoreItems: a POST is sent once the pending array already
	 * holds more than this many keys.
	 */
	private static final int MAX_KEY_POST_COUNT = 2000;	

	/**
	 * GETs the backupready endpoint with this device's client id and ctid; the handler receives
	 * the outcome through NetworkUtil.extractResponse.
	 */
	public static void backupReady(Context context, AuthManager am, String ctid, IModel model, StringResponseHandler handler) {
		LOG.i(TAG, "backupReady!!!!!!!!!! - "+ctid);
		String backupReadyURL = am.getBaseUrl();		

		// getBaseUrl returns null when AuthManager has no server address; failing here stops
		// before a URL is built, and each method below repeats this check.
		if (backupReadyURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		// The cid-bearing put-API parameters go into the URL, while client_did and ctid travel in
		// the params map passed separately to NetworkUtil.
		backupReadyURL += ("/bnr/backupready?" + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_backupready;
		HttpResponse backupReadyResponseObj = NetworkUtil.get(model.getSourceKey(), backupReadyURL, params);
		NetworkUtil.extractResponse(backupReadyResponseObj, handler);
	}

	/**
	 * POSTs the releasecleared action with no body; only the URL and the client_did and ctid
	 * parameters carry data.
	 */
	public static void releaseCleared(Context context, AuthManager am, String ctid, IModel model, StringResponseHandler handler) {
		LOG.i(TAG, "releaseCleared!!!!!!!!!! - "+ctid);
		String releaseClearedURL = am.getBaseUrl();		

		if (releaseClearedURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		releaseClearedURL += ("/bnr/?action=releasecleared&"  + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_releasecleared;
		HttpResponse releaseClearedResponseObj = NetworkUtil.post(model.getSourceKey(), releaseClearedURL, null, params, "application/json;Charset=utf-8");
		NetworkUtil.extractResponse(releaseClearedResponseObj, handler);
	}

	/**
	 * Uploads one detail record for this backup, stored under the model's detail key. The record
	 * holds the device model, the Android release and SDK level, the device id and the current
	 * time. The outer timestamp and the inner date reuse the same now value, so they always match.
	 * The inner object is serialized to a string and sent as the value of a one-element array with
	 * the set action.
	 */
	public static void backupDetailSet(Context context, AuthManager am, String ctid, IModel model, StringResponseHandler handler) {
		LOG.i(TAG, "backupDetailSet!!!!!!!!!! - "+ctid);
		long now = System.currentTimeMillis();
		JSONObject detailJsonObj = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		try {
			detailJsonObj.put("name", android.os.Build.MODEL);
			detailJsonObj.put("date", now);
			detailJsonObj.put("operation", 3);
			detailJsonObj.put("status", 2);
			detailJsonObj.put("software_version", android.os.Build.VERSION.RELEASE);
			detailJsonObj.put("android_version", Build.VERSION.SDK_INT);
			detailJsonObj.put("did", am.getDeviceID());
			
			JSONObject json = new JSONObject();
			json.put("key", model.getDetailKey(context));
			json.put("timestamp", now);
			json.put("value", detailJsonObj.toString());
			
			jsonArr.put(json);

		} catch (JSONException e) {
			// A JSON failure is raised as FAIL_JSON before the base URL is even checked, so no
			// request is sent.
			LOG.e(TAG, "backupDetailSet json err ", e);
			throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
		}
		String backupDetailSetURL = am.getBaseUrl();		

		if (backupDetailSetURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		backupDetailSetURL += ("/bnr/?action=set&"  + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_releasecleared;
		HttpResponse backupDetailSetResponseObj = NetworkUtil.post(model.getSourceKey(), backupDetailSetURL, jsonArr.toString(),
				params, "application/json;Charset=utf-8");
		NetworkUtil.extractResponse(backupDetailSetResponseObj, handler);
	}

	/**
	 * Streams a prepared JSON file as the set request body instead of loading it into memory. The
	 * file length goes both to CountingInputStreamEntity and to NetworkUtil, so the body size is
	 * known before sending. The listener is handed to the entity together with that length.
	 */
	public static void backupSet(Context context, AuthManager am, String ctid, IModel model, String filePath, PDMProgressListener listener, StringResponseHandler handler) {
		LOG.i(TAG, "backupSet with File!!!!!!!!!! - "+ctid);
		String backupSetURL = am.getBaseUrl();
		

		if (backupSetURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		backupSetURL += ("/bnr/?action=set&" + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_set;
		File file = new File(filePath);

		// A missing file fails as FAIL_FILE_IO before any stream is opened; a file that disappears
		// before the open is still caught below as FileNotFoundException.
		if(!file.exists()) {
			throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO);
		}

		InputStream is = null;
		try {
			is = new FileInputStream(file);

			CountingInputStreamEntity ci = new CountingInputStreamEntity(is, file.length(), listener);
			ci.setContentType("application/json;Charset=utf-8");
			HttpResponse backupSetResponseObj = NetworkUtil.post(model.getSourceKey(), backupSetURL, ci, file.length(), params);
			NetworkUtil.extractResponse(backupSetResponseObj, handler);
		} catch (FileNotFoundException e) {
			throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, e);
		} finally {
			// Closes the stream whether the upload returned or threw; is stays null when the open
			// itself failed, so nothing is closed in that case.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, e);
				}
			}
		}
	}

	/**
	 * Same set action as the file variant, but the body is an in-memory JSON string and no
	 * listener is involved.
	 */
	public static void backupSet(Context context, AuthManager am, String ctid, IModel model, String jsonString, StringResponseHandler handler) {
		LOG.i(TAG, "backupSet with JSON!!!!!!!!!! - "+ctid);
		String backupSetURL = am.getBaseUrl();
		

		if (backupSetURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		backupSetURL += ("/bnr/?action=set&" + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_set;

		HttpResponse backupSetResponseObj = NetworkUtil.post(model.getSourceKey(), backupSetURL, jsonString, params, "application/json;Charset=utf-8");
		NetworkUtil.extractResponse(backupSetResponseObj, handler);
	}

	/**
	 * Deletes keys in batches, each a JSON array of key and timestamp entries POSTed with the
	 * delete action. Before an entry is added, the pending batch is sent if the running size has
	 * reached maxSize or the batch already holds maxDeleteCount entries. Whatever remains always
	 * goes in a final POST, which carries an empty array when keyIds is empty.
	 */
	public static void backupDelete(Context context, AuthManager am, String ctid, IModel model, List<String> keyIds, int maxDeleteCount, long maxSize, StringResponseHandler handler) {
	    LOG.i(TAG, "backupDelete!!!!!!!!!! - "+ctid);
		String backupDeleteURL = am.getBaseUrl();

		if (backupDeleteURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		backupDeleteURL += ("/bnr/?action=delete&" + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_delete;
		int amount = 0;
		// The running size estimate starts at 5 and grows by each entry's serialized length.
		long payloadSize = 5L;
		JSONArray jsonArr = new JSONArray();
		for (String key : keyIds) {
			try {
				// Each entry is stamped when it is built, so entries in one call can carry
				// different timestamps.
				JSONObject json = new JSONObject().put("key", key).put("timestamp", System.currentTimeMillis());

				payloadSize += json.toString().length();
				// Example with maxDeleteCount 2 and three keys: keys one and two are added and
				// amount becomes 2. Key three then triggers a POST of the first two, starts a
				// fresh batch and is added to it, and the POST after the loop sends key three. The
				// size sum already includes the incoming entry, so an entry that would cross
				// maxSize opens the next batch.
				if (payloadSize >= maxSize || amount >= maxDeleteCount) {
					HttpResponse backupDeleteResponseObj = NetworkUtil.post(model.getSourceKey(), backupDeleteURL, jsonArr.toString(), params, "application/json;Charset=utf-8");
					NetworkUtil.extractResponse(backupDeleteResponseObj, handler);
					jsonArr = new JSONArray();
					amount = 0;
					payloadSize = 5L + json.toString().length(); // the entry that opens the new batch
				}
				jsonArr.put(json);
				amount++;
				LOG.f(TAG, "payload put["+amount+"] : "+key);
			} catch (JSONException e) {
				LOG.e(TAG, "err key : "+key, e);
				throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
			}
		}

		HttpResponse backupDeleteResponseObj = NetworkUtil.post(model.getSourceKey(), backupDeleteURL, jsonArr.toString(), params, "application/json;Charset=utf-8");
		NetworkUtil.extractResponse(backupDeleteResponseObj, handler);
	}

	/**
	 * POSTs the rollback action with no body.
	 */
	public static void backupRollback(Context context, AuthManager am, String ctid, IModel model, StringResponseHandler handler) {
		LOG.i(TAG, "backupRollback!!!!!!!!!! - "+ctid);
		String backupRollbackURL = am.getBaseUrl();

		if (backupRollbackURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		backupRollbackURL += ("/bnr/?action=rollback&" + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_rollback;
		HttpResponse rollbackResponseObj = NetworkUtil.post(model.getSourceKey(), backupRollbackURL, null, params, "application/json;Charset=utf-8");
		NetworkUtil.extractResponse(rollbackResponseObj, handler);
	}

	/**
	 * POSTs the commit action with no body.
	 */
	public static void backupCommit(Context context, AuthManager am, String ctid, IModel model, StringResponseHandler handler) {
		LOG.i(TAG, "backupCommit!!!!!!!!!! - "+ctid);
		String backupCommitURL = am.getBaseUrl();

		if (backupCommitURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		backupCommitURL += ("/bnr/?action=commit&" + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_commit;
		HttpResponse commitResponseObj = NetworkUtil.post(model.getSourceKey(), backupCommitURL, null, params, "application/json;Charset=utf-8");
		NetworkUtil.extractResponse(commitResponseObj, handler);
	}

	/**
	 * Differs from backupCommit only in the clearcommit action; LAST_API is recorded the same way.
	 */
	public static void backupClearCommit(Context context, AuthManager am, String ctid, IModel model, StringResponseHandler handler) {
		LOG.i(TAG, "backupClearCommit!!!!!!!!!! - "+ctid);
		String backupCommitURL = am.getBaseUrl();

		if (backupCommitURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		backupCommitURL += ("/bnr/?action=clearcommit&" + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_commit;
		HttpResponse commitResponseObj = NetworkUtil.post(model.getSourceKey(), backupCommitURL, null, params, "application/json;Charset=utf-8");
		NetworkUtil.extractResponse(commitResponseObj, handler);
	}

	/**
	 * Takes no handler; the response goes to an inline KVSResponseHandler whose subclass code only
	 * logs the rcode. Its inherited handleResponse still throws on a storage-full rcode, a non-200
	 * status or unparsable JSON. The caller therefore sees failures as BNRException but gets no
	 * result on success.
	 */
	public static void backupClear(Context context, AuthManager am, String ctid, IModel model) {
		LOG.i(TAG, "backupClear!!!!!!!!!! - "+ctid);
		String backupClearURL = am.getBaseUrl();

		if (backupClearURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		backupClearURL += ("/bnr/?action=clear&" + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_clear;

		HttpResponse clearResponseObj = NetworkUtil.post(model.getSourceKey(), backupClearURL, null, params, "application/json;Charset=utf-8");
		NetworkUtil.extractResponse(clearResponseObj, new KVSResponseHandler() {
            @Override
            public void handleKVSResponse(int rCode, JSONObject responseObj,
                    JSONArray jsonArr) {
                LOG.i(TAG, "backupClear Finished - "+ctid+" : "+rCode);
            }
        });
	}

	/**
	 * Works without a model: the URL uses the cid-free parameters, and the request is tagged with
	 * the fixed source key REQUEST_GETDETAIL instead of a model's source key.
	 */
	public static void getDetails(Context context, AuthManager am, String ctid, StringResponseHandler handler) {
		LOG.i(TAG, "getDetails!!!!!!!!!! - "+ctid);
		String getDetailsURL = am.getBaseUrl();

		if (getDetailsURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		getDetailsURL += ("/bnr/details?" + am.getPutApiParamsWithoutCid());
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", BNRUtil.getClientDeviceId(context));
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_details;

		HttpResponse getDetailResponseObj = NetworkUtil.get("REQUEST_GETDETAIL", getDetailsURL, params);
		NetworkUtil.extractResponse(getDetailResponseObj, handler);
	}

	/**
	 * Unlike the backup calls, client_did is the srcCdid passed in by the caller rather than this
	 * device's id.
	 */
	public static void restoreReady(Context context, AuthManager am, String ctid, IModel model, String srcCdid, StringResponseHandler handler) {
		LOG.i(TAG, "restoreReady!!!!!!!!!! - "+ctid);
		String restoreReadyURL = am.getBaseUrl();

		if (restoreReadyURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		restoreReadyURL += ("/bnr/restoreready?" + am.getPutApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", srcCdid);
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_restoreready;
		HttpResponse restoreReadyResponseObj = NetworkUtil.get(model.getSourceKey(), restoreReadyURL, params);
		NetworkUtil.extractResponse(restoreReadyResponseObj, handler);
	}

	/**
	 * Requests a page of keys beginning at startKeyId, with count sent as a decimal string. It
	 * uses the get-API parameter set instead of the put-API one and sends srcCdid as client_did.
	 */
	public static void restoreKeys(Context context, AuthManager am, String ctid, IModel model, String startKeyId, int count, String srcCdid, StringResponseHandler handler) {
		LOG.i(TAG, "restoreKeys!!!!!!!!!! - "+ctid);
		String restoreKeysURL = am.getBaseUrl();

		if (restoreKeysURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		restoreKeysURL += ("/bnr/restorekeys?" + am.getGetApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_did", srcCdid);
		params.put("start", startKeyId);
		params.put("count", count + "");
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.bnr_restorekeys;
		HttpResponse restoreKeysResponseObj = NetworkUtil.get(model.getSourceKey(), restoreKeysURL, params);
		NetworkUtil.extractResponse(restoreKeysResponseObj, handler);
	}


	/**
	 * POSTs the map's keys as arrays of objects holding only key; the BNRItem values are never
	 * read. client_did and ctid are appended to the URL with UriTool because this post overload
	 * takes no params map.
	 */
	public static void restoreItems(Context context, AuthManager am, String ctid, IModel model, String srcCdid, Map<String, BNRItem> items, StringResponseHandler handler) {
		LOG.i(TAG, "restoreItems!!!!!!!!!! - "+ctid);
		String restoreItemsURL = am.getBaseUrl();

		if (restoreItemsURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		restoreItemsURL += ("/bnr/restoreitem?" + am.getPutApiParamsWithCid(model.getCid()));
		StringBuilder builder = new StringBuilder(restoreItemsURL);
		builder = UriTool.addUrlParameter(builder, "client_did", srcCdid, false);
		builder = UriTool.addUrlParameter(builder, "ctid", ctid, false);

		LAST_API = ServerConstants.API.bnr_restoreitem;
		JSONArray jsonArr = new JSONArray();
		for (String itemKey : items.keySet()) {
			// The check runs before a key is added, so a batch is sent only once it holds
			// MAX_KEY_POST_COUNT + 1 entries. The leftover keys go in the final POST, or an empty
			// array for an empty map.
			if (jsonArr.length() > MAX_KEY_POST_COUNT) {
				HttpResponse restoreItemsResponseObj = NetworkUtil.post(model.getSourceKey(), builder.toString(), jsonArr.toString(), "application/json");
				NetworkUtil.extractResponse(restoreItemsResponseObj, handler);
				jsonArr = new JSONArray();
			}


			try {
				JSONObject json = new JSONObject();
				json.put("key", itemKey);
				jsonArr.put(json);
			} catch (JSONException e) {
				LOG.e(TAG, "restoreItems JSON err : "+itemKey, e);
				throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
			}
		}
		HttpResponse restoreItemsResponseObj = NetworkUtil.post(model.getSourceKey(), builder.toString(), jsonArr.toString(), "application/json");
		NetworkUtil.extractResponse(restoreItemsResponseObj, handler);
	}

	/**
	 * Same restoreitem request as the map variant, for exactly one key in a one-element array.
	 */
	public static void restoreItems(Context context, AuthManager am, String ctid, IModel model, String srcCdid, String itemKey, StringResponseHandler handler) {
		LOG.i(TAG, "restoreItems!!!!!!!!!! - "+ctid);
		String restoreItemsURL = am.getBaseUrl();

		if (restoreItemsURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		restoreItemsURL += ("/bnr/restoreitem?" + am.getPutApiParamsWithCid(model.getCid()));
		StringBuilder builder = new StringBuilder(restoreItemsURL);
		builder = UriTool.addUrlParameter(builder, "client_did", srcCdid, false);
		builder = UriTool.addUrlParameter(builder, "ctid", ctid, false);

		JSONArray jsonArr = new JSONArray();
		try {
			JSONObject json = new JSONObject();
			json.put("key", itemKey);
			jsonArr.put(json);
		} catch (JSONException e) {
			LOG.e(TAG, "restoreItems JSON err : "+itemKey, e);
			throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
		}

		LAST_API = ServerConstants.API.bnr_restoreitem;
		HttpResponse restoreItemsResponseObj = NetworkUtil.post(model.getSourceKey(), builder.toString(), jsonArr.toString(), "application/json");
		NetworkUtil.extractResponse(restoreItemsResponseObj, handler);
	}

	/**
	 * GETs cloud/start with this device's client id as cdid, AuthManager's device id as did, and
	 * the caller's trigger.
	 */
	public static void serviceStart(Context context, AuthManager am, String ctid, IModel model, String trigger, StringResponseHandler handler) throws BNRException {
		LOG.i(TAG, "serviceStart!!!!!!!!!! - "+ctid);
		String serviceStartURL = am.getBaseUrl();

		if (serviceStartURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		serviceStartURL += ("/cloud/start?" + am.getGetApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("cdid", BNRUtil.getClientDeviceId(context));
		params.put("did", am.getDeviceID());
		params.put("trigger", trigger);
		params.put("ctid", ctid);
		LAST_API = ServerConstants.API.cloud_start;

		HttpResponse serviceStartObj = NetworkUtil.get(model.getSourceKey(), serviceStartURL, params);
		NetworkUtil.extractResponse(serviceStartObj, handler);
	}

	/**
	 * Reports the end of a run with a GET to cloud/end. As with backupClear, the inline handler
	 * only logs the rcode unless the inherited handleResponse throws.
	 */
	public static void serviceEnd(Context context, AuthManager am, String ctid, IModel model, boolean isSuccess, String resultCode) throws BNRException {
		LOG.i(TAG, "serviceEnd!!!!!!!!!! - "+ctid);
		String serviceEndURL = am.getBaseUrl();

		if (serviceEndURL == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}

		serviceEndURL += ("/cloud/end?" + am.getGetApiParamsWithCid(model.getCid()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("cdid", BNRUtil.getClientDeviceId(context));
		params.put("did", am.getDeviceID());
		params.put("ctid", ctid);
		// LAST_API is read before being replaced below. The result is that name, then r on success
		// or e on failure, then resultCode, so serviceEnd must run before any other request
		// overwrites LAST_API.
		params.put("result", LAST_API+(isSuccess ? "r" : "e")+resultCode);
		LAST_API = ServerConstants.API.cloud_end;

		HttpResponse serviceEndObj = NetworkUtil.get(model.getSourceKey(), serviceEndURL, params);
		NetworkUtil.extractResponse(serviceEndObj, new KVSResponseHandler() {
            @Override
            public void handleKVSResponse(int rCode, JSONObject responseObj,
                    JSONArray jsonArr) {
                LOG.i(TAG, "serviceEnd Finished - "+ctid+" : "+rCode);
            }
        });
	}
}
