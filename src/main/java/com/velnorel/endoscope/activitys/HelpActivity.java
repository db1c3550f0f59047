/*
 * Help screen listing six questions; tapping one slides its answer into an overlay panel. The back
 * button and system back either close the panel or, when no panel is visible, finish the activity.
 * showContent performs both the slide-in and the slide-out. The visibility of the panel container
 * is the only state that decides what back does.
 */
package com.velnorel.endoscope.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnorel.endoscope.R;

import qiu.niorgai.StatusBarCompat;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    private FrameLayout mQuestion01;
    private Button mBackBtn;
    private FrameLayout mQuestion02;
    private FrameLayout mQuestion03;
    private FrameLayout mQuestion04;
    private FrameLayout mQuestion05;
    private FrameLayout mQuestion06;
    private TextView mHelpContentText;
    private ScrollView mHelpContentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary));

        initView();
    }

    private void initView() {
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mQuestion01 = findViewById(R.id.question_01);
        mQuestion01.setOnClickListener(this);
        mQuestion02 = findViewById(R.id.question_02);
        mQuestion02.setOnClickListener(this);
        mQuestion03 = findViewById(R.id.question_03);
        mQuestion03.setOnClickListener(this);
        mQuestion04 = findViewById(R.id.question_04);
        mQuestion04.setOnClickListener(this);
        mQuestion05 = findViewById(R.id.question_05);
        mQuestion05.setOnClickListener(this);
        mQuestion06 = findViewById(R.id.question_06);
        mQuestion06.setOnClickListener(this);

        mHelpContentText = findViewById(R.id.help_content_text);
        // The answer text and its container get the listener too, which makes them clickable so
        // they take taps on the open panel. onClick has no case for either, so such taps do
        // nothing.
        mHelpContentText.setOnClickListener(this);

        mHelpContentContainer = findViewById(R.id.help_content_container);
        mHelpContentContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                // While the panel is shown, back hides it rather than leaving the screen.
                if(mHelpContentContainer.getVisibility() != View.VISIBLE) {
                    finish();
                }else{
                    showContent(false, "");
                }
                break;
            case R.id.question_01:
                showContent(true, getString(R.string.confirm_that_the_mobile_phone_is_connected_to_the_wifi_hotspot_network_and_restart_the_app_again));
                break;
            case R.id.question_02:
                showContent(true, getString(R.string.the_clearest_distance_1_5_2cm_when_watching_or_shooting_the_camera_should_be_1_5cm_away));
                break;
            case R.id.question_03:
                showContent(true, getString(R.string.is_there_any_interference_between_the_stability_of_wifi_connection_and_your_mobile_phone_and_wifi_environment));
                break;
            case R.id.question_04:
                showContent(true, getString(R.string.plug_in_type_the_ear_scoop_and_other_tools_can_be_directly_inserted_into_the_front_end_of_the_lens));
                break;
            case R.id.question_05:
                showContent(true, getString(R.string.select_yes_to_connect_to_the_wifi_network_only_for_this_product));
                break;
            case R.id.question_06:
                showContent(true, getString(R.string._1_please_read_the_instruction_carefully_before_using));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // System back follows the same rule as the back button, so both paths must stay in step if
        // either changes.
        if(mHelpContentContainer.getVisibility() != View.VISIBLE) {
            finish();
        }else{
            showContent(false, "");
        }
    }

    private void showContent(boolean visible, String content) {
        // Stops any slide-in still running on the text, so a new answer or a close starts from a
        // settled view.
        mHelpContentText.clearAnimation();

        if (visible) {
            mHelpContentText.setText(content);
            // The container must be visible before the animation starts, or the text would slide
            // in unseen.
            mHelpContentContainer.setVisibility(View.VISIBLE);
            Animation screenAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in);
            mHelpContentText.startAnimation(screenAnim);
        } else{
            // The slide-out runs on the whole container, whereas the slide-in ran only on the
            // text.
            Animation screenOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out);
            screenOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The container is hidden only when the animation ends, so it stays VISIBLE
                    // during the slide-out. A back press in that time calls showContent(false)
                    // again rather than finishing.
                    mHelpContentContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mHelpContentContainer.startAnimation(screenOutAnim);
        }
    }

}
