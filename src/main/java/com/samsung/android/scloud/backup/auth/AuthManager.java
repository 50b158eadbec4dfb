/*
 * Holds the signed-in account's credentials as one process-wide instance returned by create.
 * updateAuthInformation stores the fields on success and prebuilds the query strings for requests.
 * The getters append a content id to those strings, and accountRemoved clears everything.
 */
package com.samsung.android.scloud.backup.auth;

import android.content.Context;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.util.LOG;

public final class AuthManager {

	private static final String TAG = "AuthManager";
	private static final int INFO_OK = 0;

	private static AuthManager sAuthManager = null;

	private String mUserId = null;
	private String mAccessToken = null;
	private String mRegistrationID = null;
	private String mBaseUrlPrimary = null;

	/**
	 * Prebuilt query strings; the put form adds the device id to the get form.
	 */
	private String mGetAPIparms = null;
	private String mPutAPIparms = null;
	
	private AuthManager() {
	}
	
	public synchronized void accountRemoved(Context context)
	{
		mUserId = null;
		mAccessToken = null;
		mRegistrationID = null;
		mBaseUrlPrimary = null;
		mGetAPIparms = null;
		mPutAPIparms = null;
	}
	
	static public synchronized AuthManager create() {
		if (sAuthManager == null) {
			sAuthManager = new AuthManager();
		}
		return sAuthManager;
	}

	public String getGetApiParamsWithCid(String cid) {
		return mGetAPIparms + "&cid=" + cid;
	}

	public String getPutApiParamsWithCid(String cid) {
		return mPutAPIparms + "&cid=" + cid;
	}
	
	public String getGetApiParamsWithoutCid(){
		return mGetAPIparms;
	}
	
	public String getPutApiParamsWithoutCid(){
		return mPutAPIparms;
	}

	public String getBaseUrl() {
		return mBaseUrlPrimary;
	}
	
	public String getDeviceID() {
		return mRegistrationID;
	}

	public synchronized void updateAuthInformation(int status, String userId,
			String regId, String accessToken, String baseUrlPrimary, String baseUrlSecondary) throws BNRException {
		
			LOG.i(TAG, "getAuthInformation : STATUS = " + status);
			// Fields are overwritten only on status 0. With user U, token T and registration R,
			// get becomes "uid=U&access_token=T" and put appends "&did=R".
			if (status == INFO_OK) {
				mBaseUrlPrimary = baseUrlPrimary;
				
				mAccessToken = accessToken;
				
				mUserId = userId;
				
				mRegistrationID = regId;
				
				mGetAPIparms = "uid=" + mUserId + "&access_token=" + mAccessToken;
				
				mPutAPIparms = mGetAPIparms + "&did=" + mRegistrationID;
			}
			handleResult(status);
	}

	private void handleResult(int status) throws BNRException {

		if (status != INFO_OK)
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		// Also rejects success with any required field null. After a failed status the earlier
		// values are kept, but the status check throws first.
		if (mUserId == null || mRegistrationID == null
				|| mAccessToken == null || mBaseUrlPrimary == null)
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
	}
}
