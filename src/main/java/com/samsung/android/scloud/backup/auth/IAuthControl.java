/*
 * Contract for fetching a package's credentials into AuthManager, with a cancel hook.
 */
package com.samsung.android.scloud.backup.auth;

import android.content.Context;

import com.samsung.android.scloud.backup.common.BNRException;

public interface IAuthControl {

	AuthManager getAuthInformation(Context context, String packageName)
			throws BNRException;

	void cancel();
}
