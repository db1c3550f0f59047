// Stand-in for the maker's device SDK (com.velnorel.fhdevices): the FH device, opened for "fh://".
package com.velnorel.fhdevices;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.VideoCommunicator;

public class FHDevices extends Devices {
    public FHDevices(String url) {
        super(url, new VideoCommunicator());
    }

    public String getDevicesIP() {
        return System.getProperty("endoscope.device.host", "127.0.0.1");
    }
}
