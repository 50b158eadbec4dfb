/*
 * Serves wallpaper backup data through a content provider. query reports two fixed rows, one for
 * the wallpaper and one for the lock screen, each stamped with the current time. openFile hands
 * out read-write descriptors for files inside the app's files directory, and delete removes the
 * files in WallpaperContract's upload list. The nested WallpaperDataManager keeps per-item
 * checksums: its setters stage them in the shared static CHECKSUM_MAP, and only commit writes
 * them, with a timestamp each, to private SharedPreferences, so set calls must come before commit
 * to be saved.
 */
package com.samsung.android.scloud.backup.modelbuilder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import com.samsung.android.scloud.backup.util.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WallpaperProvider extends ContentProvider  {
    public static final String TAG = "WallpaperBackupProvider";

    /**
     * Row ids reported by query: the wallpaper row is 1 and the lock screen row is 2, and the
     * ripple item has no row.
     */
    private static final int WALLPAPER_ID = 1;
    private static final int LOCKSCREEN_ID = 2;

    private static final String WALLPAPER_KEY = "WALLPAPER_KEY_";
    private static final String LOCKSCREEN_KEY = "LOCKSCREEN_KEY_";
    private static final String LOCKSCREEN_RIPPLE_KEY = "LOCKSCREEN_RIPPLE_KEY_";

    private static final String TIMESTAMP = "TIMESTAMP";
    private static final String CHECKSUM = "CHECKSUM";

    @Override
    public boolean onCreate() {
        LOG.i(TAG, "onCreate ");
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Files are removed only when the selection holds an '_id IN ' clause; the ids themselves
        // are not read, so every listed file goes, and the call returns 0 whatever was deleted.
        if (selection != null && selection.contains( "_id IN ")) {
            //Delete backup files
            for (String file : WallpaperContract.Wallpaper.FILE_UPLOAD_LIST) {
                File cur = new File(getContext().getFilesDir() + "/" + file);
                if (cur.exists()) {
                    boolean isDeleted = cur.delete();
                    LOG.i(TAG, "Deleted status : " + isDeleted);
                }
            }
        }
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LOG.i(TAG, "query - " + uri + " : " + projection);
        // A new cursor with two rows is built on each call; the date column comes from the
        // manager's timestamp getters.
        MatrixCursor cursor = new MatrixCursor(
            new String[]{ BaseColumns._ID, "date" }
        );

        cursor.addRow(new Object[]{
            WALLPAPER_ID, WallpaperDataManager.getInstance(getContext()).getWallpaperTimestamp()
        });
        cursor.addRow(new Object[]{
            LOCKSCREEN_ID, WallpaperDataManager.getInstance(getContext()).getLockScreenTimestamp()
        });

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LOG.i(TAG, "update ");
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        LOG.i(TAG, "openFile !!  uri : " + uri + ", mode : " + mode);
        ParcelFileDescriptor fd = null;

        String filename = uri.getQueryParameter("filename");
        // A missing or empty filename query parameter gives no file to map to, so the call is
        // refused.
        if (filename == null || filename.isEmpty()) {
            throw new UnsupportedOperationException();
        }

        File dir = getContext().getFilesDir();

        if (!dir.exists()) {
            boolean isDirectoryMade = dir.mkdir();
            if (!isDirectoryMade) {
                LOG.e(TAG, "mkdir() failed ", null);
            }
        }

        String filepath = dir.getAbsolutePath() + "/" + filename;
        File file = new File(filepath);

        try {
            // The trailing separator stops a sibling directory such as files2 from passing the
            // prefix test. A name like ../shared_prefs/x resolves outside the files directory and
            // is rejected, and a name that cannot be resolved returns null.
            String basePath = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid filename : " + filename);
            }
        } catch (IOException e) {
            LOG.e(TAG, "Unable to resolve file " + filepath, e);
            return null;
        }

        try {
            // The file is opened read-write and created if absent, so the caller can write it as
            // well as read it; an open failure leaves fd null, and null is returned.
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } catch (FileNotFoundException e) {
            LOG.e(TAG, "Unable to open file " + filepath, e);
        }

        return fd;
    }

    /**
     * Static, so checksums staged by the setters are shared by every manager and kept after commit
     * until set again; an entry never set stays null.
     */
    private static Map<String, String> CHECKSUM_MAP = new HashMap<>();
    static {
        CHECKSUM_MAP.put(WALLPAPER_KEY, null);
        CHECKSUM_MAP.put(LOCKSCREEN_KEY, null);
        CHECKSUM_MAP.put(LOCKSCREEN_RIPPLE_KEY, null);
    }

    public static class WallpaperDataManager {
        private SharedPreferences mBackupMeta;
        private List<JSONObject> tempData;

        private static WallpaperDataManager INSTANCE = null;
        private static final String TAG = "WallpaperDataManager";

        /**
         * Created lazily on first use; the first caller's context picks the preferences file, and
         * later contexts are ignored.
         */
        public static WallpaperDataManager getInstance(Context context) {
            if(INSTANCE == null) {
                INSTANCE = new WallpaperDataManager(context);
            }
            return INSTANCE;
        }

        private WallpaperDataManager(Context context) {
            mBackupMeta = context.getSharedPreferences(TAG, context.MODE_PRIVATE);
        }

        /**
         * Reads the clock rather than the preferences, so each call returns a new value; the two
         * timestamp getters below do the same.
         */
        public long getWallpaperTimestamp() {
            return System.currentTimeMillis();
        }

        public long getLockScreenTimestamp() {
            return System.currentTimeMillis();
        }

        public long getLockScreenRippleTimestamp() {
            return System.currentTimeMillis();
        }

        public String getWallpaperChecksum() {
            // Returns the last committed value, or the empty default before any commit or after
            // clear.
            return mBackupMeta.getString(WALLPAPER_KEY + CHECKSUM, "");
        }

        public String getLockScreenChecksum() {
            return mBackupMeta.getString(LOCKSCREEN_KEY + CHECKSUM, "");
        }

        public String getLockScreenRippleChecksum() {
            return mBackupMeta.getString(LOCKSCREEN_RIPPLE_KEY + CHECKSUM, "");
        }

        /**
         * Stages the checksum in CHECKSUM_MAP only; nothing is persisted until commit runs.
         */
        public void setWallpaperChecksum(String checksum) {
            CHECKSUM_MAP.put(WALLPAPER_KEY, checksum);
        }

        public void setLockScreenChecksum(String checksum) {
            CHECKSUM_MAP.put(LOCKSCREEN_KEY, checksum);
        }

        public void setLockScreenRippleChecksum(String checksum) {
            CHECKSUM_MAP.put(LOCKSCREEN_RIPPLE_KEY, checksum);
        }

        public void commit() {

            LOG.i(TAG, "commit !!  wallpaper : " + CHECKSUM_MAP.get(WALLPAPER_KEY) + ", lockscreen : " + CHECKSUM_MAP.get(LOCKSCREEN_KEY) + ", ripple : " + CHECKSUM_MAP.get(LOCKSCREEN_RIPPLE_KEY));

            // Each entry is written by its own synchronous commit. A checksum still null in the
            // map is written as null, which SharedPreferences treats as removal, so its getter
            // then returns the empty default.
            mBackupMeta.edit().putLong(WALLPAPER_KEY + TIMESTAMP, System.currentTimeMillis()).commit();
            mBackupMeta.edit().putString(WALLPAPER_KEY + CHECKSUM, CHECKSUM_MAP.get(WALLPAPER_KEY)).commit();

            mBackupMeta.edit().putLong(LOCKSCREEN_KEY + TIMESTAMP, System.currentTimeMillis()).commit();
            mBackupMeta.edit().putString(LOCKSCREEN_KEY + CHECKSUM, CHECKSUM_MAP.get(LOCKSCREEN_KEY)).commit();

            mBackupMeta.edit().putLong(LOCKSCREEN_RIPPLE_KEY + TIMESTAMP, System.currentTimeMillis()).commit();
            mBackupMeta.edit().putString(LOCKSCREEN_RIPPLE_KEY + CHECKSUM, CHECKSUM_MAP.get(LOCKSCREEN_RIPPLE_KEY)).commit();
        }

        public void clear() {
            LOG.i(TAG, "clear !!");
            // Removes every committed timestamp and checksum but leaves CHECKSUM_MAP untouched, so
            // a later commit writes the staged values again.
            mBackupMeta.edit().clear().commit();
        }
    }
}
