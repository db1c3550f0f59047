/*
 * Static helpers that build the folders and file names for captured photos and videos, and read
 * and write the app's settings. The storage path depends on the Android version and on whether the
 * app still uses legacy external storage. The name generators take such a path, create the folder
 * if needed and append a time-stamped name. Each setting is one key in the private "table"
 * preferences file, except the chosen locale, which has its own "locale" file. Each getter
 * supplies the default used until its setter has run, and each setter writes synchronously with
 * commit.
 */
package com.velnorel.endoscope;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Constants {
    /**
     * Under scoped storage (Android 10 or later without legacy mode) the app-specific Pictures
     * folder is used. Otherwise the path is a WiFi/Photo folder at the root of shared external
     * storage. Both branches end with a separator because generatePicName appends the file name
     * directly.
     */
    public static String getPhotoPath(Context context) {
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
            path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator;
        } else {
            path = Environment.getExternalStorageDirectory() + File.separator + "WiFi" + File.separator + "Photo" + File.separator;
        }
        return path;
    }

    /**
     * Same choice as getPhotoPath, using the app-specific Movies folder or WiFi/Video on shared
     * storage.
     */
    public static String getVideoPath(Context context) {
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
            path = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + File.separator;
        } else {
            path = Environment.getExternalStorageDirectory() + File.separator + "WiFi" + File.separator + "Video" + File.separator;
        }
        return path;
    }

    /**
     * Expects dir to end with a separator, as the path getters return, because the name is
     * concatenated without one. The result has the form dir + pic_yyyyMMdd_HHmmss_N.jpg, where N
     * is 0 to 9999. The random part makes a shared name for two shots in the same second unlikely,
     * not impossible.
     */
    public static String generatePicName(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            //文件夹是否已经存在
            file.mkdirs();
            // 目录不存在 则创建该目录
        }
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        int rand = new Random().nextInt(10000);
        return dir + "pic_" + formatter.format(date) + "_" + rand + ".jpg";
    }

    /**
     * Same scheme as generatePicName with a video_ prefix and an .mp4 extension. The folder is
     * created here, so callers can pass a fresh path from getVideoPath.
     */
    public static String generateVideoName(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            //文件夹是否已经存在
            file.mkdirs();
            // 目录不存在 则创建该目录
        }
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        int rand = new Random().nextInt(10000);
        return dir + "video_" + formatter.format(date) + "_" + rand + ".mp4";
    }

    /**
     * Defaults to true, so parameter saving stays on until it is turned off.
     */
    public static boolean getIsAutoSaveParams(Context context) {
        return context.getSharedPreferences("table", Context.MODE_PRIVATE).getBoolean("is_auto_save_params", true);
    }

    public static void setIsAutoSaveParams(Context context, boolean autoSave) {
        // commit blocks until the write is stored, and its success flag is ignored here. Every
        // setter in this class does the same.
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putBoolean("is_auto_save_params", autoSave).commit();
    }

    //1080P预览
    public static boolean getIs1080PPreview(Context context) {
        // The 1080p and 720p flags are separate keys with opposite defaults, 1080p off and 720p
        // on. Neither setter clears the other, so a caller choosing one resolution must set both.
        return context.getSharedPreferences("table", Context.MODE_PRIVATE).getBoolean("is1080p", false);
    }

    public static void setIs1080PPreview(Context context,boolean is1080P) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putBoolean("is1080p", is1080P).commit();
    }

    //720P预览
    public static boolean getIs720PPreview(Context context) {
        return context.getSharedPreferences("table", Context.MODE_PRIVATE).getBoolean("is720p", true);
    }

    public static void setIs720PPreview(Context context,boolean is720P) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putBoolean("is720p", is720P).commit();
    }

    //右手模式
    public static boolean getIsRightHandMode(Context context) {
        return context.getSharedPreferences("table", Context.MODE_PRIVATE).getBoolean("is_right_hand_mode", false);
    }

    public static void setIsRightHandMode(Context context,boolean isRightHandMode) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putBoolean("is_right_hand_mode", isRightHandMode).commit();
    }

    public static boolean getIsRotateVideo(Context context) {
        return  context.getSharedPreferences("table", Context.MODE_PRIVATE).getBoolean("is_rotate_video", false);
    }

    public static void setIsRotateVideo(Context context,boolean isRotateVideo) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putBoolean("is_rotate_video", isRotateVideo).commit();
    }

    public static boolean getIsRotateDegree180(Context context) {
        // rotate_180 defaults to true, unlike the other rotation-related flags, which default to
        // false.
        return context.getSharedPreferences("table", Context.MODE_PRIVATE).getBoolean("rotate_180", true);
    }

    public static void setIsRotateDegree180(Context context,boolean degree180) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putBoolean("rotate_180", degree180).commit();
    }

    public static boolean getIsGravitySensorRotatingScreen(Context context) {
        return context.getSharedPreferences("table", Context.MODE_PRIVATE).getBoolean("is_gravity_sensor_rotating_screen", false);
    }

    public static void setIsGravitySensorRotatingScreen(Context context,boolean isRotatingScreen) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putBoolean("is_gravity_sensor_rotating_screen", isRotatingScreen).commit();
    }

    public static String getSelectedModel(Context context) {
        return context.getSharedPreferences("table", Context.MODE_PRIVATE).getString("selected_model", "");
    }

    public static void setSelectedModel(Context context,String model) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putString("selected_model", model).commit();
    }

    /**
     * The yaw, roll and pitch slider levels each start at 0 and are stored as given, without any
     * range check.
     */
    public static int getYawSliderLevel(Context context) {
        return context.getSharedPreferences("table", Context.MODE_PRIVATE).getInt("yaw_slider_level", 0);
    }

    public static void setYawSliderLevel(Context context,int level) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putInt("yaw_slider_level", level).commit();
    }

    public static int getRollSliderLevel(Context context) {
        return context.getSharedPreferences("table", Context.MODE_PRIVATE).getInt("roll_slider_level", 0);
    }

    public static void setRollSliderLevel(Context context,int level) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putInt("roll_slider_level", level).commit();
    }

    public static int getPitchSliderLevel(Context context) {
        return context.getSharedPreferences("table", Context.MODE_PRIVATE).getInt("pitch_slider_level", 0);
    }

    public static void setPitchSliderLevel(Context context,int level) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit().putInt("pitch_slider_level", level).commit();
    }

    /**
     * Only language and country are kept; a locale's variant or script is dropped, so loadLocale
     * rebuilds it from these two parts.
     */
    public static void saveLocale(Context context, Locale locale) {
        SharedPreferences sp = context.getSharedPreferences("locale", Context.MODE_PRIVATE);
        sp.edit().putString("language", locale.getLanguage()).putString("country", locale.getCountry()).commit();
    }

    /**
     * Returns null when no language has been saved, so callers must handle null. A saved empty
     * country gives a language-only locale.
     */
    public static Locale loadLocale(Context context) {
        SharedPreferences sp = context.getSharedPreferences("locale", Context.MODE_PRIVATE);
        String language = sp.getString("language", "");
        String country = sp.getString("country", "");
        return TextUtils.isEmpty(language) ? null : new Locale(language, country);
    }

    public static void setRecordAutoSaveTime(Context context, int autoSaveTime){
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit()
                .putInt("record_auto_save_time", autoSaveTime).commit();
    }

    /**
     * The record auto-save time and the brightness, contrast and saturation values all read back
     * as 1 until they are first set.
     */
    public static int getRecordAutoSaveTime(Context context){
        return context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getInt("record_auto_save_time", 1);
    }

    public static void setVideoBrightness(Context context, int brightness){
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit()
                .putInt("video_brightness", brightness).commit();
    }

    public static int getVideoBrightness(Context context){
        return context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getInt("video_brightness", 1);
    }

    public static void setVideoContrast(Context context, int contrast){
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit()
                .putInt("video_contrast", contrast).commit();
    }

    public static int getVideoContrast(Context context){
        return context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getInt("video_contrast", 1);
    }

    public static void setVideoSaturation(Context context, int saturation){
        context.getSharedPreferences("table", Context.MODE_PRIVATE).edit()
                .putInt("video_saturation", saturation).commit();
    }

    public static int getVideoSaturation(Context context){
        return context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getInt("video_saturation", 1);
    }
}
