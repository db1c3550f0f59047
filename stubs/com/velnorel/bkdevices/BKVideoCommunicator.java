// Stand-in for the maker's device SDK (com.velnorel.bkdevices): the BK device's video channel.
package com.velnorel.bkdevices;

import com.velnorel.deviceshub.base.VideoCommunicator;

public class BKVideoCommunicator extends VideoCommunicator {
    /** The device stand-in sends no MAC string, so there is nothing for these switches to do. */
    public void setGetMacStringUtilReceived(boolean getMacString, boolean received) {
    }

    /** When the newest frame began to arrive, in System.currentTimeMillis() time. */
    public long getLastFrameStartRecTime() {
        return frameStartTime;
    }
}
