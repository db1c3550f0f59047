/*
 * Shows the live video from a device opened through DevicesHub and lets the user take photos,
 * record MP4 video with optional background music, zoom, mirror and switch display modes. onCreate
 * builds the views, sound and device handle. onResume connects the RxTx and CMD channels, sends
 * the stored image settings, starts JPGDrawerView playback and a one-second timer that hides the
 * idle control bar, updates the battery icon and splits long recordings; onPause stops and
 * disconnects them. Commands sent by the device arrive through the CMD listener and are moved to
 * the main thread. Recording state lives in controlBarRecordVideo, recordTimeSecond and the
 * counting task, and toggleRecord updates all three together.
 */
package com.velnorel.endoscope.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.guanxukeji.videobackgroundmusicpicker.BGMPicker;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.VerticalRangeSeekBar;
import com.velnorel.bkdevices.BKDevices;
import com.velnorel.bkdevices.BKVideoCommunicator;
import com.velnorel.deviceshub.DevicesHub;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;
import com.velnorel.endoscope.BaseActivity;
import com.velnorel.endoscope.Constants;
import com.velnorel.endoscope.NetworkUtils;
import com.velnorel.endoscope.R;
import com.velnorel.endoscope.main_activity.MenuPopupWindows;
import com.velnorel.endoscope.player.JPGDrawerView;
import com.velnorel.endoscope.player.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.fhdevices.FHDevices;
import com.velnorel.xr872devices.XR872Devices;
import com.velnorel.xr872devices.XR872VideoCommunicator;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

/**
 * Acts as both the click listener and the checked-change listener for its own buttons; initView
 * registers it, and each callback dispatches by view id.
 */
public class ControlActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    private ViewGroup controlBarDefault;

    private static final String TAG = "ControlActivity";

    private ImageView controlBackground;

    private Button controlBarMenuButton;

    private MenuPopupWindows menuPopupWindows;

    private Button controlBarAlbum;

    private Button controlBarTakePicture;

    private ToggleButton controlBarRecordVideo;

    /**
     * Millisecond time of the latest touch, set by dispatchTouchEvent and onResume; the one-second
     * timer hides controlBarDefault once more than 7 seconds have passed since it.
     */
    private long lastTouchScreenTime;

    private ToggleButton controlBarMirror;

    private ImageView receiveImg;
    private ProgressBar receiveImgProgress;
    private FrameLayout receiveImgContainer;

    private JPGDrawerView jpgDrawerView;

    /**
     * Device handle returned by DevicesHub.open; its video, CMD and RxTx communicators carry the
     * stream, the remote commands and the raw setting frames.
     */
    private Devices devices;

    private VerticalRangeSeekBar mMagnifySeekbar;
    private TextView mControlBarRecordTimeText;
    private Disposable countRecordTimeTask;

    /**
     * Seconds recorded in the current file; the counting task adds one per second, toggleRecord
     * resets it, and the onResume timer resets it after each automatic split.
     */
    private int recordTimeSecond;
    private SoundPool mSoundPoll;
    private int shutterSoundID;
    private ImageView mControlBarBattery;
    private String videoFileName;
    /**
     * Main-thread timer started in onResume and disposed in onPause; onResume disposes any earlier
     * one first, so only one of these timers runs.
     */
    private Disposable intervalTask;
    private View mControlTakePhotoSuccessTips;
    /**
     * Bound to the main looper so the delayed hide runs on the UI thread and
     * removeCallbacksAndMessages can cancel a pending hide.
     */
    private Handler hideTakePhtoTipsHandler = new Handler(Looper.getMainLooper());
    private Button mControlBarDisplayModeBtn;


    /**
     * Cycles through 0, 1, 2, 3 on each press of the display mode button, then wraps back to 0.
     */
    private int displayMode = 0;
    private ToggleButton mControlBarDisplayTime;
    /**
     * Recording length in seconds after which the file is split; starts at 60 and is replaced in
     * onResume by the stored minutes times 60, so 5 stored minutes give 300.
     */
    private int recordAutoSaveTime = 1 * 60;
    private OrientationEventListener orientationEventListener;
    private boolean isReversal;
    private SurfaceView mSurfaceView;
    private ConstraintLayout mVideoContainer;

    private String wifiName = "";

    /**
     * Callbacks from the CMD channel may arrive off the main thread, so each one posts its work
     * with runOnUiThread before touching views.
     */
    private final CMDCommunicator.OnRemoteCMDListener onRemoteCMDListener = new CMDCommunicator.OnRemoteCMDListener() {
        @Override
        public void onRemoteTakePhoto() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onReceiveRemoteTakePhoto();
                }
            });
        }

        @Override
        public void onRemoteStartRecord() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A programmatic setChecked does not make the button pressed, so
                    // onCheckedChanged skips its own toggleRecord call; the explicit call passes
                    // sentCMD false so the start is not sent back to the device.
                    controlBarRecordVideo.setChecked(true);
                    toggleRecord(true, false, false);
                }
            });
        }

        @Override
        public void onRemoteStopRecord() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlBarRecordVideo.setChecked(false);
                    // The two-argument overload sets sentCMD to true, so this stop path sends a
                    // stop command back to the device, unlike the start path above.
                    toggleRecord(false, false);
                }
            });
        }
    };

    /**
     * Repeats a local shutter press for a photo the device asked for: the button shows its pressed
     * image for 500 ms, then an FHDevices device sends its own photo through receivePhoto, while
     * other devices get a local capture of the current frame.
     */
    private void onReceiveRemoteTakePhoto() {
        controlBarTakePicture.setBackgroundResource(R.drawable.control_bar_take_picture_pressed);
        controlBarTakePicture.postDelayed(new Runnable() {
            @Override
            public void run() {
                controlBarTakePicture.setBackgroundResource(R.drawable.control_bar_take_picture);
            }
        }, 500);

        if (devices instanceof FHDevices) {
            receivePhoto();
        } else {
            takePhoto();
        }
        // 播放快门声音
        mSoundPoll.play(shutterSoundID, 1, 1, 0, 0, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hideVirtualButtons();

        setContentView(R.layout.activity_control);

        initView();

        jpgDrawerView.setCameraSurfaceView(mSurfaceView);


        // Maps sensor degrees to a drawer rotation: 45 to 134 gives 180 and 225 to 314 gives 0;
        // other angles keep the last rotation, so 90 degrees flips the image while 10 degrees
        // changes nothing.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                if (orientation >= 45 && orientation < 135) {
                    jpgDrawerView.setPhoneRotation(180);
                } else if (orientation >= 225 && orientation < 315) {
                    jpgDrawerView.setPhoneRotation(0);
                }

            }
        };

        mMagnifySeekbar.setProgress(1.0f);
        mMagnifySeekbar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Maps the bar value linearly to magnification: 0 gives 1.0x, 10 gives 2.0x, and
                // the initial progress of 1.0 corresponds to 1.1x.
                jpgDrawerView.setMagnification(leftValue / 10.0f + 1.0f);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        // The pool plays up to 100 streams on the music stream; the id returned by load is reused
        // by every shutter play.
        mSoundPoll = new SoundPool(100, AudioManager.STREAM_MUSIC, 0);
        shutterSoundID = mSoundPoll.load(this, R.raw.shutter, 0);

        // DevicesHub.open picks the Devices implementation from the URI, and the type checks below
        // adjust quality and MAC handling for whichever type comes back.
        devices = DevicesHub.open("xr872://");
        VideoCommunicator videoCommunicator = devices.getVideoCommunicator();
        // Default preview quality is 1 when the 720P preference is set and 2 otherwise.
        videoCommunicator.setVideoDefaultQuality(Constants.getIs720PPreview(this) ? 1 : 2);
        if (devices instanceof FHDevices) {
            // For an FHDevices device at this one fixed IP, the 1080P preference decides the
            // quality instead, replacing the value set just above.
            boolean is1PP = ((FHDevices) devices).getDevicesIP().equals("172.19.10.1");
            if (is1PP) {
                devices.getVideoCommunicator().setVideoDefaultQuality(Constants.getIs1080PPreview(this) ? 1 : 2);
            }
        }

        jpgDrawerView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
            }
        });


        /**
         * BKModel only
         */
        if (devices instanceof BKDevices) {
            ((BKVideoCommunicator) devices.getVideoCommunicator()).setGetMacStringUtilReceived(true, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        hideVirtualButtons();

        // The stored value is in minutes; multiplying by 60 puts it in the same seconds unit as
        // recordTimeSecond.
        recordAutoSaveTime = Constants.getRecordAutoSaveTime(getApplicationContext()) * 60;
        lastTouchScreenTime = System.currentTimeMillis();
        controlBarDefault.setVisibility(View.VISIBLE);

        if (intervalTask != null) {
            intervalTask.dispose();
        }

        intervalTask = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Non-XR872 devices leave the level at 0; the image level is the battery
                        // value times 20, so a reading of 3 shows level 60.
                        int batteryLevel = 0;
                        if (devices instanceof XR872Devices) {
                            batteryLevel = ((XR872VideoCommunicator) devices.getVideoCommunicator()).getSmartBabyBattery();
                        }
                        mControlBarBattery.setImageLevel(batteryLevel * 20);
                        if (System.currentTimeMillis() - lastTouchScreenTime > 7 * 1000) {
                            controlBarDefault.setVisibility(View.INVISIBLE);
                        }
                        // Once the current file reaches the auto-save length, restartMuxer moves
                        // recording to a freshly generated video name and the counter restarts;
                        // the encoder then calls onRestartMuxer, which passes its path to
                        // finishRecord.
                        if (recordTimeSecond >= recordAutoSaveTime) {
                            String videoPath = Constants.generateVideoName(Constants.getVideoPath(getApplicationContext()));
                            jpgDrawerView.restartMuxer(videoPath);
                            recordTimeSecond = 0;
                        }
                    }
                });

        orientationEventListener.enable();

        if (devices != null) {
            // After every successful CMD connection the SD card status is queried, and the record
            // button switches to its SD-card image when SDCardState is 1.
            devices.getCMDCommunicator().setConnectResultCallback(new ConnectResultCallback() {
                @Override
                public void onConnectSuccess(int callbackToken, String msg) {
                    devices.getCMDCommunicator().getRemoteSDCardStatus(false, 5, new CMDCommunicator.OnExecuteCMDResult() {
                        @Override
                        public void onResult(int resultCode, String errorMessage) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (devices.getCMDCommunicator().SDCardState == 1) {
                                        controlBarRecordVideo.setBackgroundResource(R.drawable.control_bar_record_video_sdcard);
                                    } else {
                                        controlBarRecordVideo.setBackgroundResource(R.drawable.control_bar_record_video);
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onConnectFail(int callbackToken, String msg) {

                }
            });

            devices.getRxTxCommunicator().setOnReceiveCallback(new RxTxCommunicator.OnReceiveCallback() {
                @Override
                public void onReceive(byte[] data) {
                }
            });
            devices.getRxTxCommunicator().setShouldReconnectTimes(-1);
            devices.getRxTxCommunicator().setAutoReconnect(true, -1);
            devices.getRxTxCommunicator().connect();

            // The setting frames are sent on a background thread so the sleeps do not block the
            // UI: it waits 500 ms after connect is called, then sends brightness, contrast and
            // saturation 300 ms apart.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The three 6-byte frames differ only in byte 3 and the stored value in byte
                    // 4; the byte cast keeps the low 8 bits of that value, so 300 would be sent as
                    // 44.
                    byte[] brightness = new byte[]{(byte) 0xcc, (byte) 0x5a, (byte) 0x01, (byte) 0x10, (byte) Constants.getVideoBrightness(getApplicationContext()), (byte) 0x00};
                    byte[] contrast = new byte[]{(byte) 0xcc, (byte) 0x5a, (byte) 0x01, (byte) 0x11, (byte) Constants.getVideoContrast(getApplicationContext()), (byte) 0x00};
                    byte[] saturation = new byte[]{(byte) 0xcc, (byte) 0x5a, (byte) 0x01, (byte) 0x12, (byte) Constants.getVideoSaturation(getApplicationContext()), (byte) 0x00};
                    // Each call writes the XOR of bytes 2 to 4 into byte 5, the last byte of the
                    // frame.
                    fillCheckSum(brightness, 2, 4, 5);
                    fillCheckSum(contrast, 2, 4, 5);
                    fillCheckSum(saturation, 2, 4, 5);
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    devices.getRxTxCommunicator().send(brightness);
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    devices.getRxTxCommunicator().send(contrast);
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    devices.getRxTxCommunicator().send(saturation);
                }
            }).start();

            // The CMD channel gets the remote command listener and its reconnect settings before
            // connect, and onPause disconnects it again.
            devices.getCMDCommunicator().setOnRemoteCMDListener(onRemoteCMDListener);
            devices.getCMDCommunicator().setShouldReconnectTimes(-1);
            devices.getCMDCommunicator().setAutoReconnect(true, 3);
            devices.getCMDCommunicator().connect();

            devices.getVideoCommunicator().setShouldReconnectTimes(-1);
            jpgDrawerView.setRender(0);
            jpgDrawerView.setKeepVideoRatio(true);
            devices.getVideoCommunicator().setPlaybackUrl(null);
            // A 5 second read-frame timeout is set on the communicator before it is handed to the
            // drawer and playback starts.
            devices.getVideoCommunicator().setReadFrameTimeOut(5 * 1000);
            jpgDrawerView.setVideoCommunicator(devices.getVideoCommunicator());
            // MediaCodec decoding is switched off unless the 1080P preview preference is set.
            if (!Constants.getIs1080PPreview(this)) {
                jpgDrawerView.setUsingMediaCodec(false);
            }
            jpgDrawerView.start();
        }
        // The overlay for a received device image is hidden on every resume.
        receiveImgContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * @param bytes      byte数组
     * @param from       从哪里开始
     * @param end        结束
     * @param checkIndex 把checkSum放到哪里去
     */
    public void fillCheckSum(byte[] bytes, int from, int end, int checkIndex) {
        // Computes the XOR of bytes[from] through bytes[end] inclusive, with the first byte
        // seeding the value, and stores it at checkIndex. For a brightness frame with 0x01 and
        // 0x10 at indices 2 and 3 and a value of 0x40, the result is 0x01 ^ 0x10 ^ 0x40 = 0x51.
        // When from is greater than end, 0 is stored.
        byte check = 0;
        for (int i = from; i <= end; i++) {
            if (i == from) {
                check = bytes[from];
            } else {
                check = (byte) (check ^ bytes[i]);
            }
        }
        bytes[checkIndex] = check;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In portrait the drawer rotation is set to 90; in landscape the value last set by the
        // orientation listener stays.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else {
            jpgDrawerView.setPhoneRotation(90);
        }

        // While recording, a configuration change restarts the recording: stop now and start again
        // 1 s later. The 1500 ms guard allows at most one restart in that window, so quick
        // successive changes do not stack restarts. Both calls use sentCMD true, so the device
        // receives a stop and then a start.
        if (controlBarRecordVideo.isChecked()) {
            if (System.currentTimeMillis() - lastConfigurationChangedTime > 1500) {
                lastConfigurationChangedTime = System.currentTimeMillis();
                toggleRecord(false, false);
                jpgDrawerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleRecord(true, false);
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (intervalTask != null) {
            intervalTask.dispose();
        }

        orientationEventListener.disable();
        // Playback stops here on every pause; the player itself is released only in onDestroy.
        jpgDrawerView.stopPlayback();

        if (devices != null) {
            devices.getRxTxCommunicator().setOnReceiveCallback(null);
            devices.getRxTxCommunicator().disconnect();
            devices.getCMDCommunicator().disconnect();
            // The button is unchecked programmatically, so onCheckedChanged does not act, and the
            // explicit toggleRecord call stops local recording and sends a stop command to the
            // device.
            controlBarRecordVideo.setChecked(false);
            toggleRecord(false, false);
            devices.getCMDCommunicator().setConnectResultCallback(null);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped in onPause. The player and the sounds are released only here, once.
        jpgDrawerView.release();
        mSoundPoll.release();
    }

    /**
     * Time of the last recording restart caused by a configuration change; it starts at 0, so the
     * first change always passes the 1500 ms check.
     */
    long lastConfigurationChangedTime = 0l;

    private void initView() {
        controlBarDefault = findViewById(R.id.control_bar_default);
        // An instance exists from the start so onBackPressed can check it; onClick replaces it
        // each time the menu opens.
        menuPopupWindows = new MenuPopupWindows(this);
        controlBarMenuButton = findViewById(R.id.control_bar_menu_button);
        controlBarMenuButton.setOnClickListener(this);

        controlBarAlbum = findViewById(R.id.control_bar_album);
        controlBarAlbum.setOnClickListener(this);

        controlBarTakePicture = findViewById(R.id.control_bar_take_picture);
        controlBarTakePicture.setOnClickListener(this);

        controlBarRecordVideo = findViewById(R.id.control_bar_record_video);
        // The record toggle has both listeners, but onClick has no case for its id, so recording
        // is driven by onCheckedChanged.
        controlBarRecordVideo.setOnCheckedChangeListener(this);
        controlBarRecordVideo.setOnClickListener(this);

        controlBarMirror = findViewById(R.id.control_bar_mirror);
        controlBarMirror.setOnCheckedChangeListener(this);

        jpgDrawerView = findViewById(R.id.jpg_drawer_view);

        controlBackground = findViewById(R.id.control_background);

        mMagnifySeekbar = findViewById(R.id.magnify_seekbar);

        receiveImg = findViewById(R.id.receive_img);
        receiveImgProgress = findViewById(R.id.receive_img_progress);
        receiveImgContainer = findViewById(R.id.receive_img_container);

        mControlBarRecordTimeText = findViewById(R.id.control_bar_record_time_text);

        mVideoContainer = findViewById(R.id.video_container);
        mSurfaceView = findViewById(R.id.surface_view);
        mControlBarDisplayModeBtn = findViewById(R.id.control_bar_display_mode_btn);
        mControlBarDisplayModeBtn.setOnClickListener(this);
        mControlBarDisplayTime = findViewById(R.id.control_bar_display_time);
        mControlBarDisplayTime.setOnCheckedChangeListener(this);

        mControlBarBattery = findViewById(R.id.control_bar_battery);

        mControlTakePhotoSuccessTips = findViewById(R.id.control_take_photo_success_tips);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The network dialog check runs only when a device handle exists.
        if (devices != null) {
            NetworkUtils.checkIfNeedShowDialog(this);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_bar_album:
                startActivity(new Intent(this, MediaSelectActivity.class));
                break;
            case R.id.control_bar_display_mode_btn:
                displayMode++;
                // Wraps the mode after 3, so pressing at mode 3 gives 4, which is reset to 0.
                if (displayMode >= 4) {
                    displayMode = 0;
                }
                jpgDrawerView.setDisplayMode(displayMode);
                break;
            case R.id.control_bar_menu_button:
                menuPopupWindows = new MenuPopupWindows(this);
                menuPopupWindows.showAtLocation(controlBackground, Gravity.LEFT, 0, 0);
                break;
            case R.id.control_bar_take_picture:
                // The local capture runs first and the device is then asked to take its own photo;
                // the pressed image lasts 700 ms here, against 500 ms for a remote request.
                takePhoto();

                controlBarTakePicture.setBackgroundResource(R.drawable.control_bar_take_picture_pressed);
                controlBarTakePicture.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controlBarTakePicture.setBackgroundResource(R.drawable.control_bar_take_picture);
                    }
                }, 700);
                if (devices != null) {
                    devices.getCMDCommunicator().remoteTakePhoto(false, 3, null);
                }
                // 播放快门声音
                mSoundPoll.play(shutterSoundID, 1, 1, 0, 0, 1);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first and leaves the activity only when no menu is showing.
        if (menuPopupWindows != null && menuPopupWindows.isShowing()) {
            menuPopupWindows.dismiss();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.control_bar_mirror:
                jpgDrawerView.setMirror(isChecked);
                break;
            case R.id.control_bar_display_time:
                jpgDrawerView.setDisplayTime(isChecked);
                break;
            case R.id.control_bar_record_video:
                // Only a real user press starts or stops recording here; programmatic setChecked
                // calls from remote commands, onPause and encoder errors do not re-enter
                // toggleRecord.
                if (buttonView.isPressed()) {
                    toggleRecord(isChecked, BGMPicker.isOpenBGMMode(this));
                }
                break;
        }
    }

    private void hideVirtualButtons() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideVirtualButtons();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            hideVirtualButtons();
        }
        // Every touch event, not only ACTION_DOWN, refreshes the idle time and shows the control
        // bar again.
        lastTouchScreenTime = System.currentTimeMillis();
        controlBarDefault.setVisibility(View.VISIBLE);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Registers a callback, then asks the device to send its photo. On finish the callback shows a
     * success toast at progress 100 and a failure toast at 0, shows none for other values, and
     * scans the path in every finished case. generatePhotoFileName supplies the local path where
     * the photo is saved.
     */
    private void receivePhoto() {
        if (devices != null) {
            CMDCommunicator cmdCommunicator = devices.getCMDCommunicator();
            cmdCommunicator.setReceiveRemotePhotoCallback(new CMDCommunicator.OnReceiveRemotePhotoCallback() {
                @Override
                public void onReceive(final int progress, final boolean isFinish, final String path) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinish) {
                                if (progress == 100) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.take_photo_success), Toast.LENGTH_SHORT).show();
                                } else if (progress == 0) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.take_photo_fail), Toast.LENGTH_SHORT).show();
                                }
                                MediaScannerConnection.scanFile(ControlActivity.this, new String[]{path}, null, null);
                            }
                        }
                    });
                }

                @Override
                public String generatePhotoFileName() {
                    return Constants.generatePicName(Constants.getPhotoPath(getApplicationContext()));
                }
            });
            cmdCommunicator.sendReceiveRemotePhotoCMD();
        }
    }


    /**
     * Decodes the file, scales each axis on its own to exactly width by height, and rewrites the
     * same path as a JPEG at quality 95. Turning 1280x720 into 640x480 uses scaleW 0.5 and scaleH
     * about 0.667, so the aspect ratio can change. If decoding returns null, the file is left as
     * it was.
     */
    private void resizeJPG(String str, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(str);
        if (bitmap != null) {
            float scaleW = (float) width / bitmap.getWidth();
            float scaleH = (float) height / bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(scaleW, scaleH);

            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            File file = new File(str);
            file.delete();
            try {
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                bitmap.recycle();
                scaledBitmap.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing happens while the drawer is not playing. The size falls back to 640x480 until the
     * drawer reports a video width, the frame is captured to a new photo path, and the media
     * scanner is asked to index that path.
     */
    private void takePhoto() {

        if (!jpgDrawerView.isPlaying()) {
            return;
        }

        int width = 640, height = 480;

        if (jpgDrawerView.getmVideoWidth() > 0) {
            width = jpgDrawerView.getmVideoWidth();
            height = jpgDrawerView.getmVideoHeight();
        }

        String str = Constants.generatePicName(Constants.getPhotoPath(this));
        jpgDrawerView.capture(str, width, height);
        MediaScannerConnection.scanFile(this, new String[]{str}, null, null);

        showTakePhotoSuccessTips();
    }

    private void showTakePhotoSuccessTips() {
        // When the tip is already visible, its pending hide is removed so the 3 second timer
        // starts over; two photos 2 s apart keep the tip visible until 3 s after the second one.
        if (mControlTakePhotoSuccessTips.getVisibility() == View.VISIBLE) {
            hideTakePhtoTipsHandler.removeCallbacksAndMessages(null);
        }

        mControlTakePhotoSuccessTips.setVisibility(View.VISIBLE);
        hideTakePhtoTipsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mControlTakePhotoSuccessTips.setVisibility(View.INVISIBLE);
            }
        }, 3000);
    }

    /**
     * 开始计数录像时间
     */
    private void startCountRecordTime() {
        // Disposing the running counter first keeps a second task from adding two seconds per tick
        // to recordTimeSecond.
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }

        mControlBarRecordTimeText.setText("00:00");
        mControlBarRecordTimeText.setVisibility(View.VISIBLE);

        countRecordTimeTask = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // The onResume timer resets the same counter after an automatic split, so
                        // the display starts again from 00:01 in the new file.
                        recordTimeSecond++;
                        mControlBarRecordTimeText.setText(secondToTime(recordTimeSecond));
                    }
                });
    }

    private void stopCountRecordTime() {
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }
        mControlBarRecordTimeText.setVisibility(View.INVISIBLE);
    }


    /**
     * Starts or stops recording and sends the matching command to the device.
     */
    private void toggleRecord(boolean start, boolean openBGM) {
        toggleRecord(start, openBGM, true);
    }

    private void toggleRecord(boolean start, boolean openBGM, boolean sentCMD) {
        // The stop path resets the counter, stops drawer recording, the counting display and any
        // background music, and notifies the device only when sentCMD is true.
        if (!start) {
            recordTimeSecond = 0;
            jpgDrawerView.stopRecord();
            stopCountRecordTime();
            BGMPicker.stopBGMPlaying(this);
            if (devices != null && sentCMD) {
                devices.getCMDCommunicator().remoteStopRecord(false, 5, null);
            }
        } else {
            recordTimeSecond = 0;
            // A start is refused while no video is playing, and the button is unchecked again.
            if (!jpgDrawerView.isPlaying()) {
                controlBarRecordVideo.setChecked(false);
                return;
            }

            if (openBGM) {
                if (!BGMPicker.playBGM(this)) {
                    Toast.makeText(this, getString(R.string.play_error_please_reset_bgm), Toast.LENGTH_SHORT).show();
                }
            }

            // The device is told to start before the storage check, and the low-space dialog only
            // warns, so recording goes on either way.
            if (devices != null && sentCMD) {
                devices.getCMDCommunicator().remoteStartRecord(false, 5, null);
            }

            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            long availableBytes = statFs.getAvailableBytes();
            // 500 * 1024 * 1024 is 524,288,000 bytes, which still fits in int arithmetic before
            // being widened to long.
            long minStorage = 500 * 1024 * 1024;
            if (availableBytes < minStorage) {
                new AlertDialog.Builder(this).setMessage(R.string.the_remaining_storage_space_of_your_device_is_less_than_500m_).setPositiveButton(R.string.ok, null).create().show();
            }

            startCountRecordTime();

            int width = 640, height = 480;

            if (jpgDrawerView.getmVideoWidth() > 0) {
                width = jpgDrawerView.getmVideoWidth();
                height = jpgDrawerView.getmVideoHeight();
            }

            // Recording uses 2048 * 1024 = 2,097,152 bits per second at 20 frames per second, with
            // the video size or the 640x480 fallback.
            int bitRate = 2048 * 1024;
            int frameRate = 20;
            String path = Constants.generateVideoName(Constants.getVideoPath(this));
            jpgDrawerView.startRecord(width,
                    height,
                    frameRate,
                    bitRate,
                    path,
                    new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {
                        @Override
                        public void onRestartMuxer(String newFilePath) {
                            finishRecord(newFilePath, openBGM);
                        }

                        @Override
                        public void onFinish(String filePath) {
                            finishRecord(filePath, openBGM);
                        }

                        @Override
                        public void onEncodingProcessNotFinishErro() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    controlBarRecordVideo.setChecked(false);
                                }
                            });
                        }

                        @Override
                        public void onEncoderErro(String message) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    controlBarRecordVideo.setChecked(false);
                                    Toast.makeText(ControlActivity.this, getString(R.string.record_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Formats seconds as zero-padded mm:ss without wrapping the minutes: 75 gives "01:15" and 3725
     * gives "62:05".
     */
    private static String secondToTime(long second) {
        StringBuilder builder = new StringBuilder();
        long min = second / 60;
        long sec = second % 60;
        if (min < 10) {
            builder.append("0");
        }
        builder.append(min);
        builder.append(":");
        if (sec < 10) {
            builder.append("0");
        }
        builder.append(sec);
        return builder.toString();
    }

    private void finishRecord(final String filePath, final boolean openBGM) {
        // Keeps the path of the most recently finished recording.
        videoFileName = filePath;
        if (!openBGM) {
            MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null);
        } else {
            //开启背景音乐时
            int index = filePath.lastIndexOf(".");
            // Inserts "_bgm" before the last dot, so "/v/a.mp4" becomes "/v/a_bgm.mp4" as the
            // output of the music mix.
            final String coverbgmVideoOutputPath = filePath.substring(0, index) + "_bgm" + filePath.substring(index);
            BGMPicker.coverVideoBGM(getApplication(),
                    filePath,
                    coverbgmVideoOutputPath,
                    new BGMPicker.CoverBGMCallback() {
                        @Override
                        public void onResult(boolean success, String message) {
                            // On success the mixed file replaces the original under the original
                            // name, so the scan below always uses filePath; on failure the partial
                            // output is deleted and the original without music is kept.
                            if (success) {
                                File oldFile = new File(filePath);
                                oldFile.delete();
                                new File(coverbgmVideoOutputPath).renameTo(oldFile);
                            } else {
                                new File(coverbgmVideoOutputPath).delete();
                            }
                            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, null);
                        }

                        @Override
                        public void onCancel() {
                            // A cancelled mix deletes its output, and the original recording is
                            // still scanned so it appears in the media store.
                            new File(coverbgmVideoOutputPath).delete();
                            MediaScannerConnection.scanFile(getApplication(), new String[]{filePath}, null, null);
                        }
                    });
        }
    }

}
