/*
 * Drives the app under Robolectric through its first two screens while DeviceStandIn serves frames
 * on loopback. The launcher activity is built from the package's launch intent, and its play
 * button leads to a permission request that the run grants. The activity started after that is
 * built and fed camera preview frames for a set time, and the count of before-draw callbacks shows
 * how often the live view drew. The device is stopped in finally so its sockets close even when a
 * step throws.
 */
package com.velnorel.endoscope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import com.velnorel.endoscope.player.JPGDrawerView;

import devicestandin.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, as Android does: the Application and the launcher
 * activity from the manifest, the user's taps on play and on the permission dialog, the phone
 * camera's frames as the host delivers them, and the device stand-in serving JPEG frames on
 * loopback. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dstart.images=a.jpg,b.jpg streams those files, -Dstart.seconds=N runs the live view N seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private int drawn;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIn device = new DeviceStandIn(images(), 4);
        device.start();
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() runs create, start, postCreate, resume and visible, as the system would for
            // a launched screen.
            ActivityController<Activity> main = Robolectric.buildActivity(activityClass(launch), launch).setup();
            System.out.println("screen: " + main.get().getLocalClassName());

            main.get().findViewById(R.id.play_btn).performClick();
            // The play button's permission request shows up as a started activity carrying the
            // requested names.
            Intent request = shadowOf(main.get()).getNextStartedActivity();
            String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("asked for: " + Arrays.toString(permissions) + ", the user grants them");
            shadowOf(app).grantPermissions(permissions);
            // A zero-filled results array means every entry is PackageManager.PERMISSION_GRANTED,
            // which is 0.
            shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]));
            // The activity started in answer to the granted result is the next screen; the main
            // screen is torn down before that one is built.
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            main.pause().stop().destroy();

            ActivityController<Activity> control = Robolectric.buildActivity(activityClass(next), next).setup();
            System.out.println("screen: " + control.get().getLocalClassName());
            JPGDrawerView live = control.get().findViewById(R.id.jpg_drawer_view);
            live.setBeforeDrawCallBack(() -> drawn++);
            // The camera field is private, so it is read by reflection to drive its preview
            // callback.
            Camera camera = ReflectionHelpers.getField(live, "mCamera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] nv21 = new byte[size.width * size.height * 3 / 2];
            // Every byte 0x80 gives Y 128 with chroma at the neutral 128, a uniform grey frame;
            // NV21 needs width x height x 3/2 bytes.
            Arrays.fill(nv21, (byte) 0x80);
            Bitmap screen = Bitmap.createBitmap(live.getWidth(), live.getHeight(), Bitmap.Config.ARGB_8888);
            long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
            while (System.currentTimeMillis() < end) {
                // Each pass delivers one frame, lets other threads run 50 ms, advances the main
                // looper 50 ms so posted UI work happens, then draws the view so the callback
                // counts.
                shadowOf(camera).invokePreviewCallback(nv21);
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                live.draw(new Canvas(screen));
            }
            System.out.println("screen: " + control.get().getLocalClassName() + ", live view drew " + drawn + " pictures");
            control.pause().stop().destroy();
        } finally {
            device.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; its class name is loaded as the activity to
        // build.
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** The files named by start.images, else two frames of plain colour made here. */
    private static List<File> images() throws Exception {
        List<File> files = new ArrayList<>();
        String names = System.getProperty("start.images", "");
        // An unset property gives one empty name, which the isEmpty check skips.
        for (String name : names.split(",")) {
            if (!name.isEmpty()) {
                files.add(new File(name));
            }
        }
        // Only when no file was named are two 640x480 JPEGs of solid red and blue written to temp
        // files; otherwise the loop runs over an empty array.
        for (int colour : files.isEmpty() ? new int[]{Color.RED, Color.BLUE} : new int[0]) {
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colour);
            File file = File.createTempFile("frame", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            files.add(file);
        }
        return files;
    }
}
