/*
 * Watches network changes and device boot. While auto-remove and office-WiFi mode are both on, a
 * connect stores the current SSID in the LastWiFi preference. A later disconnect from the saved
 * office network then starts AlarmService and clears LastWiFi. After boot, the alarm is
 * rescheduled if auto-remove and the timer option are both set.
 */
package com.dorledor.sideloadremover.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dorledor.sideloadremover.model.PrefKeys;
import com.dorledor.sideloadremover.services.AlarmService;
import com.dorledor.sideloadremover.util.AppManager;
import com.dorledor.sideloadremover.util.SharedPrefs;

public class WiFiReceiver extends BroadcastReceiver {

    private Intent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if(!SharedPrefs.getBoolean(context,PrefKeys.autoRemove) || !SharedPrefs.getBoolean(context,PrefKeys.officeWifi))return;

            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // When the broadcast carries no network-info extra, info is null and neither branch
            // runs.
            if (info != null && info.isConnected()) {
                Log.d("###BR","Connecting2");
                SharedPrefs.putString(context,"LastWiFi",getCurrentSsid(context));

            } else if (info != null && SharedPrefs.getBoolean(context, PrefKeys.autoRemove)){
                // The code proceeds only if the last recorded SSID equals the configured office
                // network and the link is no longer connected or connecting.
                if (!SharedPrefs.getString(context,"LastWiFi").equalsIgnoreCase(SharedPrefs.getString(context,PrefKeys.wifi))
                        || info.isConnectedOrConnecting())return;
                Log.d("###BR","Disconnecting");
                alarmIntent = new Intent(context,AlarmService.class);
                context.startService(alarmIntent);
                // Clearing LastWiFi means a repeated disconnect broadcast for the same drop fails
                // the SSID match and does not start the service twice.
                SharedPrefs.putString(context,"LastWiFi","");
            }
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            if (!SharedPrefs.getBoolean(context,PrefKeys.autoRemove))return;
            if (SharedPrefs.getBoolean(context,PrefKeys.timer)){
                AppManager.scheduleAlarm(context);
            }
        }
    }

    public String getCurrentSsid(Context context) {
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final android.net.wifi.WifiInfo connectionInfo = wm.getConnectionInfo();
        String ssid = connectionInfo.getSSID();
        // getSSID() wraps the name in double quotes when it is valid UTF-8, so they are stripped
        // to compare with the stored setting; for example, "Office" becomes Office.
        return ssid.replaceAll("\"","");
    }
}
