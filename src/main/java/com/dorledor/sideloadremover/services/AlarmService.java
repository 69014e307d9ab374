/*
 * Runs one pass over installed apps and then stops itself. On creation it takes a partial wake
 * lock and lists installed apps that have a launch intent and are not system apps. It copies saved
 * whitelist flags onto them by label and writes the merged list back. When the whitelist and
 * auto-remove settings are both on, it passes each app the database reports as unchecked to
 * AppManager.backupApk, optionally posting a notification for each. A handler stops the service
 * five seconds later, and onDestroy releases the wake lock.
 */
package com.dorledor.sideloadremover.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dorledor.sideloadremover.MainActivity;
import com.dorledor.sideloadremover.R;
import com.dorledor.sideloadremover.database.AppDatabase;
import com.dorledor.sideloadremover.model.AppInfo;
import com.dorledor.sideloadremover.model.PrefKeys;
import com.dorledor.sideloadremover.util.AppManager;
import com.dorledor.sideloadremover.util.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

public class AlarmService extends Service {

    private List<AppInfo> apps;
    private PackageManager packageManager;
    private AppDatabase appDatabase;
    /**
     * The wake lock is held from onCreate until onDestroy so the device stays awake for the whole
     * pass.
     */
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        packageManager = getPackageManager();
        appDatabase = new AppDatabase(this);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WAKELOCK_TAG");
        wakeLock.acquire();
        Log.d("###","Alarm Service Started");

        // The whole pass runs synchronously inside onCreate, so it does not wait for a start
        // command.
        loadApps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wakeLock.release();
        Log.d("###", "Alarm service stopped");
    }

    /**
     * Keeps only packages for which the package manager returns a launch intent; if a lookup
     * throws, it is logged and that app is skipped.
     */
    private List<ApplicationInfo> filterLaunchable(List<ApplicationInfo> list) {
        List<ApplicationInfo> filteredApps = new ArrayList<>();
        for (ApplicationInfo app : list) {
            try {
                if (packageManager.getLaunchIntentForPackage(app.packageName) != null) {

                    filteredApps.add(app);

                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        return filteredApps;
    }


    void loadApps(){
        // The list is rebuilt from scratch each pass, and every entry starts as not whitelisted
        // until restoreWhiteList applies the saved flags.
        apps = new ArrayList<>();

        List<ApplicationInfo> packages = filterLaunchable(packageManager.getInstalledApplications(0));



        for (int i = 0; i < packages.size(); i++) {
            AppInfo info = new AppInfo();


            try {

                if(!AppManager.isSystemApp(packageManager.getPackageInfo(packages.get(i).packageName, PackageManager.GET_META_DATA))) {
                    info.setLabel((String) packageManager.getApplicationLabel(packages.get(i)));
                    info.setIcon(packageManager.getApplicationIcon(packages.get(i)));
                    info.setPackageName(packages.get(i).packageName);
                    info.setWhiteListed(false);
                    apps.add(info);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The saved flags must be merged and written back before processUninstalls reads the
        // unchecked apps from the same database.
        restoreWhiteList();

        processUninstalls();

    }

    /**
     * Every saved row is compared against every scanned app, matching by label rather than package
     * name. Scanned apps that share a label all take the flag of the last matching saved row.
     */
    public void restoreWhiteList(){

        List<AppInfo> savedApps = appDatabase.getAllApps();

        // When the database holds no rows, nothing is written back here.
        if (savedApps != null && savedApps.size() > 0) {
            AppInfo app;

            for (int i = 0; i < savedApps.size(); i++) {
                for(int j = 0;j<apps.size();j++) {

                    app = apps.get(j);

                    if(savedApps.get(i).getWhiteListed() == null){
                        app.setWhiteListed(false);

                        apps.set(j, app);
                    }

                    if (apps.get(j).getLabel().equals(savedApps.get(i).getLabel())) {
                        app.setWhiteListed(savedApps.get(i).getWhiteListed());

                        apps.set(j, app);
                    }

                }
            }


            appDatabase.saveApps(apps);

        }

    }
    private void showUninstallNotification(String label){

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_icon_red)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(label);

        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        int mNotificationId = (int) System.currentTimeMillis();
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId,builder.build());


    }
    void processUninstalls(){

        List<AppInfo> uList = appDatabase.getUncheckedApps();

        if (uList != null) Log.d("###","UList: " + uList.size());

        if(SharedPrefs.getBoolean(this,PrefKeys.whiteList) && SharedPrefs.getBoolean(this, PrefKeys.autoRemove)){
            // The per-app loop runs only when fewer than 10 apps are unchecked. For example, 3
            // unchecked apps are each processed, while 12 are all left untouched.
            if (uList.size() < 10) {
                for (int i = 0; i < uList.size(); i++) {
                    if (SharedPrefs.getBoolean(this,"chk_uninstall_notify"))
                        showUninstallNotification(uList.get(i).getLabel());
                    AppManager.backupApk(this, uList.get(i).getPackageName());
                }
            }
        }else if(SharedPrefs.getBoolean(this,PrefKeys.whiteList) && SharedPrefs.getBoolean(this,PrefKeys.autoRemove)){
            for (int i = 0; i < uList.size(); i++) {
                if (SharedPrefs.getBoolean(this,"chk_uninstall_notify"))
                showUninstallNotification(uList.get(i).getLabel());
                AppManager.backupApk(this,uList.get(i).getPackageName());
                Log.d("###SideLoadRemover",  "App: " + uList.get(i).getPackageName());
            }
        }


        // The stop is posted five seconds later instead of being called at once; stopSelf then
        // leads to onDestroy, which releases the wake lock.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        },5000);
    }

}
