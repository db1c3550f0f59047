// Stand-in for the maker's device SDK (com.velnorel.deviceshub): the command (CMD) channel. The app
// sends COMMAND [code]; the device answers ANSWER [code, value], sends its own commands as REMOTE
// [code] and the photo it took as PHOTO [JPEG].
package com.velnorel.deviceshub.base;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CMDCommunicator extends Communicator {
    static final int TAKE_PHOTO = 1, START_RECORD = 2, STOP_RECORD = 3, SDCARD_STATUS = 4, SEND_PHOTO = 5;

    public interface OnExecuteCMDResult {
        /** resultCode is the device's answer (0 done; for the SD card 1 = a card is in), -1 on failure. */
        void onResult(int resultCode, String errorMessage);
    }

    public interface OnRemoteCMDListener {
        void onRemoteTakePhoto();

        void onRemoteStartRecord();

        void onRemoteStopRecord();
    }

    public interface OnReceiveRemotePhotoCallback {
        /** progress 100 when saved to path, 0 when it could not be saved. */
        void onReceive(int progress, boolean isFinish, String path);

        String generatePhotoFileName();
    }

    private static class Waiting {
        final OnExecuteCMDResult result;
        final long deadline;

        Waiting(OnExecuteCMDResult result, long deadline) {
            this.result = result;
            this.deadline = deadline;
        }
    }

    /** The device's last answer to getRemoteSDCardStatus: 1 when a card is in. */
    public volatile int SDCardState;
    private volatile OnRemoteCMDListener onRemoteCMDListener;
    private volatile OnReceiveRemotePhotoCallback receiveRemotePhotoCallback;
    private final Map<Integer, Waiting> waiting = new HashMap<>();

    CMDCommunicator() {
        super("endoscope.device.cmdPort", 40011);
    }

    public void remoteTakePhoto(boolean sync, int timeOutSeconds, OnExecuteCMDResult result) {
        execute(TAKE_PHOTO, sync, timeOutSeconds, result);
    }

    public void remoteStartRecord(boolean sync, int timeOutSeconds, OnExecuteCMDResult result) {
        execute(START_RECORD, sync, timeOutSeconds, result);
    }

    public void remoteStopRecord(boolean sync, int timeOutSeconds, OnExecuteCMDResult result) {
        execute(STOP_RECORD, sync, timeOutSeconds, result);
    }

    /** The answer also goes into SDCardState. */
    public void getRemoteSDCardStatus(boolean sync, int timeOutSeconds, OnExecuteCMDResult result) {
        execute(SDCARD_STATUS, sync, timeOutSeconds, result);
    }

    public void setOnRemoteCMDListener(OnRemoteCMDListener onRemoteCMDListener) {
        this.onRemoteCMDListener = onRemoteCMDListener;
    }

    public void setReceiveRemotePhotoCallback(OnReceiveRemotePhotoCallback receiveRemotePhotoCallback) {
        this.receiveRemotePhotoCallback = receiveRemotePhotoCallback;
    }

    /** Asks the device for its photo; it arrives through the OnReceiveRemotePhotoCallback. */
    public void sendReceiveRemotePhotoCMD() {
        write(COMMAND, new byte[]{SEND_PHOTO});
    }

    /**
     * Sends the command. result gets the device's answer, or -1 when not connected or no answer
     * came within timeOutSeconds; sync waits for that before returning.
     */
    private synchronized void execute(int cmd, boolean sync, int timeOutSeconds, OnExecuteCMDResult result) {
        Waiting w = new Waiting(result, System.currentTimeMillis() + timeOutSeconds * 1000L);
        waiting.put(cmd, w);
        if (!write(COMMAND, new byte[]{(byte) cmd})) {
            finish(cmd, -1, "not connected");
            return;
        }
        while (sync && waiting.get(cmd) == w && System.currentTimeMillis() < w.deadline) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void finish(int cmd, int resultCode, String errorMessage) {
        Waiting w = waiting.remove(cmd);
        notifyAll();
        if (w != null && w.result != null) {
            w.result.onResult(resultCode, errorMessage);
        }
    }

    @Override
    synchronized boolean tick() {
        for (Integer cmd : new ArrayList<>(waiting.keySet())) {
            if (waiting.get(cmd).deadline <= System.currentTimeMillis()) {
                finish(cmd, -1, "timeout");
            }
        }
        return true;
    }

    @Override
    void onPacket(int type, byte[] payload) {
        OnRemoteCMDListener listener = onRemoteCMDListener;
        OnReceiveRemotePhotoCallback callback = receiveRemotePhotoCallback;
        if (type == ANSWER) {
            if (payload[0] == SDCARD_STATUS) {
                SDCardState = payload[1];
            }
            finish(payload[0], payload[1], null);
        } else if (type == REMOTE && listener != null) {
            if (payload[0] == TAKE_PHOTO) {
                listener.onRemoteTakePhoto();
            } else if (payload[0] == START_RECORD) {
                listener.onRemoteStartRecord();
            } else if (payload[0] == STOP_RECORD) {
                listener.onRemoteStopRecord();
            }
        } else if (type == PHOTO && callback != null) {
            String path = callback.generatePhotoFileName();
            boolean saved;
            try (FileOutputStream file = new FileOutputStream(path)) {
                file.write(payload);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
            callback.onReceive(saved ? 100 : 0, true, path);
        }
    }
}
