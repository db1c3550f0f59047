// Stand-in for the maker's device SDK (com.velnorel.deviceshub): a device with its video, command
// (CMD) and RxTx channels.
package com.velnorel.deviceshub.base;

public abstract class Devices {
    private final VideoCommunicator videoCommunicator;
    private final CMDCommunicator cmdCommunicator = new CMDCommunicator();
    private final RxTxCommunicator rxTxCommunicator = new RxTxCommunicator();

    protected Devices(String url, VideoCommunicator videoCommunicator) {
        this.videoCommunicator = videoCommunicator;
        updateParams(url);
    }

    public VideoCommunicator getVideoCommunicator() {
        return videoCommunicator;
    }

    public CMDCommunicator getCMDCommunicator() {
        return cmdCommunicator;
    }

    public RxTxCommunicator getRxTxCommunicator() {
        return rxTxCommunicator;
    }

    /** Reads the parameters after the scheme, e.g. "bk://sendvideoheartbeat=true". */
    public void updateParams(String url) {
        videoCommunicator.sendHeartBeat = url.contains("sendvideoheartbeat=true");
    }

    public void close() {
        videoCommunicator.disconnect();
        cmdCommunicator.disconnect();
        rxTxCommunicator.disconnect();
    }

    /** The connections are all a device holds, so releasing it closes them. */
    public void release() {
        close();
    }
}
