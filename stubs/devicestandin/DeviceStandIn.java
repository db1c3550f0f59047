// Stand-in for the Wi-Fi endoscope device that the maker's device SDK talks to (the device itself is
// not here). Listens on loopback on the video, CMD and RxTx ports (Java system properties
// endoscope.device.videoPort / cmdPort / rxtxPort, default 40010 / 40011 / 40012). Packets, both
// ways: a type byte, a 4-byte big-endian length, the payload.
//   video: sends 'F' [battery, JPEG] about 20 times a second, the image files in turn; the app's
//          'Q' [quality] and 'H' heartbeats need no answer.
//   CMD:   answers 'C' [code] (1 take photo, 2 start record, 3 stop record, 4 SD card status,
//          5 send photo) with 'A' [code, value] (value 0 = done; for 4: 1 = card in) or, for 5,
//          'P' [JPEG], printing "CMD: " and the command's name; sends its own commands as 'R' [code].
//   RxTx:  prints each 'D' packet's payload in hex ("RxTx: cc 5a ..."); heartbeats 'H' need no answer.
// Run: java -cp target/classes devicestandin.DeviceStandIn a.jpg b.jpg, then type photo, start or stop.
package devicestandin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn {
    private static final String[] COMMANDS = {"", "take photo", "start record", "stop record", "SD card status", "send photo"};

    private final List<File> images;
    private final int battery;
    private final List<String> rxtxPackets = new CopyOnWriteArrayList<>();
    private final List<DataOutputStream> videoClients = new CopyOnWriteArrayList<>();
    private final List<DataOutputStream> cmdClients = new CopyOnWriteArrayList<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private volatile byte[] currentImage;
    private volatile boolean running;

    public DeviceStandIn(List<File> images, int battery) {
        this.images = images;
        this.battery = battery;
    }

    public void start() throws IOException {
        final List<byte[]> jpegs = new ArrayList<>();
        for (File image : images) {
            jpegs.add(Files.readAllBytes(image.toPath()));
        }
        currentImage = jpegs.get(0);
        running = true;
        listen(Integer.getInteger("endoscope.device.videoPort", 40010), videoClients);
        listen(Integer.getInteger("endoscope.device.cmdPort", 40011), cmdClients);
        listen(Integer.getInteger("endoscope.device.rxtxPort", 40012), new ArrayList<DataOutputStream>());
        background(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; running; i++) {
                    currentImage = jpegs.get(i % jpegs.size());
                    byte[] frame = new byte[currentImage.length + 1];
                    frame[0] = (byte) battery;
                    System.arraycopy(currentImage, 0, frame, 1, currentImage.length);
                    sendAll(videoClients, 'F', frame);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
    }

    public void sendTakePhoto() {
        sendAll(cmdClients, 'R', new byte[]{1});
    }

    public void sendStartRecord() {
        sendAll(cmdClients, 'R', new byte[]{2});
    }

    public void sendStopRecord() {
        sendAll(cmdClients, 'R', new byte[]{3});
    }

    /** Each RxTx packet received, its bytes in hex, e.g. "cc 5a 01 10 32 23". */
    public List<String> rxtxPackets() {
        return rxtxPackets;
    }

    public void stop() {
        running = false;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
        open.clear();
    }

    private void listen(int port, final List<DataOutputStream> clients) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        open.add(server);
        background(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        final Socket socket = server.accept();
                        open.add(socket);
                        background(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket, clients);
                            }
                        });
                    }
                } catch (IOException e) {
                    // stop() closed the server
                }
            }
        });
    }

    private void serve(Socket socket, List<DataOutputStream> clients) {
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            clients.add(out);
            int type;
            while ((type = in.read()) >= 0) {
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == 'D') {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : payload) {
                        hex.append(hex.length() > 0 ? " " : "").append(String.format("%02x", b));
                    }
                    rxtxPackets.add(hex.toString());
                    System.out.println("RxTx: " + hex);
                } else if (type == 'C') {
                    System.out.println("CMD: " + COMMANDS[payload[0]]);
                    if (payload[0] == 5) {
                        send(out, 'P', currentImage);
                    } else {
                        send(out, 'A', new byte[]{payload[0], (byte) (payload[0] == 4 ? 1 : 0)});
                    }
                }
            }
        } catch (IOException e) {
            // the app went away or stop() closed the socket
        } finally {
            clients.remove(out);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            open.remove(socket);
        }
    }

    private void sendAll(List<DataOutputStream> clients, int type, byte[] payload) {
        for (DataOutputStream out : clients) {
            send(out, type, payload);
        }
    }

    private static void send(DataOutputStream out, int type, byte[] payload) {
        synchronized (out) {
            try {
                out.write(type);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                // the connection is gone; serve() cleans up
            }
        }
    }

    private static void background(Runnable work) {
        Thread thread = new Thread(work, "DeviceStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java -cp target/classes devicestandin.DeviceStandIn a.jpg [b.jpg ...]");
            return;
        }
        List<File> images = new ArrayList<>();
        for (String arg : args) {
            images.add(new File(arg));
        }
        DeviceStandIn device = new DeviceStandIn(images, 5);
        device.start();
        System.out.println("Device stand-in on loopback. Type photo, start or stop (end with Ctrl-D).");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.trim().equals("photo")) {
                device.sendTakePhoto();
            } else if (line.trim().equals("start")) {
                device.sendStartRecord();
            } else if (line.trim().equals("stop")) {
                device.sendStopRecord();
            }
        }
        device.stop();
    }
}
