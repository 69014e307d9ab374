/*
 * Reacts to a newly installed package when install notifications are enabled. If the package is
 * neither platform-signed nor already stored in the database, it posts a notification and shows a
 * toast reminding the user to whitelist it. The notification's action starts AppService with the
 * package name and label as extras. Tapping the notification body opens MainActivity instead.
 */
package com.dorledor.sideloadremover.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dorledor.sideloadremover.MainActivity;
import com.dorledor.sideloadremover.R;
import com.dorledor.sideloadremover.database.AppDatabase;
import com.dorledor.sideloadremover.model.PrefKeys;
import com.dorledor.sideloadremover.services.AppService;
import com.dorledor.sideloadremover.util.AppManager;
import com.dorledor.sideloadremover.util.SharedPrefs;

public class PackageReceiver extends BroadcastReceiver {

    AppDatabase database;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with any other action fall through and do nothing.
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            if (!SharedPrefs.getBoolean(context,"chk_install_notify")) return;
            database = new AppDatabase(context);
            // The data string has the form package:<name>, so stripping the scheme leaves the bare
            // name; for example, package:com.example.app becomes com.example.app.
            String packageName = intent.getDataString().replace("package:","");
            if (AppManager.isSignedByPlatform(context, packageName))return;
            boolean inDb = database.hasPackage(packageName);

            String appLabel = AppManager.getAppLabel(context,packageName);
            // Packages already recorded in the database get neither a notification nor a toast.
            if (inDb)return;
            showWhiteListNotification(context,packageName,appLabel);
            Toast.makeText(context,"Auto Uninstaller: Do not forget to whitelist " + appLabel, Toast.LENGTH_LONG).show();
        }
    }
    private void showWhiteListNotification(Context context,String packageName,String label){

        Intent whiteListIntent = new Intent(context, AppService.class);
        whiteListIntent.putExtra(PrefKeys.packageNameKey,packageName);
        whiteListIntent.putExtra(PrefKeys.appNameKey,label);
        // The current time cast to int is used as the request code, so each notification gets its
        // own PendingIntent and one install's extras do not overwrite another's.
        PendingIntent piWhiteList = PendingIntent.getService(context, (int) System.currentTimeMillis(),whiteListIntent,0);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.app_icon_blue)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(label)
                .addAction(R.drawable.app_icon_blue, "WhiteList", piWhiteList)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every such notification shares one
        // extra-less PendingIntent to MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // A time-based id keeps each notification separate instead of replacing the previous one.
        int mNotificationId = (int) System.currentTimeMillis();
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId,builder.build());


    }
}
