// Stand-in for the maker's device SDK (com.velnorel.deviceshub): opens a device by the scheme of
// its URL.
package com.velnorel.deviceshub;

import com.velnorel.bkdevices.BKDevices;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.fhdevices.FHDevices;
import com.velnorel.xr872devices.XR872Devices;

public class DevicesHub {
    /** "bk://…", "xr872://…" or "fh://…", parameters after the scheme; null for another scheme. */
    public static Devices open(String url) {
        if (url.startsWith("bk://")) {
            return new BKDevices(url);
        } else if (url.startsWith("xr872://")) {
            return new XR872Devices(url);
        } else if (url.startsWith("fh://")) {
            return new FHDevices(url);
        }
        return null;
    }
}
