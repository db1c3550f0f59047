/*
 * Robolectric tests drive ControlActivity against a DeviceStandIn that streams one fixed JPEG over
 * three socket ports picked in setUp, while draw() feeds the view's camera a fixed NV21 buffer.
 * Each test launches the activity and calls draw() until the view's before-draw callback raises
 * the composed flag. It then samples pixel colours with at(), or checks the files under the photo
 * and video paths. Recording tests register a pass-through AVC encoder that also stores every
 * configured format in the shared formats list. waitFor polls in real time and idles the main
 * looper between polls, so that posted UI work runs.
 */
package com.velnorel.endoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.endoscope.activitys.ControlActivity;
import com.velnorel.endoscope.player.JPGDrawerView;

import devicestandin.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * ControlActivity's live view, photo, recording and rotation with the device stand-in streaming a
 * JPEG (red left quarter, green rest) and the phone camera giving blue NV21 frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LiveTest {
    /**
     * One 1280x720 YUV 4:2:0 frame is 921600 luma bytes plus half that again for chroma, 1382400
     * bytes in all. It sizes the codec buffers, and because the pass-through encoder copies each
     * input frame unchanged, video files must hold a whole number of these.
     */
    private static final int FRAME = 1280 * 720 * 3 / 2;
    private final ByteArrayOutputStream deviceLog = new ByteArrayOutputStream();
    /**
     * 640x480 NV21 camera frame: 307200 luma bytes followed by 153600 interleaved chroma bytes,
     * 460800 in total.
     */
    private final byte[] blue = new byte[640 * 480 * 3 / 2];
    /**
     * Set by the view's before-draw callback and cleared by draw() through getAndSet, so each
     * draw() waits for a composition it has not yet seen.
     */
    private final AtomicBoolean composed = new AtomicBoolean();
    /**
     * Copy-on-write because onConfigured may add from a codec thread while the test reads; index 0
     * is the first recording's format, index 1 the next.
     */
    private final List<MediaFormat> formats = new CopyOnWriteArrayList<>();
    private PrintStream stdout;
    private DeviceStandIn device;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;
    private JPGDrawerView view;

    @Before
    public void setUp() throws Exception {
        for (String channel : new String[]{"video", "cmd", "rxtx"}) {
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty("endoscope.device." + channel + "Port", "" + free.getLocalPort());
            }
        }
        // Red covers x 0 to 160 of 640, the left quarter, so an x share of .1 lands on red and .75
        // on green.
        Bitmap image = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(image).drawRect(0, 0, 160, 360, red);
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "device.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The stand-in lists only RxTx packets; the CMD commands it gets show in what it prints.
        stdout = System.out;
        // Autoflush pushes each println into deviceLog at once, where waitFor can see it.
        System.setOut(new PrintStream(deviceLog, true));
        // Started before any test builds the activity, so the stream is already there when the app
        // connects.
        device = new DeviceStandIn(Collections.singletonList(jpeg), 3);
        device.start();
        // Blue in NV21: Y 41, then V 110 and U 240 pairs.
        java.util.Arrays.fill(blue, 0, 640 * 480, (byte) 41);
        // Chroma starts right after the 307200 luma bytes; 153600 is even, so stepping by 2 keeps
        // i + 1 inside the array.
        for (int i = 640 * 480; i < blue.length; i += 2) {
            blue[i] = 110;
            blue[i + 1] = (byte) 240;
        }
        // Gives the data directory 1048576 blocks total, free and available, so space queries
        // there report a non-zero size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // pause() expects a resumed activity, which is why tests that pause or never resume
            // call resume() at their end.
            controller.pause().stop().destroy();
        }
        device.stop();
        System.setOut(stdout);
    }

    private void launch() {
        // setup() runs create, start, resume and visible, so the view has its laid-out size before
        // draw() sizes a bitmap from it.
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.jpg_drawer_view);
        // draw() depends on this flag; without the callback every draw() runs into waitFor's
        // timeout.
        view.setBeforeDrawCallBack(() -> composed.set(true));
    }

    /** Codec passing the YUV input through, remembering each configured format. */
    private void encoder(ShadowMediaCodec.CodecConfig.Codec process) {
        // Input and output buffers are FRAME bytes each, room for one 1280x720 frame; process()
        // hands both buffers to the test's lambda.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        process.process(in, out);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int f) {
                        // One entry per configure call, so tests can check frame rate and size for
                        // each recording separately.
                        formats.add(format);
                    }
                }));
    }

    private static void waitFor(BooleanSupplier condition) {
        // 15 s of wall-clock time; after that, assertTrue fails the test with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
            // The test runs on the main thread, so posted UI work such as visibility changes or
            // timer ticks only happens when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Real time; SystemClock.sleep would move Robolectric's clock and run delayed tasks. */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Hands the view a camera frame and draws it until it composes a new picture. */
    private Bitmap draw() {
        // Created once per call; each poll draws over the same bitmap, and the last drawing is
        // returned.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            // Reads the view's private mCamera and pushes the blue buffer through the shadow
            // camera's preview callback, as a real preview frame would arrive.
            shadowOf((android.hardware.Camera) ReflectionHelpers.getField(view, "mCamera")).invokePreviewCallback(blue);
            sleep(20);
            view.draw(new Canvas(shot));
            // Returns true only if a composition happened since the last clear, and clears the
            // flag again for the next call.
            return composed.getAndSet(false);
        });
        return shot;
    }

    /** The clear primary colour (r, g or b) at each x, y share of the picture. */
    private static String at(Bitmap b, float... xy) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < xy.length; i += 2) {
            // Shares run from 0 up to just below 1; the cast truncates, so .75 of a 1280-wide
            // picture samples x 960.
            int c = b.getPixel((int) (xy[i] * b.getWidth()), (int) (xy[i + 1] * b.getHeight()));
            int r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
            // A colour counts only if one channel is above 150 and the other two are below 90;
            // black or blended pixels give '?'.
            s.append(r > 150 && g < 90 && bl < 90 ? 'r' : g > 150 && r < 90 && bl < 90 ? 'g' : bl > 150 && r < 90 && g < 90 ? 'b' : '?');
        }
        return s.toString();
    }

    /** Whether white time text shows at the picture's top left. */
    private static boolean showsTime(Bitmap b) {
        // Scans the top sixteenth between a tenth and a third of the width, where no device or
        // camera colour has both red and blue above 150.
        for (int y = 0; y < b.getHeight() / 16; y++) {
            for (int x = b.getWidth() / 10; x < b.getWidth() / 3; x++) {
                if (Color.blue(b.getPixel(x, y)) > 150 && Color.red(b.getPixel(x, y)) > 150) {
                    return true;
                }
            }
        }
        return false;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private CompoundButton tapRecord() {
        CompoundButton record = activity.findViewById(R.id.control_bar_record_video);
        // The button is pressed only for the click itself, as with a real tap.
        record.setPressed(true);
        record.performClick();
        record.setPressed(false);
        return record;
    }

    private File[] videos() {
        // Sorting by path keeps the order stable between calls, so videos()[0] names the same file
        // each time it is read.
        File[] files = new File(Constants.getVideoPath(activity)).listFiles();
        java.util.Arrays.sort(files);
        return files;
    }

    private static boolean scanned(File file) {
        // A file counts as finished once its exact path reaches the media scanner shadow.
        return ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath());
    }

    private int scannedVideos() {
        int count = 0;
        for (File file : videos()) {
            count += scanned(file) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void liveView_modesMirrorTimeMagnifyAndBar() {
        launch();
        Bitmap shot = draw();
        // At start-up the device picture fills the view: red at .1 and green at .75, with the time
        // overlay on.
        assertEquals("rg", at(shot, .1f, .5f, .75f, .5f));
        assertTrue(showsTime(shot));
        click(R.id.control_bar_mirror);
        // Mirroring swaps sides: green at .1 and red at .9.
        assertEquals("gr", at(draw(), .1f, .5f, .9f, .5f));
        click(R.id.control_bar_mirror);
        click(R.id.control_bar_display_time);
        assertFalse(showsTime(draw()));
        click(R.id.control_bar_display_mode_btn);
        // The first press shows only the camera, so both samples are blue.
        assertEquals("bb", at(draw(), .1f, .5f, .75f, .5f));
        click(R.id.control_bar_display_mode_btn);
        // The next mode keeps the device picture and places a blue camera window at the top right.
        assertEquals("rbg", at(draw(), .1f, .7f, .9f, .1f, .6f, .7f));
        click(R.id.control_bar_display_mode_btn);
        // Split mode: the device picture squeezed into the left half (its red quarter at .05,
        // green at .35) and the camera on the right.
        assertEquals("rgb", at(draw(), .05f, .5f, .35f, .5f, .75f, .5f));
        click(R.id.control_bar_display_mode_btn);
        // The fourth press brings back the full device picture.
        assertEquals("rg", at(draw(), .1f, .5f, .75f, .5f));

        // Dragging the slider to its top zooms 2x about the centre: x .1 then shows x .3.
        View slider = activity.findViewById(R.id.magnify_seekbar);
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 0, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, slider.getWidth() / 2f, 0, 0));
        assertEquals("g", at(draw(), .1f, .5f));

        // The bar hides on the next 1 s tick once the last touch is over 7 s old.
        View bar = activity.findViewById(R.id.control_bar_default);
        // With the last touch 7.1 s old, the next tick hides the bar; waitFor idles the looper so
        // that tick runs.
        ReflectionHelpers.setField(activity, "lastTouchScreenTime", System.currentTimeMillis() - 7100);
        waitFor(() -> bar.getVisibility() == View.INVISIBLE);
        // Any touch on the activity shows the bar again at once.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /**
     * Encodes a single-colour JPEG of the given size at quality 90.
     */
    private static byte[] jpeg(int width, int height, int colour) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void liveView_largerDeviceFrameAfterSmallerOnesStillShows() {
        launch();
        // Both sizes are 16:9; the large frame is red so it can be told apart from the small green
        // one.
        byte[] small = jpeg(64, 36, Color.GREEN), large = jpeg(1280, 720, Color.RED);
        AtomicBoolean grown = new AtomicBoolean();
        // Playback stops before the communicator is swapped, so the restarted reader uses the
        // stub.
        view.stopPlayback();
        view.setVideoCommunicator(new VideoCommunicator() {
            @Override
            public void connect() {
            }

            @Override
            public int read(ByteBuffer buffer, int max) {
                // Each read waits 10 ms to pace the frames, puts one whole frame into the buffer
                // and returns its length.
                sleep(10);
                byte[] frame = grown.get() ? large : small;
                buffer.put(frame);
                return frame.length;
            }
        });
        view.start();
        assertEquals("g", at(draw(), .5f, .5f));
        grown.set(true);
        // Frames read before the switch may still be drawn, so this polls until the centre turns
        // red.
        waitFor(() -> at(draw(), .5f, .5f).equals("r"));
    }

    @Test
    public void pause_releasesCameraIgnoresTouchAndResumeShowsAgain() {
        launch();
        draw();
        // Taken before pausing because resume may open a different camera.
        Camera first = ReflectionHelpers.getField(view, "mCamera");
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        // A touch while paused must not ask the released camera to autofocus.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(shadowOf(first).hasRequestedAutoFocus());
        controller.resume();
        assertEquals("rg", at(draw(), .1f, .5f, .75f, .5f));
    }

    @Test
    public void takePhoto_savesPictureAsksDeviceAndShowsTip() throws Exception {
        launch();
        draw();
        waitFor(() -> deviceLog.toString().contains("CMD: SD card status"));
        click(R.id.control_bar_take_picture);
        File dir = new File(Constants.getPhotoPath(activity));
        waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
        // A non-zero length may still be a partial write, so the test waits before decoding.
        sleep(300);
        byte[] jpeg = Files.readAllBytes(dir.listFiles()[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1280, photo.getWidth());
        assertEquals(720, photo.getHeight());
        // The saved photo is the device frame at 1280x720 with its red and green layout.
        assertEquals("rg", at(photo, .1f, .5f, .75f, .5f));
        waitFor(() -> deviceLog.toString().contains("CMD: take photo"));
        // Reads the activity's private mSoundPoll to check that the shutter sound was played.
        assertTrue(shadowOf(ReflectionHelpers.<SoundPool>getField(activity, "mSoundPoll")).wasResourcePlayed(R.raw.shutter));
        View tip = activity.findViewById(R.id.control_take_photo_success_tips);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // Visible at 2.9 s and hidden by 3.1 s: the tip shows for about 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, tip.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, tip.getVisibility());
    }

    @Test
    public void noStream_noPhotoAndRecordSpringsBack() {
        // Created and started but never resumed, so no stream is showing; taking a photo does
        // nothing and the record button springs back.
        controller = Robolectric.buildActivity(ControlActivity.class).create().start();
        activity = controller.get();
        click(R.id.control_bar_take_picture);
        assertFalse(tapRecord().isChecked());
        sleep(300);
        File[] photos = new File(Constants.getPhotoPath(activity)).listFiles();
        // The photo directory may not exist at all, and a null listing counts as zero photos.
        assertEquals(0, photos == null ? 0 : photos.length);
        // Resumed so that tearDown's pause starts from a resumed activity.
        controller.resume();
    }

    @Test
    public void record_mp4At20FpsWithTimeThenSplitsAndStopsOnLeaving() throws Exception {
        // Pass-through encoder: each YUV input frame is copied to the output unchanged.
        encoder((in, out) -> out.put(in));
        launch();
        draw();
        CompoundButton record = tapRecord();
        TextView time = activity.findViewById(R.id.control_bar_record_time_text);
        assertEquals(View.VISIBLE, time.getVisibility());
        long start = System.currentTimeMillis();
        // Draws at least 3 frames and for at least 1.3 s, so the timer can reach 00:01.
        for (int i = 0; i < 3 || System.currentTimeMillis() - start < 1300; i++) {
            draw();
        }
        // Minutes and seconds, with seconds from 1 to 9.
        waitFor(() -> time.getText().toString().matches("00:0[1-9]"));
        tapRecord();
        assertFalse(record.isChecked());
        // Stopping finishes the file, and it counts as saved once it is scanned.
        waitFor(() -> videos().length == 1 && scanned(videos()[0]));
        assertEquals(20, formats.get(0).getInteger(MediaFormat.KEY_FRAME_RATE));
        File file = videos()[0];
        // At least 3 whole frames: 3 x 1382400 = 4147200 bytes, and never a partial frame.
        assertTrue(file.length() >= 3L * FRAME && file.length() % FRAME == 0);
        // Robolectric's muxer keeps the samples as they are: the first is the I420 composite, whose
        // top left pixel is the device's red (Y about 81).
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(81, in.read(), 4);
        }

        // Auto-save time 0 minutes: every 1 s tick closes the file and begins a new one.
        Constants.setRecordAutoSaveTime(activity, 0);
        // The new auto-save time is set while nothing records, before recording starts again.
        controller.pause().resume();
        tapRecord();
        start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 2500) {
            draw();
        }
        // At least two split files finish while recording goes on.
        waitFor(() -> scannedVideos() >= 2);
        // Leaving the screen stops recording and unchecks the button.
        controller.pause();
        assertFalse(record.isChecked());
        // The splits plus the file closed on pause give at least three files, and each one must be
        // scanned.
        waitFor(() -> videos().length >= 3 && scannedVideos() == videos().length);
        controller.resume();
    }

    @Test
    public void record_encoderFailureUnchecksWithToast() {
        // configure fails because onConfigured throws, so recording cannot start.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int f) {
                        throw new IllegalStateException("codec broken");
                    }
                }));
        launch();
        draw();
        CompoundButton record = tapRecord();
        // The button springs back on its own after the failed start, and the record_fail toast is
        // shown.
        waitFor(() -> !record.isChecked());
        assertEquals(activity.getString(R.string.record_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void record_withMusicModeTriesToPlayTheMusic() {
        // Turns music mode on through the bgm_picker preferences before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("bgm_picker", Context.MODE_PRIVATE)
                .edit().putBoolean("bgm_mode", true).commit();
        encoder((in, out) -> out.put(in));
        launch();
        draw();
        tapRecord();
        // No music file is set, so it can't play and the user is told to choose it again.
        assertEquals(activity.getString(R.string.play_error_please_reset_bgm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void record_startWhileLastFileFinishingUnchecks() throws Exception {
        CountDownLatch finishing = new CountDownLatch(1);
        // Empty input marks the end of stream; the encoder blocks there until the latch opens,
        // which holds the file in its finishing state.
        encoder((in, out) -> {
            if (!in.hasRemaining()) {
                // The end of stream: the encoder is finishing the file until the latch opens.
                try {
                    finishing.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            out.put(in);
        });
        launch();
        draw();
        tapRecord();
        draw();
        draw();
        // This tap stops recording; the encoder is now stuck finishing the file.
        tapRecord();
        // A new start while that file is still finishing is refused, and the button stays
        // unchecked.
        assertFalse(tapRecord().isChecked());
        // Releasing the encoder lets the first file finish; only that one file results.
        finishing.countDown();
        waitFor(() -> videos().length == 1 && scanned(videos()[0]));
    }

    @Test
    public void rotation_portraitTurnsPictureAndRestartsRecording() {
        encoder((in, out) -> out.put(in));
        launch();
        draw();
        CompoundButton record = tapRecord();
        draw();
        draw();
        // Swaps to a 720x1280 portrait screen; configurationChange applies it to the running
        // activity.
        RuntimeEnvironment.setQualifiers("w720dp-h1280dp-port");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.getResources().getConfiguration().orientation);
        // The view's video size turns to portrait, 720 wide and 1280 high.
        assertEquals(720, view.getmVideoWidth());
        assertEquals(1280, view.getmVideoHeight());
        // Rotation closes and saves the recording that was running.
        waitFor(() -> videos().length == 1 && scanned(videos()[0]));
        File first = videos()[0];
        sleep(300);
        // Real time, then a 1 s looper advance, gives the restart its chance to run before the
        // button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(record.isChecked());
        // Portrait picture: the device frame across the width, black above and below.
        assertEquals("rg?", at(draw(), .1f, .5f, .9f, .5f, .5f, .1f));
        draw();
        tapRecord();
        waitFor(() -> videos().length == 2 && scannedVideos() == 2);
        // The second configure call is the restarted recording, encoded in portrait size.
        assertEquals(720, formats.get(1).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1280, formats.get(1).getInteger(MediaFormat.KEY_HEIGHT));
        // Picks whichever of the two sorted files is not the first recording.
        File second = videos()[videos()[0].equals(first) ? 1 : 0];
        assertTrue(second.length() > 0 && second.length() % FRAME == 0);
    }
}
