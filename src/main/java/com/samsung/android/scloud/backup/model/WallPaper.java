/*
 * Describes home and lock screen wallpapers as a backup source that also carries files, so it
 * implements IHasFile as well as IModel. Its own parseToBNRItem reads the wallpaper name from the
 * nested value JSON and registers the matching image files as attachments. The path methods return
 * the app's files directory and a server path under /mnt/sdcard/Wallpaper/, optionally prefixed by
 * one segment.
 */
package com.samsung.android.scloud.backup.model;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.scloud.backup.R;
import com.samsung.android.scloud.backup.core.IOEMControl;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.oem.InternalOEMControl;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class WallPaper implements IModel, IModel.IHasFile {
	private final static String AUTHORITY = "com.sec.android.sCloudWallpaperBackupProvider";
	private final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	private static final String SOURCE_KEY = "HOMESCREEN";
	private int SOURCE_RES_ID = R.string.WALLPAPER;
	private String cid = "YOUR_HOMESCREEN_CID";

	@Override
	public int getSourceResId() {
		return SOURCE_RES_ID;
	}

	@Override
	public Uri getOemContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getSourceKey() {
		return SOURCE_KEY;
	}

	@Override
	public String getOemAuthority() {
		return AUTHORITY;
	}

	@Override
	public String getCid() {
		return cid;
	}

	@Override
	public String getLocalFilePathPrefix(Context context, BNRItem item) {
		return context.getFilesDir() + "/";
	}

	@Override
	public String getServerFilePathPrefix(String alternate, BNRItem item) {
		// A non-empty argument becomes a leading segment, so dev1 gives
		// /dev1/mnt/sdcard/Wallpaper/; an empty string gives the bare path.
		String path = alternate.equals("") ? "/mnt/sdcard/Wallpaper/" : "/" + alternate + "/mnt/sdcard/Wallpaper/";
		return path;
	}

	@Override
	public boolean isAlternateDownloadPathAvailable() {
		return true;
	}
	@Override
	public String getAlternatePathParameter() {
		return "";
	}
	
	@Override
	public String getDetailKey(Context context) {
		String detailKey = "BACKUP_HOMESCREEN_DETAILS_"
				+ BNRUtil.getClientDeviceId(context);
		return detailKey;
	}

	@Override
	public IOEMControl getOEMControl() {
		return InternalOEMControl.getInstance();
	}

	@Override
	public BNRItem parseToBNRItem(JSONObject item) {
		BNRItem bnrItem = new BNRItem(item.optString("key"));
		if (item.has("size")) {
			bnrItem.setSize(item.optLong("size"));
		} else {
			// Without a size field, the size falls back to the character length of the whole
			// item's JSON text.
			bnrItem.setSize(item.toString().length());
		}
		bnrItem.setData(item);
		
		String wallpaperCacheName = null;
		try {
			// The value field holds JSON as a string. If it is missing or is not valid JSON, the
			// JSONException is logged, the name stays null and no attachment is added.
			JSONObject valueJson = new JSONObject(item.optString("value"));
			JSONObject wallJson = valueJson.optJSONObject("HOMESCREEN");
			wallpaperCacheName = wallJson.optString("name");
		} catch (JSONException e) {
			LOG.e(getSourceKey(), "parseToBNRItem err", e);
		}
		
		// Register the cached image files that belong to this wallpaper entry
		if ("Home_Screen_WallPaper".equals(wallpaperCacheName)) {
			bnrItem.putAttachmentFileInfo("wallpaper", null);
		} else if ("lockscreen_wallpaper".equals(wallpaperCacheName)) {
			// The lock screen entry registers two file names, the image and its ripple variant.
			// Content ids are left null, and any other name leaves hasFile false.
			bnrItem.putAttachmentFileInfo("lockscreen_wallpaper", null);
			bnrItem.putAttachmentFileInfo("lockscreen_wallpaper_ripple", null);
		}
		return bnrItem;
	}

}
