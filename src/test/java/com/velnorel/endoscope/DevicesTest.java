/*
 * Runs the device-facing jobs against DeviceStandIn, which serves the loopback ports named by
 * three system properties and records the packets it gets. Before each test, free ports are
 * picked, a 64x48 JPEG is written for the device to stream, and camera permission is granted.
 * After each test the screen is torn down, DevicesUtil's current device released, the device
 * stopped and the properties cleared, so no test sees another's connection. waitFor polls a
 * condition while idling the main looper, so work posted there from other threads runs between
 * checks.
 */
package com.velnorel.endoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.velnorel.bkdevices.BKDevices;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.endoscope.activitys.ControlActivity;
import com.velnorel.endoscope.main_activity.MainActivity;
import com.velnorel.xr872devices.XR872Devices;

import devicestandin.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The jobs that talk to the device, with the device stand-in on loopback ports of their own. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private static final String[] PORTS = {"endoscope.device.videoPort", "endoscope.device.cmdPort", "endoscope.device.rxtxPort"};
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceStandIn device;
    private ActivityController<? extends BaseActivity> screen;

    @Before
    public void startDevice() throws Exception {
        for (String port : PORTS) {
            // Port 0 makes the system pick a free port; the socket is closed at once so the port
            // is free for whoever reads the property.
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty(port, String.valueOf(free.getLocalPort()));
            }
        }
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        File jpeg = new File(app.getCacheDir(), "frame.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        device = new DeviceStandIn(Arrays.asList(jpeg), 3);
        device.start();
        // Granted up front so no permission request interrupts the screens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopDevice() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // DevicesUtil keeps the current device across calls, as
        // sameSubnetKeepsTheOpenDeviceUntilReleased shows, so it is released here to keep tests
        // apart.
        DevicesUtil.releaseDevices();
        device.stop();
        for (String port : PORTS) {
            System.clearProperty(port);
        }
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            // Fails the test once 10 s have passed with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sets the phone's Wi-Fi: connected with this address, or none when ip is null. */
    private void wifi(String ip) throws Exception {
        // With ip null the Wi-Fi entry is removed, which NetworkUtils treats as no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ip == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ip != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        }
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    private Devices networkChange(String ip) throws Exception {
        wifi(ip);
        // Robolectric delivers the broadcast on the main looper, so it is idled before the current
        // device is read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return DevicesUtil.getCurrentConnectDevices();
    }

    @Test
    public void networkChangePicksTheDeviceBySubnetAndConnectsIt() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        final Devices bk = networkChange("192.168.18.5");
        assertTrue(bk instanceof BKDevices);
        // The receiver connected RxTx and CMD: a packet reaches the device and the device answers.
        waitFor(() -> {
            // The packet and the SD card query are sent again on every poll, so a send made before
            // the connection is up does not stall the wait.
            bk.getRxTxCommunicator().send(new byte[]{0x7e});
            bk.getCMDCommunicator().getRemoteSDCardStatus(false, 5, null);
            return device.rxtxPackets().contains("7e") && bk.getCMDCommunicator().SDCardState == 1;
        });
        // The expected picks: 192.168.18.x gives BKDevices and 192.168.28.x gives XR872Devices.
        // Any other subnet, or no Wi-Fi, gives no device, and going back to 18.x gives BKDevices
        // again.
        assertTrue(networkChange("192.168.28.5") instanceof XR872Devices);
        assertNull(networkChange("10.0.0.5"));
        assertTrue(networkChange("192.168.18.6") instanceof BKDevices);
        assertNull(networkChange(null));
    }

    @Test
    public void sameSubnetKeepsTheOpenDeviceUntilReleased() throws Exception {
        wifi("192.168.28.5");
        // initDevices is called directly here, without any broadcast or screen.
        DevicesUtil.initDevices(app);
        Devices xr872 = DevicesUtil.getCurrentConnectDevices();
        wifi("192.168.28.9");
        DevicesUtil.initDevices(app);
        // A new address in the same 28 subnet keeps the very same object rather than a fresh one.
        assertSame(xr872, DevicesUtil.getCurrentConnectDevices());
        assertTrue(DevicesUtil.isDevicesStillConnected(app));
        DevicesUtil.releaseDevices();
        assertFalse(DevicesUtil.isDevicesStillConnected(app));
        DevicesUtil.initDevices(app);
        // After release the next init builds a new device object.
        assertNotSame(xr872, DevicesUtil.getCurrentConnectDevices());
    }

    private ControlActivity control() {
        screen = Robolectric.buildActivity(ControlActivity.class).setup();
        return (ControlActivity) screen.get();
    }

    @Test
    public void resumeSendsBrightnessContrastAndSaturationFrames() throws Exception {
        // Saved before the screen opens; resume must send them as three RxTx frames in this order.
        Constants.setVideoBrightness(app, 0x32);
        Constants.setVideoContrast(app, 200);
        Constants.setVideoSaturation(app, 300);
        control();
        waitFor(() -> device.rxtxPackets().size() >= 3);
        // The value sits in the fifth byte: 0x32 as 32, 200 as c8, and 300 as 2c, the low byte of
        // 0x12c.
        assertEquals(Arrays.asList("cc 5a 01 10 32 23", "cc 5a 01 11 c8 d8", "cc 5a 01 12 2c 3f"), device.rxtxPackets());
    }

    private static boolean background(View view, int drawable) {
        return shadowOf(view.getBackground()).getCreatedFromResId() == drawable;
    }

    @Test
    public void sdCardAnswerGivesTheRecordButtonItsSdcardLook() throws Exception {
        // Built only as far as start, so the record button can be checked before resume runs.
        screen = Robolectric.buildActivity(ControlActivity.class).create().start();
        final View record = screen.get().findViewById(R.id.control_bar_record_video);
        assertTrue(background(record, R.drawable.control_bar_record_video));
        screen.postCreate(null).resume().visible();
        // The sdcard look appears only after resume, once the device has answered.
        waitFor(() -> background(record, R.drawable.control_bar_record_video_sdcard));
    }

    @Test
    public void batteryLevelShowsOnTheBatteryImage() throws Exception {
        final ImageView battery = control().findViewById(R.id.control_bar_battery);
        // Polls until the battery image's drawable level reaches 60.
        waitFor(() -> battery.getDrawable().getLevel() == 60);
    }

    @Test
    public void deviceCommandsTakePhotoAndStartAndStopRecording() throws Exception {
        final ControlActivity control = control();
        final ToggleButton record = control.findViewById(R.id.control_bar_record_video);
        final View time = control.findViewById(R.id.control_bar_record_time_text);
        final File photos = new File(Constants.getPhotoPath(app));
        final SoundPool sounds = ReflectionHelpers.getField(control, "mSoundPoll");
        // Waiting for the sdcard look first means the device has answered before any command is
        // sent.
        waitFor(() -> background(record, R.drawable.control_bar_record_video_sdcard));

        device.sendTakePhoto();
        // The photo counts once exactly one file is in the folder and it decodes as a bitmap, so a
        // half-written file keeps the wait going.
        waitFor(() -> {
            File[] saved = photos.listFiles();
            if (saved == null || saved.length != 1) {
                return false;
            }
            byte[] jpeg = Files.readAllBytes(saved[0].toPath());
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length) != null;
        });
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.shutter));

        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is captured to read the commands the app prints: stop record must appear and
        // start record never. It is restored in finally so a failed wait does not swallow later
        // output.
        System.setOut(new PrintStream(printed, true));
        try {
            device.sendStartRecord();
            waitFor(() -> record.isChecked() && time.getVisibility() == View.VISIBLE);
            device.sendStopRecord();
            waitFor(() -> !record.isChecked() && time.getVisibility() != View.VISIBLE
                    && printed.toString().contains("CMD: stop record"));
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("CMD: start record"));
    }

    @Test
    public void offWifiTheControlScreenAsksToJoinTheDeviceHotspot() throws Exception {
        ControlActivity control = control();
        // This test never sets Wi-Fi, so NetworkUtils finds no connection and shows its dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK in the dialog starts the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(control).getNextStartedActivity().getAction());
        screen.pause().stop().destroy();

        // Reset so getLatestDialog returns null unless the second screen shows a new dialog; with
        // Wi-Fi connected, NetworkUtils returns before building one.
        ShadowDialog.reset();
        wifi("192.168.28.5");
        control();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
