/*
 * Describes MMS as a backup source, with identity, authority and content URI returned as in the
 * other models. It also publishes extra provider URIs and column arrays for the addr, part,
 * pending and thread-id tables, which are public for use outside this class. Device access goes to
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

public class Mms implements IModel{
	private final static int SOURCE_RES_ID = R.string.MMS;
	private static final String SOURCE_KEY = "MMS";
	private static final String OEM_AUTHORITY = "mms";
	private static final Uri OEM_CONTENT_URI = Uri.parse("content://mms");
	public static final Uri TARGET_ADDR_CONTENT_URI = Uri.withAppendedPath(OEM_CONTENT_URI, "addr");
	public static final Uri TARGET_PART_CONTENT_URI = Uri.withAppendedPath(OEM_CONTENT_URI, "part");
	/**
	 * These two use the mms-sms authority, not mms.
	 */
	public static final Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");
	public static final Uri TARGET_PENDING_CONTENT_URI = Uri.parse("content://mms-sms/pending");
	public static final String[] m_address_projection = { "msg_id", "address", "type", "charset" };
	public static final String[] m_part_projection = { "_id", "mid", "chset", "cid", "cl", "ct", "_data", "name", "seq", "text" };
	public static final String[] m_pending_projection = { "_id", "proto_type", "msg_id", "msg_type", "err_code", "err_type", "retry_index", "last_try", "due_time" };
	/**
	 * Unlike BlackList's public static cid, this one is private to each instance, so only getCid
	 * exposes it.
	 */
	private String cid = "YOUR_MMS_CID";

	@Override
	public int getSourceResId() {
		return SOURCE_RES_ID;
	}

	@Override
	public String getOemAuthority() {
		return OEM_AUTHORITY;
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
	public String getCid() {
		return cid;
	}
	
	@Override
	public String getDetailKey(Context context) {
		String detailKey = "BACKUP_MMS_DETAILS_"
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
