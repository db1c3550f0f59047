// Stand-in for the maker's device SDK (com.velnorel.xr872devices): the XR872 device's video channel.
package com.velnorel.xr872devices;

import com.velnorel.deviceshub.base.VideoCommunicator;

public class XR872VideoCommunicator extends VideoCommunicator {
    /** The battery level (0–5) that came with the newest frame. */
    public int getSmartBabyBattery() {
        return battery;
    }
}
