// The start command (see the README): boots the app on the phone stand-in with the server and
// account stand-ins running, opens the two launcher screens, prints the texts each shows and
// saves a screenshot of each under target/screens/. The ordinary test run leaves it out.
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        BackupServer server = new BackupServer();
        Phone phone = Phone.boot(server, "PHONE1");
        System.out.println("server at " + server.baseUrl() + ", device " + phone.deviceId);
        show(phone, com.samsung.android.scloud.backup.SamsungBackup.class, "backup");
        show(phone, com.samsung.android.scloud.backup.ManualRestoreActivity.class, "restore");
        server.stop();
    }

    static <T extends Activity> T show(Phone phone, Class<T> screen, String name) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        phone.settle();
        System.out.println("== " + name + " screen: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        print(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView());
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String state = view instanceof android.widget.CompoundButton
                    ? (((android.widget.CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println("  " + state + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
