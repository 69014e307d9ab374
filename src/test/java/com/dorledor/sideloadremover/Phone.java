/*
 * Sets up the Robolectric phone for the tests. install registers a package with a launcher
 * activity and writes a small APK file holding the package name under the directory named by
 * PM_DATA, which is where installed() looks afterwards. All AsyncTask work is routed to one paused
 * executor, so nothing in the background runs until start or settle drains it together with the
 * main looper. rows, labels and saved turn the shown list and the stored list into "Label [x]"
 * strings that tests can compare.
 */
package com.dorledor.sideloadremover;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.dorledor.sideloadremover.database.AppDatabase;
import com.dorledor.sideloadremover.model.AppInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Robolectric phone that the tests and the start example run on: sideloaded apps with their
 * APKs where the pm script finds them, and the app list's background loads.
 */
public class Phone {

    /**
     * Shared by every test; AsyncTasks wait here until runAll.
     */
    static final PausedExecutorService tasks = new PausedExecutorService();

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a launchable app, with its APK under $PM_DATA. */
    static void install(String packageName, String label, int flags) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // A flags value of 0 makes the app non-system, which is what the two-argument overload
        // passes.
        info.applicationInfo.flags = flags;
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        pm.installPackage(info);
        // A ".Main" activity with a MAIN/LAUNCHER filter makes the package count as launchable.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        File apk = new File(System.getenv("PM_DATA"), packageName + "/base.apk");
        apk.getParentFile().mkdirs();
        // The file holds only the package name, which RemovalTest reads back from the backup copy.
        Files.write(apk.toPath(), packageName.getBytes());
    }

    static void install(String packageName, String label) throws Exception {
        install(packageName, label, 0);
    }

    /** Connects the phone to the given Wi-Fi network, as the platform reports it: in quotes. */
    static void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static boolean installed(String packageName) {
        // Checks the package's directory, not the package manager, so it reflects what removal did
        // to the files.
        return new File(System.getenv("PM_DATA"), packageName).exists();
    }

    /** Starts the app as the launcher does and lets the list load. */
    static ActivityController<MainActivity> start() {
        // Must come before setup, so that the list's first load also lands in tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // setup runs create, start, resume and visible, so onResume has already called the update
        // listener.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the queued background loads and what they post back. */
    static void settle() {
        // Idles the main looper, then runs the queued tasks. It repeats while any task ran,
        // because results posted back may queue further work.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    static List<AppInfo> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.lv_apps);
        List<AppInfo> rows = new ArrayList<>();
        // Reads through the adapter, so rows that are off screen are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((AppInfo) list.getAdapter().getItem(i));
        }
        return rows;
    }

    static List<String> labels(List<AppInfo> apps) {
        List<String> labels = new ArrayList<>();
        for (AppInfo app : apps) {
            // getWhiteListed may be null; Boolean.TRUE.equals counts that as unchecked.
            labels.add(app.getLabel() + (Boolean.TRUE.equals(app.getWhiteListed()) ? " [x]" : " [ ]"));
        }
        return labels;
    }

    /** The saved list, as label and flag. */
    static List<String> saved() {
        // A new AppDatabase each call reads what has been persisted, not what is on screen.
        return labels(new AppDatabase(context()).getAllApps());
    }
}
