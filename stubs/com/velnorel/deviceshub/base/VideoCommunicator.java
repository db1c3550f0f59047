// Stand-in for the maker's device SDK (com.velnorel.deviceshub): the video channel. The device streams
// FRAME packets (battery level byte, then one JPEG); the newest unread frame waits for read().
package com.velnorel.deviceshub.base;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class VideoCommunicator extends Communicator {
    volatile boolean sendHeartBeat;
    protected volatile int battery;
    protected volatile long frameStartTime;
    private final AtomicReference<byte[]> nextFrame = new AtomicReference<>();
    private volatile int quality = 1;
    private volatile int readFrameTimeOut;
    private volatile String playbackUrl;

    public VideoCommunicator() {
        super("endoscope.device.videoPort", 40010);
    }

    /** Sent to the device on each connect. */
    public void setVideoDefaultQuality(int quality) {
        this.quality = quality;
    }

    /** "tcp://host:port" to take the video from; null for the device's own video port. */
    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    /** After this many milliseconds without data read() gives -1 and the connection drops; 0 never. */
    public void setReadFrameTimeOut(int readFrameTimeOut) {
        this.readFrameTimeOut = readFrameTimeOut;
    }

    public int maxFrameSize() {
        return 4 * 1024 * 1024;
    }

    /** Puts the next frame into buffer and returns its length; -1 while no new frame has come. */
    public int read(ByteBuffer buffer, int max) {
        byte[] frame = nextFrame.getAndSet(null);
        if (frame == null || frame.length > max) {
            return -1;
        }
        buffer.put(frame);
        return frame.length;
    }

    @Override
    InetSocketAddress address() {
        if (playbackUrl == null) {
            return super.address();
        }
        URI uri = URI.create(playbackUrl);
        return new InetSocketAddress(uri.getHost(), uri.getPort());
    }

    @Override
    void connected() {
        write(QUALITY, new byte[]{(byte) quality});
    }

    @Override
    boolean tick() {
        if (sendHeartBeat) {
            heartBeat();
        }
        if (readFrameTimeOut > 0 && System.currentTimeMillis() - lastReceiveTime >= readFrameTimeOut) {
            nextFrame.set(null);
            return false;
        }
        return true;
    }

    @Override
    void onPacket(int type, byte[] payload) {
        if (type == FRAME) {
            frameStartTime = packetStartTime;
            battery = payload[0];
            nextFrame.set(Arrays.copyOfRange(payload, 1, payload.length));
        }
    }
}
