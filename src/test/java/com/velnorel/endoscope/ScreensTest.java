/*
 * Robolectric tests of the screens that work without the device stream: MainActivity's intro,
 * permission flow and side menu, HelpActivity, ImageSettingActivity and LanguageSettingActivity.
 * Each test builds its own activities. next() takes the next started intent off the shadow's
 * queue, so each call uses one up, and idle() moves the main looper's clock forward 1 s to run
 * delayed posts. answerPermissions takes the permission request that the activity started as an
 * intent and feeds a result back through receiveResult, as the system dialog would.
 */
package com.velnorel.endoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;


import com.velnorel.endoscope.activitys.ControlActivity;
import com.velnorel.endoscope.activitys.HelpActivity;
import com.velnorel.endoscope.activitys.ImageSettingActivity;
import com.velnorel.endoscope.activitys.LanguageSettingActivity;
import com.velnorel.endoscope.activitys.MediaSelectActivity;
import com.velnorel.endoscope.main_activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.Locale;

/** The screens that need no device: launch, permissions, side menu, help, image settings, language. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static void idle() {
        // Advances Robolectric's clock by 1 s, running every task due by then, such as the
        // half-second re-ask.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Intent next(Activity activity) {
        // Removes the intent it returns from the queue, and gives null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appStartPlaysTheIntroFullScreen() throws Exception {
        // The application's static circle background must exist before any screen uses it.
        assertNotNull(MyApplication.getCircleBG());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ShadowVideoView video = shadowOf((VideoView) main.findViewById(R.id.video_view));
        // The intro plays from the app's raw resource URI, and START shows that playback was
        // started.
        assertEquals("android.resource://com.velnorel.endoscope/" + R.raw.intro, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(main.getResources().openRawResource(R.raw.intro).available() > 0);
    }

    /** Answers the permission request that the last tap made, as the user would. */
    private static void answerPermissions(MainActivity main, boolean grant) {
        // In Robolectric, a permission request shows up as a started activity with
        // ACTION_REQUEST_PERMISSIONS.
        Intent request = next(main);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.CAMERA, names[0]);
        // A new int array holds zeros, which equal PERMISSION_GRANTED; granting also marks the
        // permissions granted in the shadow application so later checks pass.
        int[] results = new int[names.length];
        if (grant) {
            shadowOf(main.getApplication()).grantPermissions(names);
        } else {
            // Denying grants nothing and reports every name as denied.
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void playAsksForPermissionsAndOpensControlOnlyWhenGranted() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.play_btn).performClick();
        // After a denial, no screen opens and the main screen stays.
        answerPermissions(main, false);
        assertNull(next(main));
        assertFalse(main.isFinishing());

        // The video's end asks again after half a second.
        shadowOf((VideoView) main.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        idle();
        answerPermissions(main, true);
        // Once granted, the control screen opens and the main screen finishes.
        assertEquals(ControlActivity.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void sideMenuShowsVersionDimsAndOpensEachScreen() {
        // Each menu item id is paired with the screen it must open; null marks the products item,
        // which only shows a toast.
        Object[][] items = {{R.id.choose_language, LanguageSettingActivity.class}, {R.id.settings, ImageSettingActivity.class},
                {R.id.menu_item_album, MediaSelectActivity.class}, {R.id.helper, HelpActivity.class}, {R.id.products, null}};
        for (Object[] item : items) {
            // A new main screen for each item, because picking an item opens another screen.
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            main.findViewById(R.id.main_menu_btn).performClick();
            PopupWindow menu = shadowOf(main.getApplication()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            // The window is dimmed to half alpha while the menu shows.
            assertEquals(0.5f, main.getWindow().getAttributes().alpha, 0f);
            View content = menu.getContentView();
            assertEquals("APP Version:V1.0.0", ((TextView) content.findViewById(R.id.app_version_name)).getText().toString());
            content.findViewById((Integer) item[0]).performClick();
            if (item[1] == null) {
                assertEquals(main.getString(R.string.our_products_are_continuously_updated_please_pay_attention), ShadowToast.getTextOfLatestToast());
                // Back closes the menu and restores full alpha, without finishing the screen.
                main.onBackPressed();
                assertFalse(menu.isShowing());
                assertEquals(1f, main.getWindow().getAttributes().alpha, 0f);
                assertFalse(main.isFinishing());
            } else {
                assertEquals(((Class<?>) item[1]).getName(), next(main).getComponent().getClassName());
            }
        }
    }

    @Test
    public void helpShowsEachAnswerAndBackClosesItFirst() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        int[] questions = {R.id.question_01, R.id.question_02, R.id.question_03, R.id.question_04, R.id.question_05, R.id.question_06};
        // Answers are listed in the same order as their questions.
        int[] answers = {R.string.confirm_that_the_mobile_phone_is_connected_to_the_wifi_hotspot_network_and_restart_the_app_again,
                R.string.the_clearest_distance_1_5_2cm_when_watching_or_shooting_the_camera_should_be_1_5cm_away,
                R.string.is_there_any_interference_between_the_stability_of_wifi_connection_and_your_mobile_phone_and_wifi_environment,
                R.string.plug_in_type_the_ear_scoop_and_other_tools_can_be_directly_inserted_into_the_front_end_of_the_lens,
                R.string.select_yes_to_connect_to_the_wifi_network_only_for_this_product,
                R.string._1_please_read_the_instruction_carefully_before_using};
        View container = help.findViewById(R.id.help_content_container);
        for (int i = 0; i < questions.length; i++) {
            help.findViewById(questions[i]).performClick();
            assertEquals(help.getString(answers[i]), ((TextView) help.findViewById(R.id.help_content_text)).getText().toString());
            assertEquals(View.VISIBLE, container.getVisibility());
            // Back first closes the open answer; idling lets the hiding finish.
            help.onBackPressed();
            idle();
            assertEquals(View.INVISIBLE, container.getVisibility());
            assertFalse(help.isFinishing());
        }
        // With no answer open, back finishes the screen.
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void imageSettingsShowStoredValuesAndStepThemWithinTheEnds() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Brightness starts at 0, the lower end, so stepping it down later shows the clamp.
        Constants.setRecordAutoSaveTime(context, 5);
        Constants.setVideoBrightness(context, 0);
        Constants.setVideoContrast(context, 7);
        Constants.setVideoSaturation(context, 9);
        ImageSettingActivity settings = Robolectric.setupActivity(ImageSettingActivity.class);
        int[][] sliders = {
                {R.id.record_time_seekbar, R.id.record_auto_save_time_text, R.id.record_time_add, R.id.record_time_reduce},
                {R.id.video_brightness_seekbar, R.id.video_brightness_text, R.id.video_brightness_add, R.id.video_brightness_reduce},
                {R.id.video_contrast_seekbar, R.id.video_contrast_text, R.id.video_contrast_add, R.id.video_contrast_reduce},
                {R.id.video_saturation_seekbar, R.id.video_saturation_text, R.id.video_saturation_add, R.id.video_saturation_reduce}};
        int[] stored = {5, 0, 7, 9};
        for (int i = 0; i < sliders.length; i++) {
            TextView text = settings.findViewById(sliders[i][1]);
            assertEquals(String.valueOf(stored[i]), text.getText().toString());
            // One step up, then two steps down: 5 goes 6 then 4, 7 goes 8 then 6, 9 goes 10 then
            // 8, and brightness goes 0 then 1 then 0, where the second step down is held at 0.
            settings.findViewById(sliders[i][2]).performClick();
            assertEquals(String.valueOf(stored[i] + 1), text.getText().toString());
            settings.findViewById(sliders[i][3]).performClick();
            settings.findViewById(sliders[i][3]).performClick();
        }
        assertEquals(4, Constants.getRecordAutoSaveTime(context));
        assertEquals(0, Constants.getVideoBrightness(context));
        assertEquals(6, Constants.getVideoContrast(context));
        assertEquals(8, Constants.getVideoSaturation(context));

        SeekBar record = settings.findViewById(R.id.record_time_seekbar);
        // Already at the maximum, one more step up keeps the stored value at the maximum.
        record.setProgress(record.getMax());
        settings.findViewById(R.id.record_time_add).performClick();
        assertEquals(record.getMax(), Constants.getRecordAutoSaveTime(context));
    }

    @Test
    public void languageChoiceIsSavedAndShownAndBackOpensMain() {
        LanguageSettingActivity language = Robolectric.setupActivity(LanguageSettingActivity.class);
        // Choosing German saves the locale and reopens the language screen so it shows in German.
        language.findViewById(R.id.language_german).performClick();
        assertEquals(Locale.GERMAN, Constants.loadLocale(language));
        Intent reopen = next(language);
        assertEquals(LanguageSettingActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue(language.isFinishing());

        // The reopened screen is built from the intent it was given and now reads German strings.
        LanguageSettingActivity german = Robolectric.buildActivity(LanguageSettingActivity.class, reopen).setup().get();
        assertEquals("Sprache", german.getString(R.string.language));
        // Choosing the language already in use neither reopens nor finishes the screen.
        german.findViewById(R.id.language_german).performClick();
        assertNull(next(german));
        assertFalse(german.isFinishing());
        german.onBackPressed();
        // Back from the language screen opens the main screen.
        assertEquals(MainActivity.class.getName(), next(german).getComponent().getClassName());
    }
}
