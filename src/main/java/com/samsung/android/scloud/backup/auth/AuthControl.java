/*
 * Obtains account credentials for a package from a data relay content provider and loads them into
 * the shared AuthManager. The package name is passed as the call argument, the returned Bundle is
 * unpacked field by field, and AuthManager validates the result.
 */
package com.samsung.android.scloud.backup.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.util.LOG;

public class AuthControl implements IAuthControl {

	private static final String TAG = "AuthControlForNewDataRelay";
	private static final Uri RELAY_URI = Uri.parse("content://com.sec.android.DataRelayProvider");
	private static final String AUTHORITY = "com.sec.android.DataRelayProvider";
	private static final String METHOD = "getAuthInformation";
	@Override
	public AuthManager getAuthInformation(Context context, String packageName)
			throws BNRException {
		
		Bundle authBundle = context.getContentResolver().call(RELAY_URI, METHOD, packageName, null);
		AuthManager mAuth = AuthManager.create();
		
		if(authBundle == null){
			LOG.f(TAG,"AuthBundle is NULL");
			// A null result from the provider call is reported as an authentication failure.
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		
		// A missing status key reads as 0, which AuthManager treats as success; its null checks on
		// the string fields still catch an empty reply.
		int status = authBundle.getInt("status");
		String userId = authBundle.getString("userId");
		String regId = authBundle.getString("regId");
		String accessToken = authBundle.getString("accessToken");
		String baseUrl = authBundle.getString("baseUrl");
		String baseUrl2 = authBundle.getString("baseUrl2");
		LOG.d(TAG,"AuthInformation From New DataRelay : " + status + "," + userId + ","
				+ regId + "," + baseUrl + "," + baseUrl2);
		
		// Throws FAIL_AUTHENTICATION when status is nonzero or a required field stays null.
		mAuth.updateAuthInformation(status, userId, regId, accessToken, baseUrl, baseUrl2);
		
		return mAuth;
	}

	@Override
	public void cancel() {
		
	}
}
