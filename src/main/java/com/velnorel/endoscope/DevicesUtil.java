/*
 * Keeps one shared device connection, chosen from the phone's Wi-Fi address. When the local IP has
 * changed since the last call, initDevices opens a BK device on the 192.168.18.x subnet or an
 * XR872 device on 192.168.28.x. On any other address, or without Wi-Fi, it closes the connection.
 * The address is remembered in lastIpAddress, so repeat calls on the same network do nothing.
 * Other code gets the device through getCurrentConnectDevices and detects a network change with
 * isDevicesStillConnected.
 */
package com.velnorel.endoscope;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.velnorel.bkdevices.BKDevices;
import com.velnorel.deviceshub.DevicesHub;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.xr872devices.XR872Devices;

import java.util.Objects;

public class DevicesUtil {
    /**
     * Null when no device is open; the previous device is released before it is replaced.
     */
    private static Devices currentConnectDevices;
    private static String lastIpAddress;

    public static void initDevices(Context context){
        Context applicationContext = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifi != null){
            String ipAddress = getLocalIpAddress(applicationContext);
            // An unchanged address means the matching device is already open, or none applies, so
            // nothing is reopened.
            if(TextUtils.equals(ipAddress, lastIpAddress)){
                return;
            }
            if(ipAddress.contains("192.168.18.")){
                if(!(currentConnectDevices instanceof BKDevices)) {
                    if(currentConnectDevices != null){
                        currentConnectDevices.close();
                        currentConnectDevices.release();
                    }
                    currentConnectDevices = DevicesHub.open("bk://sendvideoheartbeat=true");
                }
            }else if(ipAddress.contains("192.168.28.")){
                if(!(currentConnectDevices instanceof XR872Devices)){
                    if(currentConnectDevices != null){
                        currentConnectDevices.close();
                        currentConnectDevices.release();
                    }
                    currentConnectDevices = DevicesHub.open("xr872://");
                }else{
                    // Reached only when the address changed but stayed on the XR872 subnet, so the
                    // open device is reused with refreshed parameters.
                    currentConnectDevices.updateParams("xr872://");
                }
            }else{
                if(currentConnectDevices != null) {
                    currentConnectDevices.close();
                    currentConnectDevices.release();
                    currentConnectDevices = null;
                }
            }
            lastIpAddress = ipAddress;
        }else{
            if(currentConnectDevices != null){
                currentConnectDevices.close();
                currentConnectDevices.release();
                currentConnectDevices = null;
            }
            lastIpAddress = null;
        }
    }

    public static boolean isDevicesStillConnected(Context context) {
        String ipAddress = getLocalIpAddress(context);
        return Objects.equals(lastIpAddress, ipAddress);
    }

    public static Devices getCurrentConnectDevices() {
        return currentConnectDevices;
    }

    public static void releaseDevices(){
        if(currentConnectDevices != null) {
            currentConnectDevices.release();
            // Clearing the address makes the next initDevices call reopen a device even on the
            // same network.
            lastIpAddress = null;
            currentConnectDevices = null;
        }
    }

    /**
     * Returns an empty string if the Wi-Fi lookup throws. That matches neither subnet, so
     * initDevices then closes any open device.
     */
    public static String getLocalIpAddress(Context context){
        try{
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            return int2ip(wifiinfo.getIpAddress());
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * The address arrives with its first octet in the lowest byte, so bytes are printed from low
     * to high: 0x0112A8C0 gives 192.168.18.1.
     */
    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

}
