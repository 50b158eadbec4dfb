/*
 * Backs up and restores the home-screen and lock-screen wallpaper as two items, keyed with
 * suffixes _1 and _2. On backup, getItemFromOEM builds both items and writes their data as a JSON
 * array to the given path. The static home wallpaper is written as a PNG by this class. The
 * lock-screen image is produced by a service started with an intent, or copied directly. Each
 * expected file is polled for, checksummed and attached only when its checksum differs from the
 * one held by WallpaperDataManager; postOperationOnBackup commits those checksums only on success.
 * On restore, putItemToOEM hands each item to setRestoreValues, which dispatches on the item's
 * "name" field.
 */
package com.samsung.android.scloud.backup.modelbuilder;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.core.IStatusListener;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.model.IModel;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.FileTool;
import com.samsung.android.scloud.backup.util.LOG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/***
 Builder to implement the Wallpaper Restore/ Backup Module
 */
public class WallpaperBuilder extends IBuilder {
    /**
     * Polling for an expected file sleeps this many milliseconds per attempt.
     */
    private static final String TAG = "WallpaperBuilder";
    private static long FILE_WATING_TIME = 200;
    /**
     * The poll loops throw when cnt++ exceeds this. The checks run with cnt 0 through 6, so the
     * seventh sleep ends the wait: about 7 × 200 = 1400 ms before giving up.
     */
    private static int FILE_WATING_CNT = 5;

    public WallpaperBuilder(IModel model) {
        super(model);
    }

    /**
     * Returns null; items here are built from WallpaperManager and system settings, not from these
     * query parts, and the next two methods do the same.
     */
    @Override
    public String[] getSourceProjection() {
        return null;
    }

    @Override
    public String getOrderByColumnName() {
        return null;
    }

    @Override
    public String getWhere() {
        return null;
    }

    @Override
    public void preOperationOnRestore(Context context) {
        LOG.i(TAG, "preOperationOnRestore");
    }



    /**
     * Produces both items only when start is 0, so any call with a nonzero start returns an empty
     * list; keys, maxCount and maxSize are not consulted.
     */
    @Override
    public List<BNRItem> getItemFromOEM(Context context, List<String> keys, int start, int maxCount, long maxSize,
                                        String filePath) throws JSONException {

        List<BNRItem> itemsToReturn = new ArrayList<BNRItem>();

        if(start == 0) {

            // Removes upload files left in the app files directory before new ones are produced; a
            // failed delete is only logged, so a file that is already absent is not an error.
            for (String fileName : WallpaperContract.Wallpaper.FILE_UPLOAD_LIST) {
                File f;
                f = new File(context.getFilesDir()+"/"+fileName);
                long len = f.length();
                boolean isDeleted = f.delete();
                LOG.i(TAG, "Delete file : " + fileName + ", size : " + len +", delete : " + isDeleted);
            }

            // Both items are built before anything is written. The list holds the lock item first,
            // while the file below holds the home item first.
            BNRItem wbuItem = backedUpWallPaper(context);
            BNRItem wlsItem = backedLockScreen(context);

            itemsToReturn.add(wlsItem);
            itemsToReturn.add(wbuItem);

            FileWriter fFilesLoc = null;
            try {

                // Opens with append false, so the file is overwritten with a two-element array
                // such as [{home data},{lock data}].
                fFilesLoc = new FileWriter(new File(filePath), false);
                fFilesLoc.write("[" + wbuItem.getData().toString() + "," + wlsItem.getData().toString() + "]");

            } catch (IOException ex) {
                // Write failures become a FAIL_OEM_GET BNRException; flush and close failures are
                // only printed so that both are always attempted.
                throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, ex);
            } finally {
                if (fFilesLoc != null) {
                    try {
                        fFilesLoc.flush();
                    } catch (IOException ioEx1) {
                        ioEx1.printStackTrace();
                    }
                    try {
                        fFilesLoc.close();
                    } catch (IOException ioEx1) {
                        ioEx1.printStackTrace();
                    }
                }
            }
        }


        return itemsToReturn;
    }

    @Override
    public boolean putItemToOEM(Context context, IStatusListener statusListener, List<BNRItem> itemList, List<String> keysToUpdate) throws JSONException {
        // The results are ANDed together. Since setRestoreValues returns true on every path, the
        // value stays true unless an exception escapes.
        boolean returnVal = true;

        for (BNRItem item : itemList) {
            returnVal &= setRestoreValues(context, item.getData());
        }
        // Progress is reported once for the whole list, using its size.
        statusListener.onProgress(this.myModel.getSourceKey(), BackupConstants.ServiceType.RESTORE, itemList.size());
        // Both key suffixes are reported whether or not the list held both items; they match the
        // _1 and _2 endings of the keys built at backup.
        keysToUpdate.add("1");
        keysToUpdate.add("2");
        return returnVal;
    }

    private BNRItem backedUpWallPaper(Context context){
        // The value is the live wallpaper's service name, or the path marker used when no live
        // wallpaper is set.
        String wallPaperLoc = getWallPaperLocation(context);

        LOG.i(TAG, "backedUpWallPaper location : " + wallPaperLoc);
        JSONObject json = new JSONObject();
        JSONObject itemjs = new JSONObject();
        BNRItem bnrItem = null;

        try {
            json.put("name", "Home_Screen_WallPaper");
            // A value of -1 in both lock-screen fields marks this as the home item. Restore
            // ignores these fields because it first checks the name.
            json.put("lockscreen_wallpaper", -1);
            json.put("lockscreen_wallpaper_ripple", -1);
            json.put("value", wallPaperLoc);

            if (wallPaperLoc.equals("/data/system/users/0")) {
                LOG.i(TAG, "backedUpWallPaper - static Wall Paper");
                // Only the static case writes a PNG of the current wallpaper; a live wallpaper is
                // identified by its service name alone.
                getWallPaper(context);
            }

            // Builds a key such as BACKUP_<sourceKey>_<deviceId>_1.
            itemjs.put("key", "BACKUP_" + myModel.getSourceKey() + "_" + BNRUtil.getClientDeviceId(context) + "_1");
            itemjs.put("timestamp", WallpaperProvider.WallpaperDataManager.getInstance(context).getWallpaperTimestamp());

            // The value is a JSON string wrapping the data under HOMESCREEN. The lock item uses
            // the same wrapper key, and setRestoreValues parses it back the same way.
            itemjs.put("value", new JSONObject().put("HOMESCREEN", json).toString());
        } catch (JSONException e) {
            LOG.e(TAG, "backedUpWallPaper err ", e);
            throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
        }

        bnrItem = BNRItem.parseToBNRItem(itemjs);

        // In the static case the item cannot be returned until the image file appears under the
        // model's local file path prefix. It waits as described at FILE_WATING_CNT and throws
        // FAIL_FILE_IO on timeout.
        if (wallPaperLoc.equals("/data/system/users/0")) {
            File file = new File(((IModel.IHasFile) myModel).getLocalFilePathPrefix(context, bnrItem) + "wallpaper");
            int cnt = 0;
            while (!file.exists()) {
                LOG.i(TAG, "waiting file - " + file.getAbsolutePath());
                try {
                    Thread.sleep(FILE_WATING_TIME);
                }catch (InterruptedException ex){
                    throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, ex);
                }
                if(cnt++ > FILE_WATING_CNT)
                    throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, "File not found : " + file.getAbsolutePath());
            }

            String chksum = null;
            try {
                chksum = FileTool.getMessageDigest(file);
            }catch (Exception e){
                LOG.e(TAG, "backedUpWallPaper err ", e);
                throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
            }

            LOG.i(TAG, "checksum wallpaper - " + chksum);
            if(chksum != null) {
                // Attaches the file only when its checksum differs from the stored one, so an
                // unchanged wallpaper is not attached again.
                if (!chksum.equals(WallpaperProvider.WallpaperDataManager.getInstance(context).getWallpaperChecksum())) {
                    bnrItem.putAttachmentFileInfo("wallpaper", chksum);
                }
            }


            // Records the new checksum in WallpaperDataManager; postOperationOnBackup calls commit
            // only when the backup succeeded. A live wallpaper leaves the stored checksum
            // untouched.
            WallpaperProvider.WallpaperDataManager.getInstance(context).setWallpaperChecksum(chksum);
        }

        return bnrItem;
    }

    private String getWallPaperLocation(Context context){
        String wallPaperPath;

        // getWallpaperInfo returns null when the current wallpaper is not a live wallpaper, which
        // selects the path marker.
        WallpaperManager wm = WallpaperManager.getInstance(context);
        WallpaperInfo wpi = wm.getWallpaperInfo();
        if(wpi!= null) {
            wallPaperPath = wpi.getServiceName();
        }else {
            wallPaperPath = "/data/system/users/0";
        }

        return wallPaperPath;
    }

    private void getWallPaper(Context context){
        String Filename = "wallpaper";
        FileOutputStream fos = null;

        File dir = context.getFilesDir();
        if(!dir.exists()) {
            boolean isDirectoriesMade = dir.mkdirs();
            LOG.i(TAG, "isDirectoriesMade : " + isDirectoriesMade);
        }

        File fileOp = new File(dir.getAbsolutePath()+"/"+Filename);

        // Encodes the whole bitmap to PNG in memory, then writes it in one call. PNG is lossless,
        // so the quality argument of 100 has no effect. Errors are only logged, so a missing file
        // shows up later as the poll timeout in backedUpWallPaper.
        WallpaperManager wm = WallpaperManager.getInstance(context);
        Drawable d = wm.getDrawable();
        if (d != null) {
            Bitmap bmp = ((BitmapDrawable) d).getBitmap();
            ByteArrayOutputStream baf = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baf);
            byte[] buffer;
            try {
                fos = new FileOutputStream(fileOp);

            }catch (FileNotFoundException ioEx){
                LOG.e(TAG, "getWallPaper: Failed to create O-p stream", ioEx);
            }
            try {

                buffer = baf.toByteArray();
                fos.write(buffer);
            } catch (IOException ioEx){
                LOG.e(TAG, "getWallPaper: Failed to open i/p stream or read", ioEx);
            } finally {

                if(baf != null){
                    try{
                        baf.close();
                    } catch (IOException ie){
                        LOG.e(TAG, "getWallPaper: Failed to close stream(s) - ", ie);
                    }
                }

                if(fos != null){
                    try{
                        fos.close();
                    } catch (IOException ie){
                        LOG.e(TAG, "getWallPaper: Failed to close stream(s) - ", ie);
                    }
                }
            }

        }
    }

    private BNRItem backedLockScreen(Context context){
        // The settings value lockscreen_wallpaper defaults to 1 when unset. A null path becomes
        // "", which getLockWallPaper treats as the default case.
        String lockscreenwallpaperPath = Settings.System.getString(context.getContentResolver(), "lockscreen_wallpaper_path");
        LOG.i(TAG, "backedLockScreen - location : " + lockscreenwallpaperPath);
        int lockscreenWallpaper = Settings.System.getInt(context.getContentResolver(),  "lockscreen_wallpaper", 1);

        if(lockscreenwallpaperPath == null){
            lockscreenwallpaperPath = "";
        }

        JSONObject itemjs = new JSONObject();
        BNRItem bnrItem = null;
        JSONObject json = new JSONObject();
        try {
            json.put("lockscreen_wallpaper", lockscreenWallpaper);
            json.put("value", lockscreenwallpaperPath);
            json.put("name", "lockscreen_wallpaper");

            // Requests the lock-screen files before the polls below; the files are expected to
            // appear under the model's file path prefix.
            getLockWallPaper(context, lockscreenwallpaperPath);

            // Uses the same key format as the home item, ending in _2.
            itemjs.put("key", "BACKUP_" + myModel.getSourceKey() + "_" + BNRUtil.getClientDeviceId(context) + "_2");
            itemjs.put("timestamp", WallpaperProvider.WallpaperDataManager.getInstance(context).getLockScreenTimestamp());

            itemjs.put("value", new JSONObject().put("HOMESCREEN", json).toString());
        } catch (JSONException e) {
            LOG.e(TAG, "backedUpWallPaper err ", e);
        }

        bnrItem = BNRItem.parseToBNRItem(itemjs);

        LOG.i(TAG, "local Json - " + json + "");
        String chksum = null;
        // The main image is required only when the flag is exactly 1; a timeout there throws
        // FAIL_FILE_IO.
        if( lockscreenWallpaper == 1) {
            File file = new File(((IModel.IHasFile) myModel).getLocalFilePathPrefix(context, bnrItem) + "lockscreen_wallpaper");
            int cnt = 0;
            while (!file.exists()) {
                LOG.i(TAG, "waiting file - " + file.getAbsolutePath());
                try {
                    Thread.sleep(FILE_WATING_TIME);
                } catch (InterruptedException ex) {
                    throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, ex);
                }
                if (cnt++ > FILE_WATING_CNT)
                    throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, "File not found : " + file.getAbsolutePath());
            }


            try {
                chksum = FileTool.getMessageDigest(file);
            } catch (Exception e) {
                LOG.e(TAG, "backedUpWallPaper err ", e);
                throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
            }
        }

        String chksumL_Ripple = null;
        // The ripple image is looked for whenever the flag is positive. Unlike the main image, a
        // timeout only logs and breaks, so a missing ripple file just leaves its checksum null.
        if( lockscreenWallpaper > 0) {
            int cnt = 0;
            File file_Ripple = new File(((IModel.IHasFile) myModel).getLocalFilePathPrefix(context, bnrItem) + "lockscreen_wallpaper_ripple");
            while (!file_Ripple.exists()) {
                LOG.i(TAG, "waiting file - " + file_Ripple.getAbsolutePath());
                try {
                    Thread.sleep(FILE_WATING_TIME);
                } catch (InterruptedException ex) {
                    throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, ex);
                }
                if (cnt++ > FILE_WATING_CNT) {
                    LOG.i(TAG, "File not found : " + file_Ripple.getAbsolutePath());
                    break;
                }
            }
            if (file_Ripple.exists()){
                try {
                    chksumL_Ripple = FileTool.getMessageDigest(file_Ripple);
                } catch (Exception e) {
                    LOG.e(TAG, "backedUpWallPaper err ", e);
                    throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
                }
            }
        }

        LOG.i(TAG, "checksum lockscreen_wallpaper - " + chksum + ", lockscreen_wallpaper_ripple - " + chksumL_Ripple);


        // As with the home item, each file is attached only when its checksum changed since the
        // stored value.
        if(chksum != null) {
            if (!chksum.equals(WallpaperProvider.WallpaperDataManager.getInstance(context).getLockScreenChecksum())) {
                bnrItem.putAttachmentFileInfo("lockscreen_wallpaper", chksum);
            }
        }

        if(chksumL_Ripple != null) {
            if (!chksumL_Ripple.equals(WallpaperProvider.WallpaperDataManager.getInstance(context).getLockScreenRippleChecksum())) {
                bnrItem.putAttachmentFileInfo("lockscreen_wallpaper_ripple", chksumL_Ripple);
            }
        }

        // Both checksums are stored even when null. For example, with flag 0 neither file is
        // polled and both stored values become null.
        WallpaperProvider.WallpaperDataManager.getInstance(context).setLockScreenChecksum(chksum);
        WallpaperProvider.WallpaperDataManager.getInstance(context).setLockScreenRippleChecksum(chksumL_Ripple);

        LOG.i(TAG, "checksum lockscreen_wallpaper att - " + (bnrItem.hasFile() ? bnrItem.getAttachmentFileInfo().size() : "no files to upload"));


        return bnrItem;
    }

    private void getLockWallPaper(Context context, String wallpaperPath){
        // The intent action is chosen by the path's prefix: an empty path selects the chooser
        // action with default 1; the first prefix selects the gallery action; the second selects
        // the chooser action with default 0. The third prefix copies the file directly and sets no
        // action. The service is started in every case, with the path in the extra wallpaperPath.
        Intent uIntentService = new Intent();
        uIntentService.putExtra("wallpaperPath", wallpaperPath);


        if (wallpaperPath.equals("")) { // default
            uIntentService.setAction("GET_LOCKSCREEN_ACTION_WALLPAPER_CHOOSER");
            uIntentService.putExtra("default", 1);
        } else if (wallpaperPath.startsWith("/data/data/com.sec.android.gallery3d/")) {
            uIntentService.setAction("GET_LOCKSCREEN_ACTION_GALLERY");
        } else if (wallpaperPath.startsWith("/data/data/com.sec.android.app.wallpaperchooser/")) {
            uIntentService.setAction("GET_LOCKSCREEN_ACTION_WALLPAPER_CHOOSER");
            uIntentService.putExtra("default", 0);
        } else if (wallpaperPath.startsWith("/data/data/com.samsung.android.service.travel/files/images/")){
            getLockScreenTravel(context, wallpaperPath);
        }

        LOG.i(TAG, "Starting the service - action : " + uIntentService.getAction());
        context.startService(uIntentService);
    }

    private void getLockScreenTravel(Context context, String wallpaperPath){
        File fileOp = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        // Copies the image at wallpaperPath into lockscreen_wallpaper in the app files directory.
        // The buffer is sized from available(), filled by a single read, and the count actually
        // read is written.
        LOG.i(TAG, "getLockScreenTravel - path : " + wallpaperPath + " -> " + context.getFilesDir() + "/" + "lockscreen_wallpaper");
        int avail;
        byte buff[];

        fileOp = new File(wallpaperPath);
        // A path that does not exist leaves no copy behind.
        if(fileOp != null && fileOp.exists()) {
            try {
                fos = new FileOutputStream(context.getFilesDir() + "/" + "lockscreen_wallpaper");
                fis = new FileInputStream(fileOp);
                if (fis != null) {
                    avail = fis.available();
                    buff = new byte[avail];
                    int len = fis.read(buff);
                    fos.write(buff, 0, len);
                }
            } catch (Exception ex) {
                // Copy errors are only logged; both streams are closed in finally, whichever ones
                // were opened.
                LOG.e(TAG, "getLockScreenTravel err", ex);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                    }
                }
            }
        }
    }


//****************Respond to Restore Request********************
    public static boolean setRestoreValues(Context context, JSONObject json) {
        // Reads the "value" string as JSON. If it is missing, optString gives "", which fails to
        // parse; that is logged and true is still returned.
        LOG.i(TAG, "setRestoreValues - json : " + json.toString());
        try {
            JSONObject valueJo = new JSONObject(json.optString("value"));
            JSONObject homeScreenJo = valueJo.optJSONObject("HOMESCREEN");

            if (homeScreenJo != null) {
                String wallpaperName = homeScreenJo.optString("name");

                // The home item restores a static image when its value is the path marker; any
                // other value is treated as a live wallpaper service name.
                if (wallpaperName.equals("Home_Screen_WallPaper")) {
                    if (homeScreenJo.optString("value").equals("/data/system/users/0")) {
                        restoreHomeScreenWallPaper(context);
                    } else {
                        restoreHomeScreenLiveWallPaper(context, homeScreenJo.getString("value"));
                    }
                }

                if (wallpaperName.equals("lockscreen_wallpaper")) {
                    // For the lock item, flag 1 restores the image by path and flag 0 turns the
                    // lock-screen wallpaper setting off; any other flag value changes nothing.
                    if (homeScreenJo.optInt("lockscreen_wallpaper") == 1) {
                        restoreLockScreenWallPaper(context, homeScreenJo.getString("value"));
                    }else if (homeScreenJo.optInt("lockscreen_wallpaper") == 0){
                        Settings.System.putInt(context.getContentResolver(), "lockscreen_wallpaper", 0);
                        LOG.i(TAG, "systemSet : lockscreen_wallpaper = 0");
                    }
                }
            }
        } catch (JSONException e) {
            LOG.e(TAG, "setRestoreValues err", e);
        }

        return true;
    }


    private static void restoreLockScreenWallPaper(Context context, String wallpaperPath) {
        LOG.i(TAG, "restoreLockScreenWallPaper : " + wallpaperPath);
        // Mirrors getLockWallPaper with SET_ actions, except that the last case uses a canonical
        // directory check instead of a plain prefix match before copying the file back.
        Intent uIntentService = new Intent();
        uIntentService.putExtra("wallpaperPath", wallpaperPath);

        if (wallpaperPath.equals("")) { // default
            uIntentService.setAction("SET_LOCKSCREEN_ACTION_WALLPAPER_CHOOSER");
        } else if (wallpaperPath.startsWith("/data/data/com.sec.android.gallery3d/")) {
            uIntentService.setAction("SET_LOCKSCREEN_ACTION_GALLERY");
        } else if (wallpaperPath.startsWith("/data/data/com.sec.android.app.wallpaperchooser/")) {
            uIntentService.setAction("SET_LOCKSCREEN_ACTION_WALLPAPER_CHOOSER");
        } else if (isInsideDirectory(wallpaperPath, "/data/data/com.samsung.android.service.travel/files/images/")) {
            setLockScreenTravel(context, wallpaperPath);
        }

        LOG.i(TAG, "Starting the service - action : " + uIntentService.getAction());
        context.startService(uIntentService);
    }


    /**
     * getCanonicalPath resolves ".." and symbolic links, so ".../images/../x.png" resolves outside
     * baseDir and yields false. The appended separator stops a sibling such as ".../images2/a.png"
     * from matching. An IOException yields false.
     */
    private static boolean isInsideDirectory(String path, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            LOG.e(TAG, "isInsideDirectory err", e);
            return false;
        }
    }

    private static void setLockScreenTravel(Context context, String wallpaperPath){
        FileInputStream fis = null;
        FileOutputStream fos = null;
        // Copies lockscreen_wallpaper from the app files directory to wallpaperPath, then points
        // the lock-screen settings at that path.
        LOG.i(TAG, "setLockScreenTravel - path : " + context.getFilesDir() + "/" + "lockscreen_wallpaper" + " -> " + wallpaperPath);
        try {

            fis = new FileInputStream(context.getFilesDir() + "/" + "lockscreen_wallpaper");
            byte[] buf;

            if (fis != null){
                int len = fis.available();
                // An empty or unreadable source reports 0 from available(), so the method returns
                // before creating or touching the target.
                if(len <= 0) {
                    LOG.f(TAG, "Corrupt file.. Need to check !!");
                    fis.close();
                    return;
                }

                String path = wallpaperPath;
                File file = new File(path);
                if (!file.exists()) {
                    boolean isFileCreated = file.createNewFile();
                    LOG.i(TAG, "New file created : " + isFileCreated);
                }

                // The second argument false grants read and write to all users, not only the
                // owner.
                file.setReadable(true, false);
                boolean isWritable = file.setWritable(true, false);

                LOG.i(TAG, "isWritable : " + isWritable);
                fos = new FileOutputStream(file);

                buf = new byte[len];
                // Reads in chunks of the initial available() size until read returns -1.
                while ((len = fis.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }

                // The settings and broadcast are updated only after the copy loop completes. An
                // exception thrown during the copy skips them.
                Settings.System.putString(context.getContentResolver(), "lockscreen_wallpaper_path", wallpaperPath);
                Settings.System.putInt(context.getContentResolver(), "lockscreen_wallpaper", 1);
                Settings.System.putString(context.getContentResolver(), "lockscreen_wallpaper_path_ripple", wallpaperPath);

                Intent service = new Intent("com.sec.android.gallery3d.LOCKSCREEN_IMAGE_CHANGED");
                context.sendBroadcast(service);

            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if(fis != null)
                    fis.close();
                else
                    LOG.f(TAG, "fis is NULL !!");

                if(fos != null)
                    fos.close();
                else
                    LOG.f(TAG, "fos is NULL !!");
            } catch (IOException e) {
                LOG.e(TAG, "file write err ", e);
            }

        }


    }


    private static void restoreHomeScreenWallPaper(Context context) {
        String Filename = "wallpaper";
        File dir = context.getFilesDir();
        if(!dir.exists()) {
            boolean isDirectoriesMade = dir.mkdirs();
            LOG.i(TAG, "Directories Made : " + isDirectoriesMade);
        }

        // Restores the static home wallpaper from the PNG stored as wallpaper in the app files
        // directory. If the file is missing, the method returns without changing the wallpaper.
        String imagePath =  dir.getAbsolutePath()+"/"+Filename;
        InputStream is = null;
        LOG.i(TAG, "restoreHomeScreenWallPaper : " + imagePath);
        try {
            is = new FileInputStream(new File(imagePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        if( imagePath != null ) {
            WallpaperManager wm = WallpaperManager.getInstance(context);
            try {
                // setStream decodes the stream and makes it the static system wallpaper; failures
                // are only logged.
                wm.setStream(is);
            } catch (IOException e) {
                LOG.e(TAG, "Inside catch", e);
            }
        }
        if(is != null){
            try {
                is.close();
            }catch (IOException ioEx){
                ioEx.printStackTrace();
            }
        }
    }

    private static void restoreHomeScreenLiveWallPaper(Context context, String wallpaperName) {
        // The component is set only if a matching live wallpaper service is installed; otherwise
        // the method does nothing.
        boolean isLiveWallpaperFound = isLiveWallpaperAvailable(context, wallpaperName);
        LOG.i(TAG, "restoreHomeScreenLiveWallPaper : " + wallpaperName + ", isLiveWallpaperFound : " + isLiveWallpaperFound);
        if(isLiveWallpaperFound){
            Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE);

            // package name is the service class name without its last segment
            String[] str_temp = wallpaperName.split("\\.");
            // For example, "a.b.c.MyService" gives temp "MyService" and packageName "a.b.c", so
            // the component becomes a.b.c/a.b.c.MyService.
            String temp = str_temp[str_temp.length - 1];
            String packageName = wallpaperName.substring( 0, wallpaperName.length() - temp.length() - 1 );
            intent.setClassName(packageName, wallpaperName);
            WallpaperManager mWallpaperManager = WallpaperManager.getInstance(context);
            try {
                // Calls getIWallpaperManager and then setWallpaperComponent through reflection.
                // Any missing method or failed invocation is printed, and the current wallpaper is
                // left unchanged.
                Method method = mWallpaperManager.getClass().getMethod("getIWallpaperManager");
                Object retobj = method.invoke(mWallpaperManager);
                try {
                    method = retobj.getClass().getMethod("setWallpaperComponent",
                            ComponentName.class);
                    method.invoke(retobj, intent.getComponent());
                }
                catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isLiveWallpaperAvailable(Context context, String wallpaperName)
    {
        PackageManager uPackageManager = context.getPackageManager();
        // Lists every installed service that answers the live wallpaper interface, with meta-data
        // so that WallpaperInfo can parse its description.
        List<ResolveInfo> list = uPackageManager.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE),
                PackageManager.GET_META_DATA);

        for (ResolveInfo resolveInfo : list) {
            WallpaperInfo info;
            try {
                // A service whose wallpaper metadata fails to parse is skipped rather than ending
                // the search.
                info = new WallpaperInfo(context, resolveInfo);
            } catch (XmlPullParserException e) {
                LOG.w(TAG, "Skipping wallpaper " + resolveInfo.serviceInfo + "-" + e);
                continue;
            } catch (IOException e) {
                LOG.w(TAG, "Skipping wallpaper " + resolveInfo.serviceInfo + "-" + e);
                continue;
            }

            // Matches the full service class name as recorded by getWallPaperLocation at backup.
            if(wallpaperName.equals(info.getServiceName())){
                return true;
            }
        }

        return false;
    }

//****************Respond to Restore Request Ends********************

    @Override
    public String[] getProjection() {
        // The only columns named for this model are _id and date.
        return new String[]{
                "_id",
                "date",
        };
    }

    @Override
    public void postOperationOnBackup(Context context, boolean isSuccess) {
        LOG.i(TAG, "postOperationOnRestore");

        // The upload files are deleted whether or not the backup succeeded.
        for (String fileName : WallpaperContract.Wallpaper.FILE_UPLOAD_LIST) {
            File f;
            f = new File(context.getFilesDir()+"/"+fileName);
            long len = f.length();
            boolean isDeleted = f.delete();
            LOG.i(TAG, "Delete file : " + fileName + ", size : " + len +", delete : " + isDeleted);
        }

        // Stored checksums and timestamps are committed only on success.
        if(isSuccess){
            WallpaperProvider.WallpaperDataManager.getInstance(context).commit();
        }
    }


    @Override
    public void backupCleared(Context context) {
        // Calls clear on the WallpaperDataManager that holds the checksums and timestamps used
        // during backup.
        WallpaperProvider.WallpaperDataManager.getInstance(context).clear();
    }

}
