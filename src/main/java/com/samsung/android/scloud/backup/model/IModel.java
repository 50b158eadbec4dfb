/*
 * Contract for one backup source: its identity (key, label resource, cid), where its data lives on
 * the device (authority, content URI), the control object used to reach it, a per-device detail
 * key, and JSON-to-BNRItem parsing.
 */
package com.samsung.android.scloud.backup.model;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.scloud.backup.core.IOEMControl;
import com.samsung.android.scloud.backup.data.BNRItem;

import org.json.JSONObject;

public interface IModel {
	public int getSourceResId();

	public String getSourceKey();

	public Uri getOemContentUri();

	public String getOemAuthority();

	public String getCid();

	public IOEMControl getOEMControl();

	public String getDetailKey(Context context);
	
	BNRItem parseToBNRItem(JSONObject item);

	/**
	 * Among the models shown, only WallPaper implements this, to supply file path prefixes.
	 */
	public interface IHasFile {
		public String getLocalFilePathPrefix(Context context, BNRItem item);
		public String getServerFilePathPrefix(String clientDeviceId, BNRItem item);
		public boolean isAlternateDownloadPathAvailable();
		public String getAlternatePathParameter();
	}
}
