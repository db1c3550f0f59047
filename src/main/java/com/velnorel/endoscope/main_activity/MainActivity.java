/*
 * Plays a bundled intro video full screen, then opens ControlActivity and finishes itself, either
 * when the video ends or when the play button is tapped. Before leaving, it requests camera
 * permission, and on older systems storage permissions as well. While resumed, it listens for
 * connectivity broadcasts, re-initialising the shared device through DevicesUtil and connecting
 * both of its communicators. The device kept in a field loses its receive callback on pause and is
 * disconnected when the activity finishes, after which DevicesUtil releases the devices. A side
 * menu from MenuPopupWindows opens from the menu button and is closed first by Back.
 */
package com.velnorel.endoscope.main_activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.endoscope.BaseActivity;
import com.velnorel.endoscope.DevicesUtil;
import com.velnorel.endoscope.R;
import com.velnorel.endoscope.activitys.ControlActivity;

import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private Button mPlayBtn;
    private MenuPopupWindows menuPopupWindows;
    private Button mMainMenuBtn;
    /**
     * Assigned only by the connectivity receiver, so it stays null until a broadcast yields a
     * device, and the blocks in onResume, onPause and finish skip it until then.
     */
    private Devices devices;
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏显示，去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window changes must come before setContentView, because requesting a window feature
        // after content has been set throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        initView();
        // Points at the raw resource inside the app package, so the clip plays straight from the
        // installed APK.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);
        mVideoView.setVideoURI(video);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Fills the view and crops the overflow instead of letterboxing the clip.
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Waits 500 ms after the clip ends, then runs the same permission flow the play
                // button uses.
                mVideoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startControlActivity();
                    }
                },500);
            }
        });
    }

    private void initView() {
        mPlayBtn = findViewById(R.id.play_btn);
        mPlayBtn.setOnClickListener(this);
        // Built once and reused on every menu tap; the constructor measures the screen width.
        menuPopupWindows = new MenuPopupWindows(this);
        mMainMenuBtn = findViewById(R.id.main_menu_btn);
        mMainMenuBtn.setOnClickListener(this);
        mVideoView = findViewById(R.id.video_view);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_btn:
                startControlActivity();
                break;
            case R.id.main_menu_btn:
                // Shown at the left edge of the window that holds the play button; showing it also
                // dims this activity.
                menuPopupWindows.showAtLocation(mPlayBtn, Gravity.LEFT, 0, 0);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open menu takes the first Back press; only a later press leaves the activity.
        if (menuPopupWindows != null && menuPopupWindows.isShowing()) {
            menuPopupWindows.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    private void startControlActivity() {
        // DevicesUtil keeps a current device; it is initialised only when none exists yet.
        if (DevicesUtil.getCurrentConnectDevices() == null) {
            DevicesUtil.initDevices(this.getApplicationContext());
        }
        DevicesUtil.getCurrentConnectDevices();
        String[] permission = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        // On API 33 and above, the list is replaced by camera alone; below that, all three
        // permissions are requested.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            permission = new String[]{
                    Manifest.permission.CAMERA
            };
        }
        Acp.getInstance(this).request(new AcpOptions.Builder(this)
                        .setPermissions(permission)
                        .build(),
                new AcpListener() {
                    @Override
                    public void onGranted() {
                        // The control screen replaces this one, and the finish override below then
                        // stops the heartbeat, disconnects and releases the devices.
                        Intent intent = new Intent(MainActivity.this, ControlActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                    }
                });
    }

    private void showOpenGPSDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.open_location))
                .setMessage(getString(R.string.we_need_to_known_the_devices_you_connectting_to))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent1);
                    }
                }).show();
    }

    /**
     * Returns true when either the GPS or the network location provider is enabled, and false only
     * when both are off.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps||network;
    }


    /**
     * On each connectivity broadcast, re-initialises the devices and stores the current one, then
     * connects both of its communicators if one exists.
     */
    private final BroadcastReceiver networkChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DevicesUtil.initDevices(MainActivity.this.getApplicationContext());
            devices = DevicesUtil.getCurrentConnectDevices();
            if (devices != null) {
                // A callback is installed before connect so that received buffers have a handler
                // from the start.
                devices.getRxTxCommunicator().setOnReceiveCallback(new RxTxCommunicator.OnReceiveCallback() {
                    @Override
                    public void onReceive(byte[] buffer) {
                    }
                });
                devices.getRxTxCommunicator().connect();
                devices.getCMDCommunicator().connect();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with the unregister in onPause, so the receiver only runs while the activity is
        // in the foreground. CONNECTIVITY_ACTION is sticky, so registering can deliver the last
        // broadcast at once.
        registerReceiver(networkChangeListener, filter);
        if (devices != null) {
            devices.getRxTxCommunicator().setOnReceiveCallback(new RxTxCommunicator.OnReceiveCallback() {
                @Override
                public void onReceive(byte[] buffer) {
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paused here and started again in onResume, so the video continues when the user returns.
        mVideoView.pause();
        unregisterReceiver(networkChangeListener);
        if (devices != null) {
            // Detaches the receive callback from the device while the activity is not visible.
            devices.getRxTxCommunicator().setOnReceiveCallback(null);
        }
    }

    @Override
    public void finish() {
        // Runs on every finish, including the permission-granted path; the heartbeat is stopped
        // before disconnecting, and devices are released even when the field is null.
        super.finish();
        if (devices != null) {
            devices.getRxTxCommunicator().stopSendHeartBeatPackage();
            devices.getRxTxCommunicator().disconnect();
        }
        DevicesUtil.releaseDevices();
    }
}
