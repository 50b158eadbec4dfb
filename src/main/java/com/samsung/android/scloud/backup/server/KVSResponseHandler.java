/*
 * Turns a raw server response string into an rcode, a JSON object and an optional list, then
 * passes them to the subclass's handleKVSResponse. Storage-full, HTTP and JSON failures become
 * BNRException with matching result codes.
 */
package com.samsung.android.scloud.backup.server;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.core.network.NetworkUtil;
import com.samsung.android.scloud.backup.util.LOG;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class KVSResponseHandler implements NetworkUtil.StringResponseHandler {
	private static final String TAG = "KVSResponsHandler";
	/**
	 * Receives the rcode (-1 when absent), the response object with its list removed, and the list
	 * or null; any JSONException thrown here is rethrown as FAIL_JSON.
	 */
	public abstract void handleKVSResponse(int rCode, JSONObject jsonObj, JSONArray jsonArr) throws JSONException;
	@Override
	public void handleResponse(int status, String responseString) {
		JSONArray jsonArr = null;
		int rCode = -1;

		try {
			JSONObject jsonObj = new JSONObject(responseString);
			if(jsonObj.has("rcode")) {
				rCode = jsonObj.optInt("rcode");
				// Storage-full is checked before the HTTP status, so it is reported even on a
				// non-200 response.
				if(rCode == ServerConstants.KVS_SERVER_STORAGE_FULL  || rCode == ServerConstants.ORS_SERVER_STORAGE_FULL ) {
					throw new BNRException(BackupConstants.ResultCode.FAIL_SERVER_STORAGE_FULL, responseString);
				}
			}

			if(status != HttpStatus.SC_OK) {
				throw new BNRException(BackupConstants.ResultCode.FAIL_HTTP, "status error : "+status + ", response ="+responseString);
			}

			if(jsonObj.has("list")){
				jsonArr = jsonObj.getJSONArray("list");
				jsonObj.remove("list");
			}

			LOG.i(TAG, "RCODE ="+rCode+" / LIST Count : "+ ( jsonArr != null ? jsonArr.length() : 0));
			
			handleKVSResponse(rCode, jsonObj, jsonArr);
		} catch (JSONException e) {
			LOG.e(TAG, "handle KVS Response : "+responseString, e);
			throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
		}
	}

}
