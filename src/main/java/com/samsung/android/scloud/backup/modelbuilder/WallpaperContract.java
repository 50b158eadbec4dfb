/*
 * Constants for wallpaper handling: the system settings URI, setting names and a key, fixed
 * absolute directory paths, a file-name suffix and two numeric IDs. The nested Wallpaper class
 * adds the settings column names and a list of three setting names.
 */
package com.samsung.android.scloud.backup.modelbuilder;

import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public interface WallpaperContract extends BaseBackupContract {
	
    /**
     * Interface fields are implicitly public static final, so this URI is public; it addresses the
     * system settings table.
     */
    static final Uri oemUri = Settings.System. CONTENT_URI;

    public static final String HOMESCREEN_KEY           = "HOMESCREEN";
    public static final String LOCKSCREEN_WALLPAPER     = "lockscreen_wallpaper";
    public static final String HOMESCREEN_WALLPAPER     = "wallpaper";
    public static final String LOCKSCREEN_WALLPAPER_RIPPLE  = "lockscreen_wallpaper_ripple";
    public static final String HOMESCREEN_NAME          = "Home_Screen_WallPaper";
    
    public static final String SERVER_PATH           = "/mnt/sdcard/Wallpaper/";
    public static final String HOMESCREEN_WALLPAPER_PATH     = "/data/system/users/0";
    public static final String LOCKSCREEN_WALLPAPER_PATH_CHOOSER = "/data/data/com.sec.android.app.wallpaperchooser/";
    public static final String LOCKSCREEN_WALLPAPER_PATH_GALLERY	 = "/data/data/com.sec.android.gallery3d/";
    public static final String LOCKSCREEN_WALLPAPER_PATH_TRAVEL	 = "/data/data/com.samsung.android.service.travel/files/images/";

    public static final String PREV_FILE_POSTFIX = "_prev";
    
    /**
     * Two distinct numeric IDs, 1 and 2, one per screen.
     */
    public static final int ID_HOMESCREEN_WALLPAPER      = 1;
    public static final int ID_LOCKSCREEN_WALLPAPER      = 2;

    
    public class Wallpaper implements SourceColumns {
		/**
		 * The final modifier fixes only the reference; the static block fills the list once, when
		 * Wallpaper initializes, in the order shown.
		 */
		static final List<String> FILE_UPLOAD_LIST = new ArrayList<String>();
		static {
			FILE_UPLOAD_LIST.add(LOCKSCREEN_WALLPAPER);
			FILE_UPLOAD_LIST.add(HOMESCREEN_WALLPAPER);
			FILE_UPLOAD_LIST.add(LOCKSCREEN_WALLPAPER_RIPPLE);
		}

		/**
		 * Column names of the settings table rows, where each entry is a name and value pair.
		 */
		public static final String ID = "_id";
		public static final String NAME = "name";
		public static final String VALUE = "value";
	}
}
