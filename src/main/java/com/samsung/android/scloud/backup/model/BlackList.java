/*
 * Describes the blacklist to the backup framework as a source with a source key, a label resource,
 * the email provider authority with its blacklist URI, and a cid. Device access goes through
 * InternalOEMControl.getInstance(). Records become BNRItems through the generic parser, so each
 * JSON item is kept whole as its data.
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

public class BlackList implements IModel {
	private final static int SOURCE_RES_ID = R.string.BLACKLIST;
	private static final String SOURCE_KEY = "BLACKLIST";
	private static final String OEM_AUTHORITY = "com.android.email.provider";
	private static final Uri OEM_CONTENT_URI = Uri
			.parse("content://com.android.email.provider/blacklist");
	public static String cid = "YOUR_BLACKLIST_CID";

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
		// The device id suffix gives one detail key per device; an id of abc gives
		// BACKUP_BLACKLIST_DETAILS_abc.
		String detailKey = "BACKUP_BLACKLIST_DETAILS_"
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
