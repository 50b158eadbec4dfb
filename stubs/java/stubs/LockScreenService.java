// Stand-in for the phone's lock-screen image service. It holds the phone's lock-screen image and
// answers the app's intents: GET_LOCKSCREEN_ACTION_* writes the image into the app through the
// app's wallpaper provider, SET_LOCKSCREEN_ACTION_* takes the image back from it.
package stubs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LockScreenService extends Service {
    static final Uri APP_FILE = Uri.parse("content://com.sec.android.sCloudWallpaperBackupProvider?filename=lockscreen_wallpaper");

    /** The phone's lock-screen image, null for the default one. */
    static byte[] image;

    /** Sets the phone's lock-screen image, as the gallery does when the user picks one. */
    public static void set(Context context, byte[] bytes) {
        image = bytes;
        Settings.System.putInt(context.getContentResolver(), "lockscreen_wallpaper", 1);
        Settings.System.putString(context.getContentResolver(), "lockscreen_wallpaper_path",
                "/data/data/com.sec.android.gallery3d/lockscreen_wallpaper.jpg");
    }

    public static byte[] image() {
        return image;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        try {
            if (action.startsWith("GET_") && image != null) {
                try (OutputStream out = getContentResolver().openOutputStream(APP_FILE)) {
                    out.write(image);
                }
            } else if (action.startsWith("SET_")) {
                try (InputStream in = getContentResolver().openInputStream(APP_FILE)) {
                    image = in.readAllBytes();
                }
                Settings.System.putInt(getContentResolver(), "lockscreen_wallpaper", 1);
                Settings.System.putString(getContentResolver(), "lockscreen_wallpaper_path", intent.getStringExtra("wallpaperPath"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
