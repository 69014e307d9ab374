/*
 * Static helpers that remove user-installed apps on a rooted device, plus scheduling and small
 * dialogs. Most file and package work runs as root shell commands queued on the shared rootShell
 * field, which each such method reassigns from RootTools before adding its command. backupApk
 * drives the main path: it asks pm for the APK path, and that command's output callback copies the
 * APK into the Auto Uninstaller folder on external storage, renames it and then uninstalls the
 * package. scheduleAlarm and cancelAlarm build matching PendingIntents for AlarmService, and
 * SharedPrefs supplies the flags and stored time they read.
 */
package com.dorledor.sideloadremover.util;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.widget.TimePicker;

import com.dorledor.sideloadremover.callbacks.ResultCallback;
import com.dorledor.sideloadremover.model.AppInfo;
import com.dorledor.sideloadremover.model.PrefKeys;
import com.dorledor.sideloadremover.services.AlarmService;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class AppManager {

    /**
     * Shared by all the root command methods; each one replaces it with RootTools.getShell(true)
     * before queuing its command.
     */
    private static Shell rootShell;
    private static AppInfo placeholderApp = new AppInfo();
    private static List<AppInfo> appList = new ArrayList<>();

    /**
     * Opens a 24-hour time picker preset to the current time and passes the choice to the callback
     * as zero-padded "HH:mm". For example, 7 h 5 min gives "07:05" and 14 h 30 min gives "14:30".
     */
    public static void showTimePicker(Context context, final ResultCallback callback) {
        Calendar now = Calendar.getInstance();

        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                String hourStr = String.valueOf(selectedHour);
                String minuteStr = String.valueOf(selectedMinute);

                // Values below 10 get a leading zero so both fields are always two digits.
                if (selectedHour < 10)
                    hourStr = "0" + selectedHour;
                if (selectedMinute < 10)
                    minuteStr = "0" + selectedMinute;

                if (selectedHour < 10 && selectedMinute < 10) {
                    hourStr = "0" + selectedHour;
                    minuteStr = "0" + selectedMinute;
                }

                callback.onResult(hourStr + ":" + minuteStr);
            }
        }, hour, minute, true);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    /**
     * Treats an app as system if it is a preinstalled system app or an update to one, testing both
     * flag bits in one mask.
     */
    public static boolean isSystemApp(PackageInfo pInfo) {
        return ((pInfo.applicationInfo.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
    }

    /**
     * Reports whether the package's first signing certificate equals that of the "android"
     * framework package. An unknown package name, or one without signatures, yields false.
     */
    public static boolean isSignedByPlatform(Context context, String pack) {
        boolean match = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(pack, PackageManager.GET_SIGNATURES);
            PackageInfo platform = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            if (packageInfo != null && packageInfo.signatures != null) {
                match = platform.signatures[0].equals(packageInfo.signatures[0]);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return match;
    }

    /**
     * Starts a su process, writes "pm uninstall <package>" to its input and then blocks until the
     * process ends. Any exception, including root being refused, is caught here, so the caller
     * gets no result either way.
     */
    public static void uninstallWithSu(Context context, String pack) {
        try {
            Process su = Runtime.getRuntime().exec("su");
            String command = "pm uninstall " + pack;
            DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());
            outputStream.writeBytes(command + "\n");
            DataInputStream dataInputStream = new DataInputStream(su.getInputStream());
            // The exit line makes the root shell end after the uninstall, which lets waitFor
            // return.
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            outputStream.close();
            su.waitFor();
        } catch (Exception e) {
        }
    }

    /**
     * Queues "pm uninstall" for the trimmed package name on the root shell and returns without
     * waiting for it to run. Root, timeout and shell errors are only logged.
     */
    public static void uninstallPackage(String pack) {
        try {
            rootShell = RootTools.getShell(true);
            Command command = new Command(0, new String[]{"pm uninstall " + pack.trim()}) {
                @Override
                public void commandOutput(int id, String line) {
                    super.commandOutput(id, line);
                }
            };
            rootShell.add(command);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (RootDeniedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.d("###", e.getMessage());
        }
    }

    /**
     * Creates a folder as root. The replace puts the space in "Auto Uninstaller" inside quotes, so
     * the shell reads the path as one argument instead of splitting it at the space.
     */
    public static void makeDir(String folder) {
        try {
            rootShell = RootTools.getShell(true);

            Command command = new Command(0, new String[]{"mkdir "
                    + folder.replace("Auto Uninstaller", "Auto' 'Uninstaller")}) {
                @Override
                public void commandOutput(int id, String line) {
                    super.commandOutput(id, line);
                }
            };
            rootShell.add(command);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (RootDeniedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.d("###", e.getMessage());
        }
    }

    /**
     * Acts on the autoRemove and autoBackup preferences. With both set, it deletes any earlier
     * backup and queues the copy, rename and uninstall chain. With only autoRemove set, it
     * uninstalls through su without a backup. With autoRemove unset, it does nothing beyond making
     * sure the backup folder exists.
     */
    public static void backupApk(final Context context, final String packageName) {
        try {
            rootShell = RootTools.getShell(true);
            boolean isCreated = true;
            final File destination = new File(Environment.getExternalStorageDirectory() + "/Auto Uninstaller");
            // The folder is made both through the root shell and through File.mkdir, so either
            // route can create it.
            if (!destination.exists()) {
                makeDir(destination.getPath());
                isCreated = destination.mkdir();
            }

            // Copies the installed APK to the backup folder, renames it and then uninstalls the package
            Command command = new Command(0, new String[]{"pm path " + packageName}) {
                @Override
                public void commandOutput(int id, String line) {
                    // Strips the "package:" prefix that pm path puts before an APK path, leaving a
                    // plain file path to copy. This callback runs once for each output line.
                    String apkPath = line.replace("package:", "").trim();
                    RootTools.copyFile(apkPath, destination.getPath().replace("Auto Uninstaller", "Auto' 'Uninstaller"), false, false);
                    AppManager.renameBackupApk(packageName);
                    AppManager.uninstallPackage(packageName);
                    super.commandOutput(id, line);
                }
            };

            if (SharedPrefs.getBoolean(context, PrefKeys.autoRemove) && SharedPrefs.getBoolean(context, PrefKeys.autoBackup)) {
                // Any earlier backup of this package is removed before the new chain is queued.
                deleteBackupApk(packageName);
                rootShell.add(command);
            } else if (SharedPrefs.getBoolean(context, PrefKeys.autoRemove)) {
                uninstallWithSu(context, packageName);
            }

        } catch (IOException e) {
            Log.e("###", e.getMessage());
            e.printStackTrace();
        } catch (TimeoutException e) {
            Log.e("###", e.getMessage());
            e.printStackTrace();
        } catch (RootDeniedException e) {
            Log.e("###", e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.d("###", e.getMessage());
        }
    }

    /**
     * Moves the file named base.apk in the backup folder to <packageName>.apk, so backups of
     * different packages end up under different names instead of sharing one.
     */
    public static void renameBackupApk(final String packageName) {
        try {
            File fileToRename = new File(Environment.getExternalStorageDirectory() +
                    "/Auto Uninstaller/");
            rootShell = RootTools.getShell(true);
            Command command = new Command(0, new String[]{"mv "
                    + fileToRename.getPath().replace("Auto Uninstaller", "Auto' 'Uninstaller")
                    + "/base.apk " + fileToRename.getPath()
                    .replace("Auto Uninstaller", "Auto' 'Uninstaller")
                    + "/" + packageName + ".apk"}) {
                @Override
                public void commandOutput(int id, String line) {
                    Log.d("###SU", "mv: " + line.toString());
                    super.commandOutput(id, line);
                }
            };
            rootShell.add(command);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (RootDeniedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.d("###", e.getMessage());
        }
    }

    /**
     * Builds the PendingIntent the same way scheduleAlarm does, with the same service, fromAlarm
     * extra and request code 230, so AlarmManager matches it and removes the alarm set there.
     */
    public static void cancelAlarm(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent actionIntent = new Intent(context, AlarmService.class);
        actionIntent.putExtra(PrefKeys.fromAlarm, true);
        final PendingIntent servicePendingIntent = PendingIntent.getService(context, 230,
                actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(servicePendingIntent);
    }

    /**
     * Does nothing unless the chk_timer preference is set. SharedPrefs.getString returns "" for a
     * missing time, so an unset time gets past the null check and is stopped by the empty-hour
     * check instead.
     */
    public static void scheduleAlarm(Context context) {
        if (SharedPrefs.getBoolean(context, "chk_timer")) {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent actionIntent = new Intent(context, AlarmService.class);
            actionIntent.putExtra(PrefKeys.fromAlarm, true);
            final PendingIntent servicePendingIntent = PendingIntent.getService(context, 230,
                    actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            String timeToFire = SharedPrefs.getString(context, PrefKeys.time);
            if (timeToFire != null) {
                // Expects "HH:mm", the format showTimePicker produces. For example, "07:30" splits
                // into "07" and "30", which parse to hour 7 and minute 30.
                String hm[] = timeToFire.split(":");
                if (!hm[0].equalsIgnoreCase("")) {
                    // The alarm falls today at the stored hour and minute, or tomorrow when that
                    // time has passed. Seconds and milliseconds keep the current value, because
                    // only the hour and minute are overwritten.
                    Date alarmTime = new Date();
                    alarmTime.setHours(Integer.parseInt(hm[0]));
                    alarmTime.setMinutes(Integer.parseInt(hm[1]));
                    if (alarmTime.before(new Date())) alarmTime.setDate(alarmTime.getDate() + 1);
                    // Cancelling first leaves a single repeating alarm, one day apart.
                    alarmManager.cancel(servicePendingIntent);
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTime(),
                            AlarmManager.INTERVAL_DAY, servicePendingIntent);
                    Log.d("###", "ALarm set for: " + timeToFire);
                }
            }
        }
    }

    /**
     * Registers the app with AppRate using these conditions: no install-day wait, at least two
     * launches and a reminder interval of one. It then shows the rating dialog only if they are
     * met; button clicks are only logged.
     */
    public static void showRateDialog(Activity activity) {
        AppRate.with(activity).setInstallDays(0).setLaunchTimes(2).setRemindInterval(1).setShowLaterButton(true)
                .setDebug(false).setOnClickButtonListener(new OnClickButtonListener() {
            @Override
            public void onClickButton(int i) {
                Log.d("###", Integer.toString(i));
            }
        }).monitor();
        AppRate.showRateDialogIfMeetsConditions(activity);
    }

    /**
     * Removes <packageName>.apk from the backup folder as root, but only when that file exists and
     * the folder is a directory. Otherwise no command is queued.
     */
    public static void deleteBackupApk(String packageName) {
        File file = new File(Environment.getExternalStorageDirectory() +
                "/Auto Uninstaller/" + packageName + ".apk");
        if (file.exists()) {
            File f = new File(Environment.getExternalStorageDirectory() +
                    "/Auto Uninstaller/");
            if (f.isDirectory()) {
                try {
                    rootShell = RootTools.getShell(true);
                    Command command = new Command(0, new String[]{"rm "
                            + f.getPath()
                            .replace("Auto Uninstaller", "Auto' 'Uninstaller")
                            + "/" + packageName + ".apk"}) {
                        @Override
                        public void commandOutput(int id, String line) {
                            Log.d("###SU", line);
                            super.commandOutput(id, line);
                        }
                    };
                    rootShell.add(command);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (RootDeniedException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    Log.d("###", e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the app's display label, or "" when the package is not installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        String applabel = "";
        ApplicationInfo ai;
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            applabel = (String) pm.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applabel;
    }
}
