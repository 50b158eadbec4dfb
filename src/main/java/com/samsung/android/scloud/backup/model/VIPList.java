/*
 * Describes the VIP list as a backup source: source key VIPLIST, a label resource, the same email
 * provider authority as BlackList but with its viplist URI, and a cid. Device access goes through
 * InternalOEMControl.getInstance(). Items are parsed by the generic BNRItem parser, which keeps
 * the JSON item as data.
 */
package com.samsung.android.scloud.backup.model;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.scloud.backup.R;
import com.samsung.android.scloud.backup.core.IOEMControl;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.oem.InternalOEMControl;
import com.samsung.android.scloud.backup.util.BNRUtil;

import org.json.JSONObject;

public class VIPList implements IModel {
	private final static int SOURCE_RES_ID = R.string.VIPLIST;
	private static final String SOURCE_KEY = "VIPLIST";
	private static final String OEM_AUTHORITY = "com.android.email.provider";
	private static final Uri OEM_CONTENT_URI = Uri
			.parse("content://com.android.email.provider/viplist");
	/**
	 * Public and non-final; getCid returns whatever value it holds when called.
	 */
	public static String cid = "YOUR_VIPLIST_CID";

	@Override
	public int getSourceResId() {
		return SOURCE_RES_ID;
	}

	@Override
	public String getSourceKey() {
		return SOURCE_KEY;
	}

	@Override
	public Uri getOemContentUri() {
		return OEM_CONTENT_URI;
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
		String detailKey = "BACKUP_VIPLIST_DETAILS_"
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
