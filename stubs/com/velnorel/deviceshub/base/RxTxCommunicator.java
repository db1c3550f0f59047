// Stand-in for the maker's device SDK (com.velnorel.deviceshub): the RxTx channel, raw data both ways
// in DATA packets, with a heartbeat each second until stopSendHeartBeatPackage().
package com.velnorel.deviceshub.base;

public class RxTxCommunicator extends Communicator {
    public interface OnReceiveCallback {
        void onReceive(byte[] buffer);
    }

    private volatile OnReceiveCallback onReceiveCallback;
    private volatile boolean sendHeartBeat = true;

    RxTxCommunicator() {
        super("endoscope.device.rxtxPort", 40012);
    }

    public void setOnReceiveCallback(OnReceiveCallback onReceiveCallback) {
        this.onReceiveCallback = onReceiveCallback;
    }

    /** Dropped when not connected. */
    public void send(byte[] data) {
        write(DATA, data);
    }

    public void stopSendHeartBeatPackage() {
        sendHeartBeat = false;
    }

    @Override
    boolean tick() {
        if (sendHeartBeat) {
            heartBeat();
        }
        return true;
    }

    @Override
    void onPacket(int type, byte[] payload) {
        OnReceiveCallback callback = onReceiveCallback;
        if (type == DATA && callback != null) {
            callback.onReceive(payload);
        }
    }
}
