/*
 * Callback contract that declares its target service codes, receives events for them, and gives a
 * tag identifying itself.
 */
package com.samsung.android.scloud.backup.core;

import android.os.Message;

public interface IBNRContext {
	public int[] getTargetEventServiceCodes();

	public void onEventReceived(int serviceCode, int code, int subCode, Message msg);

	/**
	 * @return tag identifying this object
	 */
	public String getTag();
}
