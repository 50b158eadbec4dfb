// Stand-in for the phone's wallpaper service, in place of Robolectric's wallpaper manager, which
// cannot load at SDK 35 (it names a class that SDK 35 lacks). It holds the home-screen image the
// way the phone does: set as a bitmap or a stream, given back as a drawable.
package stubs;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class PhoneWallpaper {
    /** The home-screen image; null for the phone's default wallpaper. */
    static Bitmap home;

    public static Bitmap home() {
        return home;
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }

    @Implementation
    protected Drawable getDrawable() {
        // Null when unset, where Android draws the default wallpaper.
        return home == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), home);
    }

    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect hint, boolean allowBackup, int which) {
        // Ignores which, so a lock-screen image also becomes home, unlike Android.
        home = bitmap;
        return 1;
    }

    @Implementation
    protected int setStream(InputStream stream, Rect hint, boolean allowBackup, int which) {
        home = BitmapFactory.decodeStream(stream);
        return 1;
    }
}
