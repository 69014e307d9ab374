/*
 * Tests the automatic removal path. AlarmService backs up and uninstalls the unchecked sideloaded
 * apps. WiFiReceiver starts that service when the phone leaves the office network. PackageReceiver
 * announces new installs with a WhiteList action that AppService handles. Every test starts with
 * Keep and the app itself saved as checked, Drop unchecked, and four removal options on. Results
 * are read from package directories under PM_DATA, the backup folder, the posted notifications and
 * the queue of started services.
 */
package com.dorledor.sideloadremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.dorledor.sideloadremover.database.AppDatabase;
import com.dorledor.sideloadremover.receivers.PackageReceiver;
import com.dorledor.sideloadremover.receivers.WiFiReceiver;
import com.dorledor.sideloadremover.services.AlarmService;
import com.dorledor.sideloadremover.services.AppService;
import com.dorledor.sideloadremover.util.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemovalTest {

    private final Context context = Phone.context();

    @Before
    public void twoSideloadedApps() throws Exception {
        Phone.install("com.example.keep", "Keep");
        Phone.install("com.example.drop", "Drop");
        AppDatabase database = new AppDatabase(context);
        database.insertApp("Keep", "com.example.keep", 1);
        database.insertApp("Drop", "com.example.drop", 0);
        // Saved as checked like Keep, so Drop is the only unchecked row.
        database.insertApp("Sideload Remover", "com.dorledor.sideloadremover", 1);
        // Turns on the whitelist, auto remove, backup and uninstall notice options.
        for (String option : new String[]{"chk_white_list", "chk_auto_remove", "chk_auto_backup", "chk_uninstall_notify"}) {
            SharedPrefs.putBoolean(context, option, true);
        }
    }

    private ServiceController<AlarmService> runRemoval() {
        // Creating the service is enough to run a removal; startCommand is never called here.
        return Robolectric.buildService(AlarmService.class).create();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void removalBacksUpAndUninstallsTheAppsLeftUnchecked() throws Exception {
        AlarmService service = runRemoval().get();

        // Backups go into "Auto Uninstaller" on external storage, named after the package.
        File backup = new File(Environment.getExternalStorageDirectory(), "Auto Uninstaller/com.example.drop.apk");
        // The content is the package name that Phone.install wrote, so the backup is a copy of
        // that APK.
        assertEquals("com.example.drop", new String(Files.readAllBytes(backup.toPath())));
        assertFalse(Phone.installed("com.example.drop"));
        assertTrue(Phone.installed("com.example.keep"));
        assertEquals(1, notifications().size());
        // The single notification names the removed app by its label.
        assertEquals("Drop", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Advances the main looper five seconds; by then the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void removalUsesSuWithoutBackupAndNeedsItsOptions() {
        // With the whitelist option off, Drop stays even though auto remove is on.
        SharedPrefs.putBoolean(context, "chk_white_list", false);
        runRemoval();
        assertTrue(Phone.installed("com.example.drop"));

        SharedPrefs.putBoolean(context, "chk_white_list", true);
        // Backup and notice are off here, yet the uninstall still happens.
        SharedPrefs.putBoolean(context, "chk_auto_backup", false);
        SharedPrefs.putBoolean(context, "chk_uninstall_notify", false);
        runRemoval();
        assertFalse(Phone.installed("com.example.drop"));
        assertTrue(Phone.installed("com.example.keep"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Auto Uninstaller/com.example.drop.apk").exists());
        assertTrue(notifications().isEmpty());
    }

    /**
     * Sets the SSID that WifiManager reports and then delivers the network state broadcast the
     * receiver listens for.
     */
    private void wifi(String ssid, boolean connected) {
        Phone.connectTo(ssid);
        NetworkInfo network = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                1, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        new WiFiReceiver().onReceive(context, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    private Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void leavingTheOfficeWifiStartsTheRemovalOnce() {
        SharedPrefs.putBoolean(context, "chk_office_wifi", true);
        SharedPrefs.putString(context, "WiFi", "Office");

        // Connecting to the saved office network records it as LastWiFi, without the quotes that
        // connectTo adds.
        wifi("Office", true);
        assertEquals("Office", SharedPrefs.getString(context, "LastWiFi"));
        wifi("Office", false);
        // A second disconnect must not start another removal.
        wifi("Office", false);
        assertEquals(AlarmService.class.getName(), nextStartedService().getComponent().getClassName());
        // Exactly one start was queued.
        assertNull(nextStartedService());

        wifi("Home", true);
        // Leaving a network other than the saved one starts nothing.
        wifi("Home", false);
        assertNull(nextStartedService());
        SharedPrefs.putBoolean(context, "chk_office_wifi", false);
        wifi("Office", true);
        // With the office option off, even leaving the office network starts nothing.
        wifi("Office", false);
        assertNull(nextStartedService());
    }

    private void packageAdded(String packageName) {
        // Builds the intent the system sends, with the package in a package: URI.
        new PackageReceiver().onReceive(context, new Intent("android.intent.action.PACKAGE_ADDED",
                Uri.parse("package:" + packageName)));
    }

    @Test
    public void aNewInstallIsAnnouncedAndItsActionWhitelistsIt() throws Exception {
        Phone.install("com.example.game", "Game");
        // With chk_install_notify still off, an install posts nothing.
        packageAdded("com.example.game");
        assertTrue(notifications().isEmpty());

        SharedPrefs.putBoolean(context, "chk_install_notify", true);
        // Drop already has a saved row, so its install posts nothing.
        packageAdded("com.example.drop");
        assertTrue(notifications().isEmpty());
        packageAdded("com.example.game");
        // A toast names the new app as well.
        assertEquals("Auto Uninstaller: Do not forget to whitelist Game", ShadowToast.getTextOfLatestToast());
        Notification.Action action = notifications().get(0).actions[0];
        assertEquals("WhiteList", action.title);

        // The action's PendingIntent holds the intent that starts AppService with the package name
        // and label.
        Intent whitelist = shadowOf(action.actionIntent).getSavedIntent();
        // Start id 1 is the id that the service then passes to stopSelf.
        ServiceController<AppService> appService = Robolectric.buildService(AppService.class, whitelist).create().startCommand(0, 1);
        assertTrue(shadowOf(appService.get()).isStoppedBySelf());
        runRemoval();
        // Game is now whitelisted and survives, while Drop is removed.
        assertTrue(Phone.installed("com.example.game"));
        assertFalse(Phone.installed("com.example.drop"));
    }
}
