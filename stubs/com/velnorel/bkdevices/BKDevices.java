// Stand-in for the maker's device SDK (com.velnorel.bkdevices): the BK device, opened for "bk://".
package com.velnorel.bkdevices;

import com.velnorel.deviceshub.base.Devices;

public class BKDevices extends Devices {
    public BKDevices(String url) {
        super(url, new BKVideoCommunicator());
    }
}
