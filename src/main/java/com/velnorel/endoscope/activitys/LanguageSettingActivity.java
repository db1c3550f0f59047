/*
 * Shows five language choices and a back button. A choice goes through setLanguage, which ignores
 * the locale already stored. Any other locale is saved via Constants, and this screen is
 * relaunched without animation. The on-screen back button and the system back key both start
 * MainActivity without animation and then finish this screen, instead of simply returning to the
 * previous screen.
 */
package com.velnorel.endoscope.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velnorel.endoscope.BaseActivity;
import com.velnorel.endoscope.Constants;
import com.velnorel.endoscope.R;
import com.velnorel.endoscope.main_activity.MainActivity;

import java.util.Locale;
import java.util.Objects;

import qiu.niorgai.StatusBarCompat;

public class LanguageSettingActivity extends BaseActivity implements View.OnClickListener {
    private Button mBackBtn;
    private FrameLayout mLanguageEnglish;
    private FrameLayout mLanguageKorean;
    private FrameLayout mLanguageJapanese;
    private FrameLayout mLanguageGerman;
    private FrameLayout mLanguageChinese;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_setting);
    initView();
    StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary));
    }


    private void initView() {
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mLanguageEnglish = findViewById(R.id.language_english);
        mLanguageEnglish.setOnClickListener(this);
        mLanguageKorean = findViewById(R.id.language_korean);
        mLanguageKorean.setOnClickListener(this);
        mLanguageJapanese = findViewById(R.id.language_japanese);
        mLanguageJapanese.setOnClickListener(this);
        mLanguageGerman = findViewById(R.id.language_german);
        mLanguageGerman.setOnClickListener(this);
        mLanguageChinese = findViewById(R.id.language_chinese);
        mLanguageChinese.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                // Goes forward to MainActivity rather than only finishing. onBackPressed repeats
                // these same steps, so both back paths end on the same screen.
                Intent intent = new Intent(LanguageSettingActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                break;
            case R.id.language_english:
                setLanguage(Locale.ENGLISH);
                break;
            case R.id.language_korean:
                setLanguage(Locale.KOREAN);
                break;
            case R.id.language_japanese:
                setLanguage(Locale.JAPANESE);
                break;
            case R.id.language_german:
                setLanguage(Locale.GERMAN);
                break;
            case R.id.language_chinese:
                // Locale.CHINESE names only the language "zh", with no country or script.
                setLanguage(Locale.CHINESE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(LanguageSettingActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    private void setLanguage(Locale locale) {
        // Objects.equals copes with a null from loadLocale. A null then counts as different from
        // any of the five choices, so the choice is saved.
        if (Objects.equals(Constants.loadLocale(LanguageSettingActivity.this), locale))
            return;
        Constants.saveLocale(LanguageSettingActivity.this, locale);
        // Starts a fresh instance of this activity after the locale is saved, so the screen is
        // built again from scratch. Finishing the old instance afterwards leaves only one copy of
        // this screen on the back stack.
        Intent intent = new Intent(LanguageSettingActivity.this, LanguageSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}
