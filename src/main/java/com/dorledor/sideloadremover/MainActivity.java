/*
 * Hosts the app list and the settings as two fragments in one container, keeping both added and
 * only switching which one is visible. On a fresh start it first asks RootTools for a root shell.
 * If that succeeds, both fragments are added under the tags "apps" and "settings". If it fails,
 * only the no-root screen is added. After recreation the two fragments are looked up by those tags
 * instead of being built again. The options menu swaps them, and onResume calls updateListener
 * each time the activity comes back to the front.
 */
package com.dorledor.sideloadremover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dorledor.sideloadremover.callbacks.UpdateListener;
import com.dorledor.sideloadremover.fragments.AppListFragment;
import com.dorledor.sideloadremover.fragments.NoRootFragment;
import com.dorledor.sideloadremover.fragments.SettingsFragment;
import com.dorledor.sideloadremover.util.AppManager;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Shows the app list and the settings, switching between them from the menu, when a root shell
 * can be had; otherwise the no-root screen.
 */
public class MainActivity extends FragmentActivity {

    // Set by AppListFragment when it attaches.
    public UpdateListener updateListener;
    /**
     * Both fields stay null on the no-root path, and onCreateOptionsMenu relies on that to show no
     * menu.
     */
    private Fragment appListFragment, settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            // The fragment manager has restored the fragments.
            appListFragment = getSupportFragmentManager().findFragmentByTag("apps");
            settingsFragment = getSupportFragmentManager().findFragmentByTag("settings");
        } else {
            try {
                // If no shell can be opened or su is refused, one of the three caught exceptions
                // is thrown. That sends control to the no-root branch, so the two fragments are
                // only built once root is confirmed.
                RootTools.getShell(true);
                appListFragment = new AppListFragment();
                settingsFragment = new SettingsFragment();
                // Settings is added in the same transaction but hidden. The list shows first, and
                // the menu's later hide/show always finds both fragments in place.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, appListFragment, "apps")
                        .add(R.id.container, settingsFragment, "settings")
                        .hide(settingsFragment)
                        .commit();
            } catch (IOException | TimeoutException | RootDeniedException e) {
                // This fragment is added without a tag and the fields stay null, so a restored
                // no-root screen finds no fragments and still shows no menu.
                getSupportFragmentManager().beginTransaction().add(R.id.container, new NoRootFragment()).commit();
            }
        }
        // Runs on every creation, with or without root.
        AppManager.showRateDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list's view exists by now: the first call rescans, later ones read the database.
        if (updateListener != null) updateListener.onUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no menu appears on the no-root screen.
        if (settingsFragment == null) return false;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The title names the screen the item will switch to, not the one now showing.
        menu.findItem(R.id.switch_screen).setTitle(settingsFragment.isHidden() ? "Settings" : "App list");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.switch_screen) return super.onOptionsItemSelected(item);
        // Hiding keeps each screen's state.
        boolean toSettings = settingsFragment.isHidden();
        getSupportFragmentManager().beginTransaction()
                .hide(toSettings ? appListFragment : settingsFragment)
                .show(toSettings ? settingsFragment : appListFragment)
                .commit();
        // Rebuilds the menu, so onCreateOptionsMenu retitles the item for the screen that is now
        // visible.
        invalidateOptionsMenu();
        return true;
    }
}
