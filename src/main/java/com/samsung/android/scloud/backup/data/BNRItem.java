/*
 * Holds one backup/restore record: a key, an optional local id, a JSON payload, a size, a
 * timestamp, and a lazily created map of attachment files. Model classes build instances through
 * the static parseToBNRItem, which takes the key and the optional size from the JSON and keeps the
 * whole object as data. getDataWithFilter then projects that data onto chosen keys.
 */
package com.samsung.android.scloud.backup.data;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BNRItem {
	private static final String TAG = "BNRItem";
	private long timeStamp;
	private String key;
	private String localId;
	/**
	 * Maps a local file path to a content id. It stays null until the first putAttachmentFileInfo
	 * call, so getAttachmentFileInfo can return null.
	 */
	private Map<String, String> fileMap;
	private JSONObject data;
	private long size;

	public BNRItem(String key) {
		this.key = key;
	}

	public BNRItem(String key, long size) {
		this.key = key;
		this.size = size;
	}

	public BNRItem(String key, JSONObject data) {
		this.key = key;
		this.data = data;
	}

	public BNRItem(String key, String localId, JSONObject data) {
		this.key = key;
		this.data = data;
		this.localId = localId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Stores the timestamp scaled up to 13 digits (milliseconds precision).
	 */
	public void setTimeStamp(long timeStamp) {
		// Pads by the digit count of the decimal string. 1234567890 has 10 digits, which gives 3,
		// so 1234567890000 is stored. Values with 13 or more digits are kept unchanged, and 0
		// stays 0.
		int digitCount = 13 - ("" + timeStamp).length();
		this.timeStamp = digitCount > 0 ? (long) (timeStamp * Math.pow(10,
				digitCount)) : timeStamp;
	}

	public String getKey() {
		return key;
	}

	public String getLocalId() {
		return localId;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}

	public void putAttachmentFileInfo(String localPath, String contentId) {
		if (fileMap == null) {
			fileMap = new HashMap<String, String>();
		}
		// A repeated localPath replaces the earlier content id.
		fileMap.put(localPath, contentId);
	}

	public Map<String, String> getAttachmentFileInfo() {
		return fileMap;
	}

	public boolean hasFile() {
		return fileMap != null && fileMap.size() > 0;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Returns a copy of the data holding only the given keys, or null if there is no data.
	 */
	public JSONObject getDataWithFilter(String[] filter) {
		JSONObject object = new JSONObject();
		if (data == null) {
			object = null;
		} else {
			// Keys missing from data are skipped, so an empty filter yields an empty object.
			for (String key : filter) {
				if (data.has(key)) {
					try {
						object.put(key, data.get(key));
					} catch (JSONException e) {
						LOG.e(TAG, "getDataWithFilter err with Name : " + key, e);
						throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
				}
			}
		}
		return object;
	}

	public static BNRItem parseToBNRItem(JSONObject item) {
		BNRItem bnrItem = new BNRItem(item.optString("key"));
		if (item.has("size")) {
			bnrItem.setSize(item.optLong("size"));
		}
		bnrItem.setData(item);
		return bnrItem;
	}

	public static BNRItem parseToBNRItem(String key) {
		BNRItem bnrItem = new BNRItem(key);
		return bnrItem;
	}
}
