// Stand-in for the phone that the app runs on, over Robolectric: its data providers, installed
// packages, device id, network, settings and granted permissions, and the parts of Android that
// Robolectric leaves to its caller: creating and starting the services that startService names,
// stopping them, firing due alarms, and running the main looper while the app's threads work.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

public class Phone {
    public static final String APP = "com.samsung.android.scloud.backup";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BackupServer server;
    public final String deviceId;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private long advanced;

    private Phone(BackupServer server, String deviceId) {
        this.server = server;
        this.deviceId = deviceId;
    }

    /**
     * Boots a phone with empty data under this device id, the account app signed in against the
     * server, and then starts the app's process. Booting again in the same test is a second,
     * fresh phone.
     */
    public static Phone boot(BackupServer server, String deviceId) throws Exception {
        for (int tries = 0; appBusy() && tries < 12_000; tries++) {
            Thread.sleep(5); // what the last phone's app still does ends first
        }
        Phone phone = new Phone(server, deviceId);
        phone.prepare();
        phone.startApp();
        return phone;
    }

    private void prepare() throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo self = pm.getPackageInfo(APP, PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(self.requestedPermissions);
        for (String pkg : new String[]{"com.android.mms", "com.android.email"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(pm).installPackage(info);
        }
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setDeviceId(deviceId);
        setWifi(true);
        PhoneProvider.closeAll();
        Settings.System.putInt(app.getContentResolver(), "lockscreen_wallpaper", 1);
        Settings.System.putString(app.getContentResolver(), "lockscreen_wallpaper_path", "");
        LockScreenService.image = null;
        PhoneWallpaper.home = null;
        for (String authority : PhoneProvider.AUTHORITIES) {
            Robolectric.setupContentProvider(PhoneProvider.class, authority);
        }
        ContentValues mail = new ContentValues();
        mail.put("emailAddress", AccountApp.EMAIL);
        app.getContentResolver().insert(Uri.parse("content://com.android.email.provider/account"), mail);
        AccountApp.install(app, server.baseUrl(), 200000);
        clearAppData();
    }

    /** A fresh phone holds none of the app's files or settings. */
    private void clearAppData() {
        File prefs = new File(app.getDataDir(), "shared_prefs");
        String[] names = prefs.list();
        if (names != null) {
            for (String name : names) app.deleteSharedPreferences(name.replace(".xml", ""));
        }
        File[] files = app.getFilesDir().listFiles();
        if (files != null) {
            for (File f : files) deleteTree(f);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /**
     * Starts the app's process again: what the app keeps for the life of its process is gone,
     * and the application is created anew on this phone.
     */
    public void startApp() throws Exception {
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
        String[][] singletons = {
                {"common.MetaManager", "sMetaManager"}, {"model.ModelManager", "INSTANCE"},
                {"util.BNRUtil", "clientDeviceId"}, {"auth.AuthManager", "sAuthManager"},
                {"AutoBackup.AutoBackupUtil", "sAutoBackupUtil"},
                {"modelbuilder.WallpaperProvider$WallpaperDataManager", "INSTANCE"}};
        for (String[] s : singletons) {
            Field f = Class.forName(APP + "." + s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Class<?> backupApp = Class.forName(APP + ".core.BackupApp");
        Method clear = backupApp.getDeclaredMethod("removeAllHandlerActivity");
        clear.setAccessible(true);
        clear.invoke(null);
        app.onCreate();
    }

    public void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setScreen(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    public void setCharger(boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /** The alarms set for this broadcast action, as times of day in milliseconds. */
    public java.util.List<Long> alarms(String action) {
        java.util.List<Long> times = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) times.add(a.getTriggerAtMs());
        }
        return times;
    }

    /** Creates and starts each service that was started, and stops each that was stopped. */
    private boolean runServices() throws Exception {
        ShadowApplication sa = shadowOf(app);
        boolean worked = false;
        Intent intent;
        while ((intent = sa.getNextStartedService()) != null) {
            // the only services the app starts by action alone are the lock-screen image service's
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : LockScreenService.class.getName();
            ServiceController<? extends Service> s = services.get(name);
            if (s == null) {
                s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, s);
            }
            s.withIntent(intent).startCommand(0, ++startId);
            worked = true;
        }
        while ((intent = sa.getNextStoppedService()) != null) {
            if (intent.getComponent() == null) continue;
            ServiceController<? extends Service> s = services.remove(intent.getComponent().getClassName());
            if (s != null) s.destroy();
            worked = true;
        }
        for (String name : services.keySet().toArray(new String[0])) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                worked = true;
            }
        }
        return worked;
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> s = services.get(type.getName());
        return s == null ? null : type.cast(s.get());
    }

    /** True while a thread other than this one runs the app's code. */
    private static boolean appBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().startsWith(APP + ".")) return true;
            }
        }
        return false;
    }

    /** Runs the phone until the condition holds; fails after about a minute of real time. */
    public void runUntil(BooleanSupplier done) throws Exception {
        for (int tries = 0; tries < 12_000; tries++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(5);
        }
        throw new AssertionError("the phone did not get there in time");
    }

    /**
     * Runs the phone until the app's work is over: no service to start or stop, nothing due on
     * the main looper and no thread in the app's code, for long enough that a thread just
     * started has begun.
     */
    public void settle() throws Exception {
        int[] quiet = {0};
        runUntil(() -> {
            try {
                boolean still = !appBusy() && !runServices() && shadowOf(Looper.getMainLooper()).isIdle();
                quiet[0] = still ? quiet[0] + 1 : 0;
                return quiet[0] >= 20;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Moves the phone's clock on, fires the alarms that fall due, and settles. The app reads the
     * wall clock through System.currentTimeMillis, which Robolectric's clock drives only in a
     * test that instruments the app's package, and through java.util.Date, which it never drives;
     * wall-clock alarms fall due here by the real time plus the time moved on.
     */
    public void advance(long millis) throws Exception {
        advanced += millis;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            long now = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP
                    ? new Date().getTime() + advanced : SystemClock.elapsedRealtime();
            if (a.getTriggerAtMs() <= now) {
                alarms.fireAlarm(a);
            }
        }
        settle();
    }

    public Uri insert(String uri, Object... columnsAndValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof Long || value instanceof Integer) v.put((String) columnsAndValues[i], ((Number) value).longValue());
            else v.put((String) columnsAndValues[i], value == null ? null : value.toString());
        }
        return app.getContentResolver().insert(Uri.parse(uri), v);
    }
}
