/*
 * Loads the app structure XML and applies the display settings before showing the pump selection
 * screen. parseXML first tries the stored file "unique", and uses the bundled raw resource only if
 * that file does not exist. If parsing fails it falls back once to the file "last", with a toast
 * for success or failure. setupActivity applies keep-screen-on, the status bar colour and the
 * orientation from the default shared preferences. When the settings screen returns, the XML is
 * re-parsed only for XML_CHANGED; the settings are always reapplied and the fragment is told.
 */
package com.selverel.pumpcontrolapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.DataTypeOperations;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class PumpSelectionActivity extends AppCompatActivity {

    public static final String FILENAME = "unique";
    public static final String FILENAME_LAST = "last";
    public static final int XML_UNCHANGED = 1;
    public static final int XML_CHANGED = 2;

    private PumpSelectionFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parseXML runs first because setupActivity reads the primary colour from AppStart.
        parseXML();
        setupActivity();

        setContentView(R.layout.activity_pumpselection);
        fragment = (PumpSelectionFragment) getSupportFragmentManager().findFragmentById(R.id.selectionFragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requiring resultCode >= XML_UNCHANGED leaves out RESULT_CANCELED (0) and RESULT_OK (-1),
        // so only the two custom codes act.
        if (requestCode == PumpSelectionFragment.SETTINGS_CHANGED && resultCode >= XML_UNCHANGED) {
            if (resultCode == XML_CHANGED) {
                parseXML();
            }
            setupActivity();
            if (fragment != null) {
                fragment.updateXML();
            }
        }
    }

    public void setupActivity() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag follows the setting each time the settings screen returns.
        if (sharedPref.getBoolean("keep_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // setStatusBarColor exists only from Lollipop on; the colour is App.getDarkColor applied
        // to the primary colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(App.getDarkColor(AppStart.getStaticInstance().getPrimaryColor()));
        }

        // Any stored value other than landscape, including a missing key, gives portrait.
        if (sharedPref.getInt("orientationMode", SettingsFragment.ORIENTATION_PORTRAIT) == SettingsFragment.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void parseXML() {
        parseXML(FILENAME);
    }

    private void parseLastXML() {
        parseXML(FILENAME_LAST);
    }

    private void parseXML(String filename) {
        InputStream is = null;

        // Only FileNotFoundException falls back to the raw resource; any other error leaves is
        // null, and null is passed to the parser.
        try {
            is = openFileInput(filename);
        } catch (FileNotFoundException ex) {
            try {
                is = getResources().openRawResource(R.raw.app_structure);
            } catch (Exception ex2){
                ex2.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        boolean xmlRead = DataTypeOperations.parseXML(is);

        // After a successful parse the AppStart instance gets this activity as context and the
        // default colour, if an instance exists.
        if (xmlRead) {
            if (AppStart.getStaticInstance() != null) {
                AppStart.getStaticInstance().setContext(this);
                AppStart.getStaticInstance().setDefaultColor(getResources().getColor(R.color.default_color));
            }

            if (filename.equals(FILENAME_LAST)) {
                Toast.makeText(this, R.string.last_xml_restored, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (filename.equals(FILENAME_LAST)) {
                Toast.makeText(this, R.string.xml_cannot_be_read, Toast.LENGTH_SHORT).show();
            } else {
                // This recursion has one level: the retry uses FILENAME_LAST, and that branch
                // shows a toast instead of recursing.
                parseLastXML();
            }
        }
    }
}
