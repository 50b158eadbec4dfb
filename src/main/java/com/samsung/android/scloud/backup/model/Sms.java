package com.samsung.android.scloud.backup.model;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.scloud.backup.R;
import com.samsung.android.scloud.backup.core.IOEMControl;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.oem.InternalOEMControl;
import com.samsung.android.scloud.backup.util.BNRUtil;

import org.json.JSONObject;

public class Sms implements IModel{
	private final static int SOURCE_RES_ID = R.string.SMS;
	private static final String SOURCE_KEY = "SMS";
	private static final String OEM_AUTHORITY = "sms";
	/**
	 * This is an instance field, unlike the static content URIs of the other models here, so each
	 * Sms object parses its own Uri.
	 */
	private final Uri OEM_CONTENT_URI = Uri.parse("content://sms");
	private String cid = "YOUR_SMS_CID";

	@Override
	public int getSourceResId() {
		return SOURCE_RES_ID;
	}

	@Override
	public Uri getOemContentUri() {
		return OEM_CONTENT_URI;
	}

	@Override
	public String getSourceKey() {
		return SOURCE_KEY;
	}

	@Override
	public String getOemAuthority() {
		return OEM_AUTHORITY;
	}

	@Override
	public String getCid() {
		return cid;
	}
	
	@Override
	public String getDetailKey(Context context) {
		String detailKey = "BACKUP_SMS_DETAILS_"
				+ BNRUtil.getClientDeviceId(context);
		return detailKey;
	}
	
	@Override
	public IOEMControl getOEMControl() {
		return InternalOEMControl.getInstance();
	}

	@Override
	public BNRItem parseToBNRItem(JSONObject item) {
		return BNRItem.parseToBNRItem(item);
	}

}
