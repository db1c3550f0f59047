/*
 * Lets the user adjust four numeric settings: record auto-save time, video brightness, contrast
 * and saturation. Each one has a seek bar flanked by reduce and add views. initView registers each
 * bar's change listener before setting the bar's progress from Constants. From then on, every
 * progress change, whether from a drag, a button tap or that initial setProgress, updates the
 * bar's label and passes the new value back to Constants. onClick turns add and reduce taps into
 * one-step progress changes, so they go through the same listener and are stored the same way.
 */
package com.velnorel.endoscope.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.endoscope.BaseActivity;
import com.velnorel.endoscope.Constants;
import com.velnorel.endoscope.R;

import qiu.niorgai.StatusBarCompat;

/**
 * Each of the four settings owns a label, a seek bar and add/reduce views. The bar is the only
 * holder of the current value, and its label and the Constants value are updated solely from the
 * bar's change listener.
 */
public class ImageSettingActivity extends BaseActivity implements View.OnClickListener {
    private Button mBackBtn;
    private TextView mRecordTimeText;
    private SeekBar mRecordTimeSeekbar;
    private View mRecordTimeAdd;
    private View mRecordTimeReduce;

    private TextView mVideoBrightnessText;
    private SeekBar mVideoBrightnessSeekbar;
    private View mVideoBrightnessAdd;
    private View mVideoBrightnessReduce;

    private TextView mVideoContrastText;
    private SeekBar mVideoContrastSeekbar;
    private View mVideoContrastAdd;
    private View mVideoContrastReduce;

    private TextView mVideoSaturationText;
    private SeekBar mVideoSaturationSeekbar;
    private View mVideoSaturationAdd;
    private View mVideoSaturationReduce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_setting);
    StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary));
        // Must run after setContentView, because every findViewById in initView needs the inflated
        // layout.
        initView();
    }

    private void initView() {
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);

        mRecordTimeText = findViewById(R.id.record_auto_save_time_text);
        mRecordTimeReduce = findViewById(R.id.record_time_reduce);
        mRecordTimeReduce.setOnClickListener(this);
        mRecordTimeSeekbar = findViewById(R.id.record_time_seekbar);
        mRecordTimeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The fromUser flag is ignored, so drags, add/reduce steps and the initial
                // setProgress below all write the value through to Constants.
                mRecordTimeText.setText(String.valueOf(i));
                Constants.setRecordAutoSaveTime(getApplicationContext(), i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Called after the listener is registered. When the stored value differs from the bar's
        // current progress, onProgressChanged runs, shows the value in the label and hands the
        // same value straight back to Constants.
        mRecordTimeSeekbar.setProgress(Constants.getRecordAutoSaveTime(getApplicationContext()));
        mRecordTimeAdd = findViewById(R.id.record_time_add);
        mRecordTimeAdd.setOnClickListener(this);

        mVideoBrightnessText = findViewById(R.id.video_brightness_text);
        mVideoBrightnessReduce = findViewById(R.id.video_brightness_reduce);
        mVideoBrightnessReduce.setOnClickListener(this);
        mVideoBrightnessSeekbar = findViewById(R.id.video_brightness_seekbar);
        mVideoBrightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mVideoBrightnessText.setText(String.valueOf(i));
                // The anonymous listener has no context of its own, so it takes the application
                // context from the enclosing activity.
                Constants.setVideoBrightness(ImageSettingActivity.this.getApplicationContext(), i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Same order as for record time: listener first, then the stored brightness, so the label
        // reflects a loaded value that differs from the layout's progress.
        mVideoBrightnessSeekbar.setProgress(Constants.getVideoBrightness(getApplicationContext()));
        mVideoBrightnessAdd = findViewById(R.id.video_brightness_add);
        mVideoBrightnessAdd.setOnClickListener(this);

        mVideoContrastText = findViewById(R.id.video_contrast_text);
        mVideoContrastReduce = findViewById(R.id.video_contrast_reduce);
        mVideoContrastReduce.setOnClickListener(this);
        mVideoContrastSeekbar = findViewById(R.id.video_contrast_seekbar);
        mVideoContrastSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mVideoContrastText.setText(String.valueOf(i));
                Constants.setVideoContrast(ImageSettingActivity.this.getApplicationContext(), i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Listener first, then the stored contrast, as for the other bars.
        mVideoContrastSeekbar.setProgress(Constants.getVideoContrast(getApplicationContext()));
        mVideoContrastAdd = findViewById(R.id.video_contrast_add);
        mVideoContrastAdd.setOnClickListener(this);

        mVideoSaturationText = findViewById(R.id.video_saturation_text);
        mVideoSaturationReduce = findViewById(R.id.video_saturation_reduce);
        mVideoSaturationReduce.setOnClickListener(this);
        mVideoSaturationSeekbar = findViewById(R.id.video_saturation_seekbar);
        mVideoSaturationSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mVideoSaturationText.setText(String.valueOf(i));
                Constants.setVideoSaturation(getApplicationContext(), i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Listener first, then the stored saturation, as for the other bars.
        mVideoSaturationSeekbar.setProgress(Constants.getVideoSaturation(getApplicationContext()));
        mVideoSaturationAdd = findViewById(R.id.video_saturation_add);
        mVideoSaturationAdd.setOnClickListener(this);
    }


    /**
     * Each add or reduce tap asks its bar for one more or one less than its current progress.
     * SeekBar.setProgress clamps to the bar's range, so a reduce tap at the minimum asks for
     * minimum minus one and is held at the minimum. Because the value does not change, no change
     * event follows and nothing is passed to Constants.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Closing needs no save step, because every change was already passed to Constants
                // as it happened.
                finish();
                break;
            case R.id.record_time_add:
                mRecordTimeSeekbar.setProgress(mRecordTimeSeekbar.getProgress() + 1);
                break;
            case R.id.record_time_reduce:
                mRecordTimeSeekbar.setProgress(mRecordTimeSeekbar.getProgress() - 1);
                break;
            case R.id.video_brightness_add:
                mVideoBrightnessSeekbar.setProgress(mVideoBrightnessSeekbar.getProgress() + 1);
                break;
            case R.id.video_brightness_reduce:
                mVideoBrightnessSeekbar.setProgress(mVideoBrightnessSeekbar.getProgress() - 1);
                break;
            case R.id.video_contrast_add:
                mVideoContrastSeekbar.setProgress(mVideoContrastSeekbar.getProgress() + 1);
                break;
            case R.id.video_contrast_reduce:
                mVideoContrastSeekbar.setProgress(mVideoContrastSeekbar.getProgress() - 1);
                break;
            case R.id.video_saturation_add:
                mVideoSaturationSeekbar.setProgress(mVideoSaturationSeekbar.getProgress() + 1);
                break;
            case R.id.video_saturation_reduce:
                mVideoSaturationSeekbar.setProgress(mVideoSaturationSeekbar.getProgress() - 1);
                break;
        }
    }
}
