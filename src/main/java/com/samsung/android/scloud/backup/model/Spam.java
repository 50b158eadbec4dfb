/*
 * Describes the spam filter list as a backup source: source key SPAM, a label resource, the
 * mms-sms authority with its spam-filter URI, and a cid. It shares that authority with the
 * thread-id and pending URIs in Mms. Device access goes through InternalOEMControl.getInstance(),
 * and items use the generic BNRItem parser.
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

public class Spam implements IModel {
	private final static int SOURCE_RES_ID = R.string.SPAM;
	private static final String SOURCE_KEY = "SPAM";
	private static final String OEM_AUTHORITY = "mms-sms";
	private static final Uri OEM_CONTENT_URI = Uri
			.parse("content://mms-sms/spam-filter");
	public static String cid = "YOUR_SPAM_CID";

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
		// A device id of d1 yields BACKUP_SPAM_DETAILS_d1, giving one detail key per source and
		// device.
		String detailKey = "BACKUP_SPAM_DETAILS_"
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
