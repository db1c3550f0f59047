// Stand-in for the maker's device SDK (com.velnorel.xr872devices): the XR872 device, opened for
// "xr872://".
package com.velnorel.xr872devices;

import com.velnorel.deviceshub.base.Devices;

public class XR872Devices extends Devices {
    public XR872Devices(String url) {
        super(url, new XR872VideoCommunicator());
    }
}
