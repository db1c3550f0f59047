/*
 * Checks the phone's Wi-Fi before the app talks to the device. When there is no connection, it
 * shows a dialog whose OK button opens the system Wi-Fi settings, while Cancel only closes it.
 */
package com.velnorel.endoscope;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

public class NetworkUtils {

    /**
     * Without a Wi-Fi connection, asks the user to join the device's Wi-Fi hotspot; OK opens the
     * Wi-Fi settings.
     */
    public static void checkIfNeedShowDialog(final Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing Wi-Fi entry (null) counts as not connected, so the dialog still shows.
        if (wifi != null && wifi.isConnected()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.connect_device_wifi_title)
                .setMessage(R.string.connect_device_wifi_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Started from the activity, which needs no FLAG_ACTIVITY_NEW_TASK as a
                        // non-activity context would.
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }).show();
    }
}
