/*
 * Application entry point that installs multidex in attachBaseContext. onCreate then starts Bugly
 * crash reporting, decodes the control circle background bitmap once into a static field for
 * getCircleBG, and sets RxJava's global error handler.
 */
package com.velnorel.endoscope;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

public class MyApplication extends Application{
    private static final String TAG = "MyApplication";
    private static Bitmap circleBg;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        // Decoded once per process and shared; getCircleBG returns null if called before onCreate
        // has run.
        circleBg = BitmapFactory.decodeResource(getResources(), R.drawable.control_circle_bg);

        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throw new RuntimeException(throwable.getMessage());
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // RxJava holds a single global error handler, so this one, set last, is the one in effect:
        // undeliverable errors are only logged instead of being rethrown.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e(TAG, "throwable=" + throwable.getMessage());
            }
        });
    }

    public static Bitmap getCircleBG(){
        return circleBg;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
