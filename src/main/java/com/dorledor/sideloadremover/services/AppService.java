/*
 * Reads the package name and label from the starting intent and marks that app as checked in
 * AppDatabase. It updates the existing rows if the package is already known and inserts a new one
 * otherwise, then stops itself.
 */
package com.dorledor.sideloadremover.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorledor.sideloadremover.database.AppDatabase;
import com.dorledor.sideloadremover.model.PrefKeys;

/**
 * Started by the "WhiteList" action of the new install notification: records the app as
 * whitelisted, so that auto removal spares it, then stops itself.
 */
public class AppService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppDatabase appDatabase = new AppDatabase(this);
        String packageName = intent.getStringExtra(PrefKeys.packageNameKey);
        String label = intent.getStringExtra(PrefKeys.appNameKey);
        // Flags are matched by label, so a recorded package gets the flag on its label's rows.
        if (appDatabase.hasPackage(packageName)) {
            appDatabase.updateChecked(label, 1);
        } else {
            appDatabase.insertApp(label, packageName, 1);
        }
        // Stopping with this start id leaves the service running if a later start has been queued
        // meanwhile.
        stopSelf(startId);
        // After being killed, the service is not restarted, so onStartCommand never sees a null
        // intent from a restart.
        return START_NOT_STICKY;
    }
}
