/*
 * Tests the settings screen reached through the menu switch. Each option's box and its label
 * toggle one SharedPrefs key. The office Wi-Fi field and the time picker store their values. The
 * daily alarm follows the timer option. The first five automatic options stay disabled until
 * FeatureGate is available. A test opens the gate when it needs it, and the method after each test
 * closes it.
 */
package com.dorledor.sideloadremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.refactor.library.SmoothCheckBox;

import com.dorledor.sideloadremover.receivers.WiFiReceiver;
import com.dorledor.sideloadremover.services.AlarmService;
import com.dorledor.sideloadremover.util.AppManager;
import com.dorledor.sideloadremover.util.SharedPrefs;
import com.features.access.FeatureGate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Pairs of box id and label id, in the same order as KEYS, so OPTIONS[i] toggles KEYS[i]. The
     * first five pairs are the options the gate disables.
     */
    private static final int[][] OPTIONS = {
            {R.id.chk_auto_remove, R.id.txt_auto_remove},
            {R.id.chk_office_wifi, R.id.txt_office_wifi},
            {R.id.chk_white_list, R.id.txt_white_list},
            {R.id.chk_auto_backup, R.id.txt_auto_backup},
            {R.id.chk_time, R.id.tv_time},
            {R.id.chk_uninstall_notify, R.id.txt_uninstall_notify},
            {R.id.chk_install_notify, R.id.txt_install_notify}};
    /**
     * The time option's key is "chk_timer" even though its box id is chk_time.
     */
    private static final String[] KEYS = {"chk_auto_remove", "chk_office_wifi", "chk_white_list",
            "chk_auto_backup", "chk_timer", "chk_uninstall_notify", "chk_install_notify"};

    @After
    public void closeGate() {
        FeatureGate.setAvailableForTest(false);
    }

    private static MainActivity openSettings() {
        MainActivity activity = Phone.start().get();
        shadowOf(activity).clickMenuItem(R.id.switch_screen);
        Phone.settle();
        return activity;
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) Phone.context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void eachBoxAndItsLabelToggleOnePreferenceThatComesBack() {
        FeatureGate.setAvailableForTest(true);
        MainActivity activity = openSettings();
        // auto_layout stays hidden until auto remove is on.
        View autoLayout = activity.findViewById(R.id.auto_layout);
        assertFalse(autoLayout.isShown());
        for (int i = 0; i < OPTIONS.length; i++) {
            SmoothCheckBox box = activity.findViewById(OPTIONS[i][0]);
            box.performClick();
            assertTrue(KEYS[i], box.isChecked() && SharedPrefs.getBoolean(activity, KEYS[i]));
            // The label flips the same box and key back off.
            activity.findViewById(OPTIONS[i][1]).performClick();
            assertFalse(KEYS[i], box.isChecked() || SharedPrefs.getBoolean(activity, KEYS[i]));
            activity.findViewById(OPTIONS[i][1]).performClick();
            assertTrue(KEYS[i], box.isChecked() && SharedPrefs.getBoolean(activity, KEYS[i]));
        }
        // Auto remove was switched on in the loop, which shows auto_layout.
        assertTrue(autoLayout.isShown());

        // A new activity reads the saved preferences, so every box comes back checked.
        MainActivity again = openSettings();
        for (int[] option : OPTIONS) {
            assertTrue(((SmoothCheckBox) again.findViewById(option[0])).isChecked());
        }
        // Unchecking auto remove through its label hides auto_layout again.
        again.findViewById(R.id.txt_auto_remove).performClick();
        assertFalse(again.findViewById(R.id.auto_layout).isShown());
    }

    @Test
    public void officeWifiTakesTheConnectedSsidAndStoresEdits() {
        FeatureGate.setAvailableForTest(true);
        // Connects before the screen opens, so the field can take the current SSID.
        Phone.connectTo("Office");
        MainActivity activity = openSettings();
        EditText wifi = activity.findViewById(R.id.edt_wifi);

        // Turning the option on copies the connected SSID, without quotes, into the field and into
        // "WiFi".
        activity.findViewById(R.id.txt_office_wifi).performClick();
        assertEquals("Office", wifi.getText().toString());
        assertEquals("Office", SharedPrefs.getString(activity, "WiFi"));
        wifi.setText("Office 5G");
        // Edits are saved as the text changes.
        assertEquals("Office 5G", SharedPrefs.getString(activity, "WiFi"));
    }

    @Test
    public void timeStartsAt22AndThePickedTimeIsStoredAndScheduled() {
        MainActivity activity = openSettings();
        TextView time = activity.findViewById(R.id.txt_time);
        // Opening the screen stores 22:00 as the default time.
        assertEquals("22:00", SharedPrefs.getString(activity, "Time"));
        // With the timer on, each picked time also schedules the alarm.
        SharedPrefs.putBoolean(activity, "chk_timer", true);

        for (String picked : new String[]{"07:05", "21:30"}) {
            time.performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // "07:05" becomes hour 7 and minute 5; that pick also checks the zero padding of the
            // label.
            picker.updateTime(Integer.parseInt(picked.substring(0, 2)), Integer.parseInt(picked.substring(3)));
            picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertEquals(picked, time.getText().toString());
        }
        assertEquals("21:30", SharedPrefs.getString(activity, "Time"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().get(0).triggerAtTime);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        // The alarm fires at the last picked time, 21:30.
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    @Test
    public void theAutomaticOptionsStayDisabledUntilTheFeatureIsAvailable() {
        MainActivity activity = openSettings();
        // The first five OPTIONS are the gated automatic options.
        for (int i = 0; i < 5; i++) {
            assertFalse(activity.findViewById(OPTIONS[i][0]).isEnabled());
        }
        // The install notice is not gated.
        assertTrue(activity.findViewById(R.id.chk_install_notify).isEnabled());

        FeatureGate.setAvailableForTest(true);
        // The gate is read when the screen is built, so only a new activity sees the change.
        activity = openSettings();
        for (int i = 0; i < 5; i++) {
            assertTrue(activity.findViewById(OPTIONS[i][0]).isEnabled());
        }
    }

    @Test
    public void dailyAlarmStartsTheRemovalAndFollowsTheTimer() {
        Context context = Phone.context();
        // 00:00 has almost always passed today, so the next alarm falls on the following day.
        SharedPrefs.putString(context, "Time", "00:00");
        AppManager.scheduleAlarm(context);
        // With the timer off, nothing is scheduled.
        assertTrue(alarms().isEmpty());

        SharedPrefs.putBoolean(context, "chk_timer", true);
        AppManager.scheduleAlarm(context);
        // Scheduling twice replaces the earlier alarm, leaving one.
        AppManager.scheduleAlarm(context);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(1, alarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // It repeats every 24 hours.
        assertEquals(24 * 60 * 60 * 1000L, alarm.interval);
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("00:00 has passed, so the alarm is tomorrow", wait > 0 && wait <= alarm.interval);
        // The alarm's PendingIntent starts AlarmService.
        assertEquals(AlarmService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        FeatureGate.setAvailableForTest(true);
        MainActivity activity = openSettings();
        // tv_time is the timer option's label; since the timer was on, the click turns it off and
        // cancels the alarm.
        activity.findViewById(R.id.tv_time).performClick();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void bootSchedulesTheAlarmOnlyWithAutoRemoveAndTimerOn() {
        Context context = Phone.context();
        SharedPrefs.putString(context, "Time", "00:00");
        SharedPrefs.putBoolean(context, "chk_timer", true);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // WiFiReceiver also handles boot; with auto remove off, it schedules nothing.
        new WiFiReceiver().onReceive(context, boot);
        assertTrue(alarms().isEmpty());

        SharedPrefs.putBoolean(context, "chk_auto_remove", true);
        new WiFiReceiver().onReceive(context, boot);
        // With both auto remove and the timer on, boot schedules exactly one alarm.
        assertEquals(1, alarms().size());
    }
}
