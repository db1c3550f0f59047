/*
 * Shows a slide-in side menu that is 70% of the screen wide and full height, and dims the host
 * activity's window while it is open. Each entry starts another screen; the language entry also
 * finishes the host, and the products entry only shows a toast. The footer shows the app's version
 * name, read from the package manager.
 */
package com.velnorel.endoscope.main_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velnorel.endoscope.R;
import com.velnorel.endoscope.activitys.HelpActivity;
import com.velnorel.endoscope.activitys.ImageSettingActivity;
import com.velnorel.endoscope.activitys.LanguageSettingActivity;
import com.velnorel.endoscope.activitys.MediaSelectActivity;

public class MenuPopupWindows extends PopupWindow implements View.OnClickListener {
    /**
     * The host activity is used to start screens, to finish itself on a language change and to
     * have its window alpha changed.
     */
    private final Activity context;
    private FrameLayout mProducts;
    private FrameLayout mUsage;
    private FrameLayout mHelper;
    private FrameLayout mChooseLanguage;
    private FrameLayout mMenuItemAlbum;
    private TextView mAppVersionName;

    public MenuPopupWindows(Activity context) {
        this.context = context;
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        View view = LayoutInflater.from(context).inflate(R.layout.popup_windows_menu, null);
        setContentView(view);
        // For example, a 1080 px wide screen gives a menu 756 px wide.
        setWidth((int) (screenWidth * 0.7f));
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Touching outside the menu dismisses it, which goes through the dismiss override and so
        // restores the host's opacity.
        setOutsideTouchable(true);
        initView(view);
        // If the version lookup fails, the concatenation gives the text APP Version:Vnull.
        mAppVersionName.setText("APP Version:V" + getVersionName(context));
        setAnimationStyle(R.style.slide_animation);
    }

    private void initView(View view) {
        mChooseLanguage = view.findViewById(R.id.choose_language);
        mChooseLanguage.setOnClickListener(this);
        mUsage = view.findViewById(R.id.settings);
        mUsage.setOnClickListener(this);
        mMenuItemAlbum = view.findViewById(R.id.menu_item_album);
        mMenuItemAlbum.setOnClickListener(this);
        mHelper = view.findViewById(R.id.helper);
        mHelper.setOnClickListener(this);
        mProducts = view.findViewById(R.id.products);
        mProducts.setOnClickListener(this);
        mAppVersionName = view.findViewById(R.id.app_version_name);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.choose_language:
                Intent intent0 = new Intent(context, LanguageSettingActivity.class);
                context.startActivity(intent0);
                // Unlike the other entries, this one also finishes the host activity after
                // starting the new screen.
                context.finish();
                break;
            case R.id.settings:
                Intent intent = new Intent(context, ImageSettingActivity.class);
                context.startActivity(intent);
                break;
            case R.id.menu_item_album:
                Intent intent1 = new Intent(context, MediaSelectActivity.class);
                context.startActivity(intent1);
                break;
            case R.id.helper:
                Intent intent2 = new Intent(context, HelpActivity.class);
                context.startActivity(intent2);
                break;
            case R.id.products:
                Toast.makeText(context, R.string.our_products_are_continuously_updated_please_pay_attention, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Halves the host window's alpha to dim it behind the menu; dismiss sets it back to 1.
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = 0.5f;
        context.getWindow().setAttributes(lp);
    }

    @Override
    public void dismiss() {
        // Every way of closing the menu, including Back in MainActivity and outside touches,
        // passes through here and restores full opacity.
        super.dismiss();
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = 1f;
        context.getWindow().setAttributes(lp);
    }

    /**
     * Looks up this app's own package; on NameNotFoundException it prints the stack trace and
     * returns null.
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String versionName = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
