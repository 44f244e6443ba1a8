/*
 * Hosts the settings screen. It applies the stored orientation, colours the toolbar and status bar
 * with the primary colour from AppStart, sets the localised title, and places a SettingsFragment
 * in the content frame once.
 */
package com.selverel.pumpcontrolapp;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import de.lantatia.ic_sds.AppStart;

public class SettingsActivity extends AppCompatActivity {

    private SettingsFragment fragmentSettings;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Same rule as the pump selection screen: only a stored landscape value gives landscape,
        // and anything else gives portrait.
        if (sharedPref.getInt("orientationMode", SettingsFragment.ORIENTATION_PORTRAIT) == SettingsFragment.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mToolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppStart.getStaticInstance().getPrimaryColor()));

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(AppStart.getStaticInstance().getTitleByName("settings"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(App.getDarkColor(AppStart.getStaticInstance().getPrimaryColor()));
        }

        // The fragment is added only when the layout has the frame. After a recreation the
        // fragment manager restores the earlier fragment, and adding it again would stack a second
        // copy.
        if(findViewById(R.id.flContentSettings) != null){
            if(savedInstanceState != null){
                return;
            }
            fragmentSettings = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.flContentSettings, fragmentSettings).commit();
        }
    }

}
