/*
 * Describes call logs as a backup source: source key CALLLOGS, a label resource, the logs
 * authority with its historys URI, and a cid. ModelManager registers one instance under CALLLOGS
 * and another under REQUEST_GETDETAIL. Device access goes through
 * InternalOEMControl.getInstance(), and items use the generic BNRItem parser.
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

public class Logs implements IModel{
	private final static int SOURCE_RES_ID = R.string.LOGS;
	private static final String SOURCE_KEY = "CALLLOGS";
	private static final String OEM_AUTHORITY = "logs";
	private static final Uri OEM_CONTENT_URI = Uri
			.parse("content://logs/historys");
	public static String cid = "YOUR_CALLLOGS_CID";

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
		// The key uses CALLLOGS, not the class name; a device id of d1 gives
		// BACKUP_CALLLOGS_DETAILS_d1.
		String detailKey = "BACKUP_CALLLOGS_DETAILS_"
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
