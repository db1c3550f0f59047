// Stand-in for the maker's device SDK (com.velnorel.deviceshub): the TCP connection under the video,
// CMD and RxTx channels. Each packet, both ways: a type byte, a 4-byte big-endian length, the payload.
package com.velnorel.deviceshub.base;

import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public abstract class Communicator {
    static final int FRAME = 'F', QUALITY = 'Q', HEARTBEAT = 'H', DATA = 'D';
    static final int COMMAND = 'C', ANSWER = 'A', REMOTE = 'R', PHOTO = 'P';

    final String host = System.getProperty("endoscope.device.host", "127.0.0.1");
    final int port;
    private volatile ConnectResultCallback connectResultCallback;
    private volatile int shouldReconnectTimes;
    private volatile boolean autoReconnect;
    private volatile int autoReconnectTimes;
    private Thread worker;
    private Socket socket;
    private DataOutputStream out;
    volatile long packetStartTime;
    volatile long lastReceiveTime;
    private long lastHeartBeat;

    Communicator(String portProperty, int defaultPort) {
        port = Integer.getInteger(portProperty, defaultPort);
    }

    public void setConnectResultCallback(ConnectResultCallback connectResultCallback) {
        this.connectResultCallback = connectResultCallback;
    }

    /** How often a failed connect is tried again, a second apart; -1 until disconnect(). */
    public void setShouldReconnectTimes(int times) {
        shouldReconnectTimes = times;
    }

    /** Whether a connection that drops is made again, and how often (-1: no limit). */
    public void setAutoReconnect(boolean autoReconnect, int times) {
        this.autoReconnect = autoReconnect;
        autoReconnectTimes = times;
    }

    /** Connects on a thread of its own; does nothing while connected or connecting. */
    public synchronized void connect() {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, getClass().getSimpleName());
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void disconnect() {
        worker = null;
        if (socket != null) {
            close(socket);
        }
    }

    private synchronized boolean isCurrent() {
        return worker == Thread.currentThread();
    }

    InetSocketAddress address() {
        return new InetSocketAddress(host, port);
    }

    private void work() {
        int failed = 0;
        int dropped = 0;
        while (isCurrent()) {
            Socket s = new Socket();
            try {
                s.connect(address(), 3000);
            } catch (IOException e) {
                close(s);
                ConnectResultCallback callback = connectResultCallback;
                if (callback != null) {
                    callback.onConnectFail(port, e.toString());
                }
                if (shouldReconnectTimes >= 0 && ++failed > shouldReconnectTimes) {
                    break;
                }
                pause();
                continue;
            }
            failed = 0;
            try {
                // Wakes the reading loop every second for tick().
                s.setSoTimeout(1000);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                synchronized (this) {
                    if (!isCurrent()) {
                        break;
                    }
                    socket = s;
                    out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                }
                lastReceiveTime = System.currentTimeMillis();
                ConnectResultCallback callback = connectResultCallback;
                if (callback != null) {
                    callback.onConnectSuccess(port, s.getRemoteSocketAddress().toString());
                }
                connected();
                while (tick()) {
                    int type;
                    try {
                        type = in.read();
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    if (type < 0) {
                        break;
                    }
                    packetStartTime = System.currentTimeMillis();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    lastReceiveTime = System.currentTimeMillis();
                    onPacket(type, payload);
                }
            } catch (IOException e) {
                // The device went away, or disconnect() closed the socket.
            } finally {
                synchronized (this) {
                    if (socket == s) {
                        socket = null;
                        out = null;
                    }
                }
                close(s);
            }
            if (!autoReconnect || autoReconnectTimes >= 0 && ++dropped > autoReconnectTimes) {
                break;
            }
            pause();
        }
        synchronized (this) {
            if (isCurrent()) {
                worker = null;
            }
        }
    }

    /** Sends one packet; false when not connected or the write failed. */
    synchronized boolean write(int type, byte[] payload) {
        if (out == null) {
            return false;
        }
        try {
            out.write(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends a heartbeat packet, at most one a second. */
    void heartBeat() {
        long now = System.currentTimeMillis();
        if (now - lastHeartBeat >= 1000) {
            lastHeartBeat = now;
            write(HEARTBEAT, new byte[0]);
        }
    }

    /** Called once connected, on the connection's thread. */
    void connected() {
    }

    /** Called after each packet and at least once a second while connected; false drops the connection. */
    boolean tick() {
        return true;
    }

    abstract void onPacket(int type, byte[] payload);

    private static void pause() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
