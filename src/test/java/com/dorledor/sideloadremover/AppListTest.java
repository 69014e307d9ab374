/*
 * Robolectric tests of the app list. They cover which installed apps appear and in what order,
 * their icons and whitelist flags, how taps and menu items change the flags, and that every change
 * reaches AppDatabase. Each test sets up packages through Phone and starts MainActivity with
 * Phone.start, which also runs the background loads. The shown rows and the saved rows are
 * compared as "Label [x]" / "Label [ ]" strings built by Phone.labels.
 */
package com.dorledor.sideloadremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import cn.refactor.library.SmoothCheckBox;

import com.dorledor.sideloadremover.database.AppDatabase;
import com.dorledor.sideloadremover.model.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Test
    public void listsLaunchableSideloadedAppsByLabelWithIconsAndSavedFlags() throws Exception {
        Phone.install("com.example.zeta", "Zeta");
        Phone.install("com.example.alpha", "Alpha");
        // FLAG_SYSTEM keeps this app out of the list.
        Phone.install("com.vendor.camera", "Camera", ApplicationInfo.FLAG_SYSTEM);
        // Installed without a launcher activity, so the list skips it.
        shadowOf(Phone.context().getPackageManager()).installPackage(packageWithoutLauncher("com.example.sync"));
        // Zeta is saved as checked before the first scan, so the scan must carry that flag over to
        // the fresh row.
        new AppDatabase(Phone.context()).insertApp("Zeta", "com.example.zeta", 1);

        MainActivity activity = Phone.start().get();

        // Rows are sorted by label. The app under test is installed on the Robolectric phone as
        // well, so it shows as "Sideload Remover".
        List<String> expected = Arrays.asList("Alpha [ ]", "Sideload Remover [ ]", "Zeta [x]");
        assertEquals(expected, Phone.labels(Phone.rows(activity)));
        // The scan writes its result back, so the saved rows match the screen.
        assertEquals(expected, Phone.saved());
        ListView list = activity.findViewById(R.id.lv_apps);
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.iv_appicon)).getDrawable());
        assertTrue(((SmoothCheckBox) list.getChildAt(2).findViewById(R.id.chk_appname)).isChecked());
        // Icons are stored along with the rows, so every saved app reads back with one.
        for (AppInfo saved : new AppDatabase(Phone.context()).getAllApps()) {
            assertNotNull(saved.getIcon());
        }
    }

    @Test
    public void tappingTheBoxOrTheRowWhitelistsTheAppAndTheFlagStays() throws Exception {
        Phone.install("com.example.alpha", "Alpha");
        ActivityController<MainActivity> controller = Phone.start();
        ListView list = controller.get().findViewById(R.id.lv_apps);
        SmoothCheckBox box = list.getChildAt(0).findViewById(R.id.chk_appname);

        // A box click flips the flag and saves it at once, without waiting for settle.
        box.performClick();
        assertTrue(box.isChecked());
        assertEquals("Alpha [x]", Phone.saved().get(0));
        // Tapping the row toggles the same box, here from checked back to unchecked.
        list.getChildAt(0).findViewById(R.id.layout_app).performClick();
        assertFalse(box.isChecked());
        assertEquals("Alpha [ ]", Phone.saved().get(0));
        // A third tap leaves Alpha checked for the reload and the rescan below.
        list.getChildAt(0).findViewById(R.id.layout_app).performClick();

        // Back from another app: read from the database.
        controller.pause().resume();
        Phone.settle();
        assertEquals("Alpha [x]", Phone.labels(Phone.rows(controller.get())).get(0));
        // A rescan keeps it.
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        Phone.settle();
        assertEquals("Alpha [x]", Phone.labels(Phone.rows(controller.get())).get(0));
        // The rescan also leaves the saved flag set.
        assertEquals("Alpha [x]", Phone.saved().get(0));
    }

    @Test
    public void menuRefreshesSelectsAllClearsAndShowsAbout() throws Exception {
        Phone.install("com.example.alpha", "Alpha");
        MainActivity activity = Phone.start().get();
        ((ListView) activity.findViewById(R.id.lv_apps)).getChildAt(0).performClick();
        Phone.install("com.example.beta", "Beta");

        // Queues a rescan that will find Beta; it only runs inside settle.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.selectAll); // still loading: left alone
        Phone.settle();
        // Beta comes in unchecked and Alpha keeps its flag.
        assertEquals(Arrays.asList("Alpha [x]", "Beta [ ]", "Sideload Remover [ ]"), Phone.labels(Phone.rows(activity)));

        // Select all updates the rows and the database at once.
        shadowOf(activity).clickMenuItem(R.id.selectAll);
        List<String> all = Arrays.asList("Alpha [x]", "Beta [x]", "Sideload Remover [x]");
        assertEquals(all, Phone.labels(Phone.rows(activity)));
        assertEquals(all, Phone.saved());
        // Lets the list redraw so that the box view of the second row shows the new flag.
        Phone.settle();
        assertTrue(((SmoothCheckBox) ((ListView) activity.findViewById(R.id.lv_apps)).getChildAt(1)
                .findViewById(R.id.chk_appname)).isChecked());

        shadowOf(activity).clickMenuItem(R.id.clear_selection);
        List<String> none = Arrays.asList("Alpha [ ]", "Beta [ ]", "Sideload Remover [ ]");
        assertEquals(none, Phone.labels(Phone.rows(activity)));
        assertEquals(none, Phone.saved());

        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The About dialog's message carries the version.
        assertTrue(shadowOf(about).getMessage().toString().contains("Version: 1.0"));
        // The OK button closes the dialog once the main looper has run.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertFalse(about.isShowing());
    }

    @Test
    public void flagsFollowTheLabelWhenTheSavedPackageDiffers() throws Exception {
        // A saved row from an earlier build of the app, under another package name.
        new AppDatabase(Phone.context()).insertApp("Alpha", "com.example.alpha.old", 1);
        Phone.install("com.example.alpha", "Alpha");
        MainActivity activity = Phone.start().get();
        // Flags are matched by label, so the checked row saved under the other package name still
        // marks the new Alpha.
        assertEquals("Alpha [x]", Phone.labels(Phone.rows(activity)).get(0));
    }

    @Test
    public void databaseKeepsFlagsIconsAndRowsWithoutIcon() {
        AppDatabase database = new AppDatabase(Phone.context());
        // Inserted with only a label, package and flag, so Chat has no icon.
        database.insertApp("Chat", "com.example.chat", 1);
        AppInfo maps = new AppInfo();
        maps.setLabel("Maps");
        maps.setPackageName("com.example.maps");
        // A 4 by 3 bitmap; its width is checked after reading back.
        maps.setIcon(new BitmapDrawable(Phone.context().getResources(), Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        List<AppInfo> apps = database.getAllApps();
        apps.add(maps);

        // Writes the whole list (Chat from the database plus the new Maps) and reports success.
        assertTrue(database.saveApps(apps));
        List<AppInfo> read = database.getAllApps();
        // Maps never had its flag set, so it reads back unchecked.
        assertEquals(Arrays.asList("Chat [x]", "Maps [ ]"), Phone.labels(read));
        // Chat comes back with a null icon, not a placeholder.
        assertNull(read.get(0).getIcon());
        // A width of 4 shows the bitmap was stored and decoded at its own size.
        assertEquals(4, read.get(1).getIcon().getIntrinsicWidth());
        // Only Maps is unchecked.
        assertEquals(1, database.getUncheckedApps().size());
        // Spaces around the package name do not stop the lookup from matching.
        assertTrue(database.hasPackage(" com.example.maps "));
    }

    /**
     * Builds a package directly, so it gets neither the launcher filter nor the APK file that
     * Phone.install adds.
     */
    private static android.content.pm.PackageInfo packageWithoutLauncher(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }
}
