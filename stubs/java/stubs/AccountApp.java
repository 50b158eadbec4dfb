// Stand-in for the phone's account app: its data-relay provider, which hands the app its
// credentials and the backup server's address, its signed-in account, and its terms-and-
// conditions row that the app's account check reads.
package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public class AccountApp {
    public static final String PACKAGE = "com.osp.app.signin";
    public static final String USER = "user1";
    public static final String EMAIL = "user1@example.com";

    /** Where getAuthInformation points the app: the running server stand-in. */
    static String baseUrl;
    /** The three states of the tncRequest row; all 0 means the account is validated. */
    static int[] states = {0, 0, 0};

    /** Installs the account app on the phone, signed in, pointing at the server. */
    public static void install(Context context, String serverUrl, int version) {
        baseUrl = serverUrl;
        states = new int[]{0, 0, 0};
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = version;
        shadowOf(context.getPackageManager()).installPackage(info);
        signIn(context);
        Robolectric.setupContentProvider(DataRelay.class, "com.sec.android.DataRelayProvider");
        Robolectric.setupContentProvider(Terms.class, "com.msc.openprovider.openContentProvider");
    }

    public static void signIn(Context context) {
        shadowOf(AccountManager.get(context)).addAccount(new Account(EMAIL, PACKAGE));
    }

    public static void signOut(Context context) {
        shadowOf(AccountManager.get(context)).removeAllAccounts();
    }

    /** Sets the row's terms, name-check and email-validation states. */
    public static void setStates(int tnc, int nameCheck, int validation) {
        states = new int[]{tnc, nameCheck, validation};
    }

    public static class DataRelay extends Provider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"getAuthInformation".equals(method)) return null;
            Bundle b = new Bundle();
            b.putInt("status", 0);
            b.putString("userId", USER);
            b.putString("regId", "reg-" + USER);
            b.putString("accessToken", "token-" + USER);
            b.putString("baseUrl", baseUrl);
            b.putString("baseUrl2", baseUrl);
            return b;
        }
    }

    public static class Terms extends Provider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{"emailID", "tncState", "nameCheckState", "emailValidationState"});
            if ("tncRequest".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[]{EMAIL, states[0], states[1], states[2]});
            }
            return c;
        }
    }

    /** Read-only provider base: only the calls the app makes are answered. */
    abstract static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
