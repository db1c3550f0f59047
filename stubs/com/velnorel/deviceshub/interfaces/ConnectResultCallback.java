// Stand-in for the maker's device SDK (com.velnorel.deviceshub): the callback a communicator's
// connect() reports to.
package com.velnorel.deviceshub.interfaces;

public interface ConnectResultCallback {
    /** callbackToken is the port of the channel; msg names the address. */
    void onConnectSuccess(int callbackToken, String msg);

    void onConnectFail(int callbackToken, String msg);
}
