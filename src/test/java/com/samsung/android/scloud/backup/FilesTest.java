/*
 * Checks that sources holding files survive a backup and a restore: an MMS message with its
 * addresses, text and binary parts and its pending-send row, and the home and lock-screen
 * wallpapers. Each test seeds PHONE1 through its content providers or wallpaper services, then
 * drives the screens through Taps and the inherited restoreOnAFreshPhone. It reads the results
 * back through the query and id helpers, or through the backup server's stored files and request
 * log, and compares them with what was seeded.
 */
package com.samsung.android.scloud.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AccountApp;
import stubs.LockScreenService;
import stubs.PhoneWallpaper;

/** Sources with files: MMS with its attachment, and the wallpapers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest extends OnAPhone {
    /**
     * Fixed bytes used both as the MMS image part and as the lock-screen image, so each restore
     * can be checked byte for byte.
     */
    static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3, (byte) 0xff, 42};

    /**
     * Flattens a query's rows, in _id order, into one string: the asked columns are joined by '|'
     * and each row ends with ';'. Two rows (a, 1) and (b, 2) give "a|1;b|2;", and a null column
     * appears as "null", as the image part's text does below.
     */
    private String query(String uri, String... columns) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = phone.app.getContentResolver().query(Uri.parse(uri), columns, null, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) s.append(i == 0 ? "" : "|").append(c.getString(i));
                s.append(';');
            }
        }
        return s.toString();
    }

    /**
     * Returns the _id of the first row matching where, or of the first row at all when where is
     * null; callers use it only where they expect a match.
     */
    private long id(String uri, String where) {
        try (Cursor c = phone.app.getContentResolver().query(Uri.parse(uri), new String[]{"_id"}, where, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void mmsWithItsAddressPartsFileAndPendingRow() throws Exception {
        Uri msg = phone.insert("content://mms", "date", 1700000000L, "msg_box", 1, "read", 1, "m_type", 130,
                "sub", "Photo", "ct_t", "application/vnd.wap.multipart.related", "v", 18, "m_size", 1200);
        // The message's id on PHONE1 addresses its addr and part sub-tables; the restored copy is
        // looked up again rather than assumed to keep this id.
        String id = msg.getLastPathSegment();
        phone.insert("content://mms/" + id + "/addr", "address", "5551234", "type", 137, "charset", 106);
        phone.insert("content://mms/" + id + "/addr", "address", "5550000", "type", 151, "charset", 106);
        phone.insert("content://mms/" + id + "/part", "seq", 0, "ct", "text/plain", "text", "look at this", "chset", 106);
        // The image part has no text; its content goes in through the resolver's output stream for
        // this part's uri.
        Uri image = phone.insert("content://mms/" + id + "/part", "seq", 1, "ct", "image/png", "name", "cat.png");
        try (OutputStream out = phone.app.getContentResolver().openOutputStream(image)) {
            out.write(IMAGE);
        }
        ContentValues pending = new ContentValues();
        pending.put("err_type", 1);
        pending.put("err_code", 0);
        pending.put("due_time", 0);
        pending.put("retry_index", 2);
        pending.put("last_try", 1700000005000L);
        // Sets retry fields on the message's pending row; the check after the restore expects
        // err_type, retry_index and last_try to come back.
        phone.app.getContentResolver().update(Uri.parse("content://mms-sms/pending"), pending, "msg_id = " + id, null);

        restoreOnAFreshPhone("mmscheckBox");

        assertEquals("1700000000|1|130|Photo;", query("content://mms", "date", "msg_box", "m_type", "sub"));
        String newId = String.valueOf(id("content://mms", null));
        assertEquals("5551234|137;5550000|151;", query("content://mms/" + newId + "/addr", "address", "type"));
        assertEquals("text/plain|look at this;image/png|null;", query("content://mms/" + newId + "/part", "ct", "text"));
        long imagePart = id("content://mms/" + newId + "/part", "ct = 'image/png'");
        // Reads the restored attachment back through the part uri built from its new _id.
        try (InputStream in = phone.app.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + imagePart))) {
            assertArrayEquals(IMAGE, in.readAllBytes());
        }
        // The restored pending row must point at the new message id, carry msg_type 130 and keep
        // err_type 1, retry_index 2 and the last-try time.
        assertEquals(newId + "|130|1|2|1700000005000;",
                query("content://mms-sms/pending", "msg_id", "msg_type", "err_type", "retry_index", "last_try"));
        // the message got a thread for its sender
        assertEquals("5551234;", query("content://mms-sms/canonical-address/1", "address"));
    }

    /**
     * Path prefix under which the server stores PHONE1's wallpaper files.
     */
    static final String FOLDER = "/PHONE1/mnt/sdcard/Wallpaper/";

    private void setWallpapers() throws Exception {
        // An 8x6 bitmap of one colour with a single blue pixel at (1,1), so a restored copy that
        // lost that pixel or its size would not compare equal.
        Bitmap home = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        home.eraseColor(Color.rgb(200, 40, 10));
        home.setPixel(1, 1, Color.BLUE);
        WallpaperManager.getInstance(phone.app).setBitmap(home);
        // The lock screen is set from raw bytes through the stub service, not from a bitmap.
        LockScreenService.set(phone.app, IMAGE);
    }

    private Map<String, byte[]> filesOnServer() {
        return server.files(AccountApp.USER, "YOUR_HOMESCREEN_CID");
    }

    @Test
    public void homeAndLockScreenWallpapers() throws Exception {
        setWallpapers();
        restoreOnAFreshPhone("wallpapercheckBox");

        // The backup leaves exactly two files on the server for this user and category, the
        // lock-screen image and the home wallpaper, both under FOLDER.
        assertEquals("[" + FOLDER + "lockscreen_wallpaper, " + FOLDER + "wallpaper]", filesOnServer().keySet().toString());
        ByteArrayOutputStream home = new ByteArrayOutputStream();
        // The restored home wallpaper, re-encoded as PNG at quality 100, must match the uploaded
        // file exactly.
        PhoneWallpaper.home().compress(Bitmap.CompressFormat.PNG, 100, home);
        assertArrayEquals(filesOnServer().get(FOLDER + "wallpaper"), home.toByteArray());
        assertArrayEquals(IMAGE, LockScreenService.image());
    }

    @Test
    public void anUnchangedWallpaperIsNotUploadedAgain() throws Exception {
        setWallpapers();
        Taps.backUp("wallpapercheckBox");
        phone.settle();
        // The first backup uploads both wallpapers.
        assertEquals(2, uploads());
        // Clearing the request log makes the next count cover only the second backup.
        server.requests.clear();
        Taps.backUp("wallpapercheckBox");
        phone.settle();
        // With neither wallpaper changed, the second backup uploads nothing but still commits.
        assertEquals(0, uploads());
        assertTrue(server.requests.contains("POST commit"));
    }

    /**
     * Counts logged requests that start with "POST upload"; the tests expect one for each
     * wallpaper sent.
     */
    private long uploads() {
        return server.requests.stream().filter(r -> r.startsWith("POST upload")).count();
    }
}
