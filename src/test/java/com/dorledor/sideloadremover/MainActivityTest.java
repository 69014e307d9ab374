/*
 * Covers MainActivity's two start paths, the menu switch between its screens, and the rate prompt.
 * Root is granted unless a test sets the system property "rootshell.su" to "false"; the method
 * after each test clears it again.
 */
package com.dorledor.sideloadremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hotchemi.android.rate.AppRate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void restoreRoot() {
        // Clears the property, so later tests in the same JVM get root again.
        System.clearProperty("rootshell.su");
    }

    @Test
    public void withRootListsAppsAndSwitchesToSettingsAndBack() throws Exception {
        Phone.install("com.example.chat", "Chat");
        MainActivity activity = Phone.start().get();
        ListView list = activity.findViewById(R.id.lv_apps);
        assertEquals(Arrays.asList("Chat [ ]", "Sideload Remover [ ]"), Phone.labels(Phone.rows(activity)));
        // Kept to show that switching back does not rebuild the list.
        ListAdapter adapter = list.getAdapter();

        shadowOf(activity).clickMenuItem(R.id.switch_screen);
        Phone.settle();
        // The views of a hidden fragment report that they are not shown.
        assertFalse(list.isShown());
        assertTrue(activity.findViewById(R.id.chk_auto_remove).isShown());

        shadowOf(activity).clickMenuItem(R.id.switch_screen);
        Phone.settle();
        assertTrue(list.isShown());
        assertFalse(activity.findViewById(R.id.chk_auto_remove).isShown());
        // The same adapter instance proves that hiding kept the list fragment's state.
        assertSame(adapter, list.getAdapter());
    }

    @Test
    public void withoutRootShowsTheNoRootScreen() {
        // With su refused, getShell throws and onCreate takes the no-root branch.
        System.setProperty("rootshell.su", "false");
        MainActivity activity = Phone.start().get();
        // Neither the list fragment nor its view was added.
        assertNull(activity.findViewById(R.id.lv_apps));
        ViewGroup container = activity.findViewById(R.id.container);
        // The no-root screen's view is the container's only child.
        assertTrue(((TextView) container.getChildAt(0)).getText().toString().contains("rooted phone"));
    }

    @Test
    public void showsTheRatePromptOnTheSecondLaunch() {
        // AppRate keeps a static singleton across tests; clearing it resets the launch count that
        // this test depends on.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        System.setProperty("rootshell.su", "false");
        Phone.start();
        // The first launch shows no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A second activity in the same test counts as the second launch.
        Phone.start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
    }
}
