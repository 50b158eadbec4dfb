/*
 * Callbacks through which running work reports progress, exceptions such as those BNRThread
 * forwards, completion status and logged codes, each tagged with a source key.
 */
package com.samsung.android.scloud.backup.core;

import com.samsung.android.scloud.backup.common.BNRException;

public interface IStatusListener {

	public void onProgress(String key, int serviceType, float progress);

	public void throwException(String key, int serviceType, BNRException e);

	public void onFinished(String key, int serviceType, int statusCode, Object resultObj);

	void checkAndLog(int reason_code, String ext_code, String key);
}
