/*
 * Builds the settings screen. onCreateView sets each row's title from AppStart, reads the row's
 * state from the default SharedPreferences, and attaches a listener that writes the user's choice
 * back with commit. The language, orientation and unit rows open CustomDialog choosers whose OK
 * callback stores an index, code or enum name. The switches toggle booleans and recolour
 * themselves with the primary color. The xml_changed flag, shared by all handlers, stops later
 * settings changes from replacing an XML_CHANGED activity result with XML_UNCHANGED.
 * updateUnitLayouts enables the unit rows only in imperial mode, and LoadXmlTask downloads the XML
 * over SOAP off the UI thread and swaps the stored file.
 */
package com.selverel.pumpcontrolapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;
import de.lantatia.ic_sds.Language;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

/**
 * Keeps the inflated root and the unit row views in fields because updateUnitLayouts,
 * getSelectedLanguageIndex and LoadXmlTask need them outside the local scope of onCreateView.
 */
public class SettingsFragment extends Fragment {

    /**
     * Root returned by onCreateView. The helper methods take their Context from it, and
     * LoadXmlTask finds the progress bar through it, so it must be assigned before any of them
     * runs.
     */
    private View view;
    /**
     * The six unit views below are assigned in onCreateView before the first updateUnitLayouts
     * call, which reads all of them.
     */
    private TextView temperature_text;
    private TextView pressure_text;
    private TextView flow_rate_text;
    private LinearLayout temperature_layout;
    private LinearLayout pressure_layout;
    private LinearLayout flow_rate_layout;
    private TextView restart_text;
    /**
     * Set when an XML update is started. From then on every other handler skips
     * setResult(XML_UNCHANGED), so the caller still receives XML_CHANGED. Nothing in this class
     * resets it.
     */
    private boolean xml_changed = false;

    /**
     * Stored under "orientationMode" and used directly as indexes into orientationNames, so
     * portrait must stay 0 and landscape 1 to match the order of that array.
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;

    /**
     * Wires every row in one pass. Views used later by anonymous listeners are captured as final
     * locals, while the unit rows go into fields so that updateUnitLayouts can reach them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Shared by all listeners below. commit writes synchronously, so a read right after a
        // commit in the same handler already sees the new value.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        /* Setup restart layout */
        restart_text = (TextView) view.findViewById(R.id.tvSettingsRestart);
        // The restart banner gets a darker shade of the primary color. The language and XML-update
        // handlers make it visible once a change needs a restart to show.
        restart_text.setBackgroundColor(App.getDarkColor(AppStart.getStaticInstance().getPrimaryColor()));
        restart_text.setText(AppStart.getStaticInstance().getTitleByName("warning_restart_app"));
        Button restart_button = (Button) view.findViewById(R.id.btnSettingsRestart);
        Button close_button = (Button) view.findViewById(R.id.btnSettingsClose);
        restart_button.setText(AppStart.getStaticInstance().getTitleByName("restart_app"));
        close_button.setText(AppStart.getStaticInstance().getTitleByName("close_app"));
        // Restart ends this process at once. killProcess on the app's own pid normally does not
        // return, and System.exit stops the VM if it does.
        restart_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving the task to the back first puts the user on whatever was behind this app
                // before the process is killed, the same way as for restart.
                getActivity().moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });

        /* Update XML button */
        final RelativeLayout update_layout = (RelativeLayout) view.findViewById(R.id.rlUpdate);
        TextView update_title = (TextView) view.findViewById(R.id.tvUpdate);
        final View update_divider = view.findViewById(R.id.vUpdateDivider);
        update_title.setText(AppStart.getStaticInstance().getTitleByName("update_xml"));
        // The update row and its divider start out hidden. The click handler below runs only if
        // the row is made visible.
        update_layout.setVisibility(View.GONE);
        update_divider.setVisibility(View.GONE);
        update_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the progress bar, which LoadXmlTask.onPostExecute hides again whatever the
                // outcome. MULTIPLY tints the spinner with the primary color, and the null check
                // skips tinting when the bar has no indeterminate drawable.
                ProgressBar pb = (ProgressBar) view.findViewById(R.id.pbUpdate);
                pb.setVisibility(View.VISIBLE);
                if (pb.getIndeterminateDrawable() != null)
                    pb.getIndeterminateDrawable().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
                // execute returns immediately, so the XML_CHANGED result, the flag and the banner
                // are set before the download has finished.
                new LoadXmlTask().execute();
                getActivity().setResult(PumpSelectionActivity.XML_CHANGED);
                xml_changed = true;
                restart_text.setVisibility(View.VISIBLE);
            }
        });

        /* Language button */
        LinearLayout language_layout = (LinearLayout) view.findViewById(R.id.llLanguage);
        final TextView language_text = (TextView) view.findViewById(R.id.tvLanguageValue);
        final View language_divider = view.findViewById(R.id.vLanguageDivider);
        TextView language_title_text = (TextView) view.findViewById(R.id.tvLanguageTitle);
        language_title_text.setText(AppStart.getStaticInstance().getTitleByName("language"));
        // Without an AppStart instance the language row and its divider are hidden instead of
        // being wired.
        if (AppStart.getStaticInstance() != null) {
            /* Get list of languages */
            final List<Language> languageList = AppStart.getStaticInstance().getLanguages();
            // Native names are kept in the same order as languageList, so one dialog index picks
            // both the label and the matching Language.
            final String[] languageNames = new String[languageList.size()];
            for (int i = 0; i < languageList.size(); i++)
                languageNames[i] = languageList.get(i).getNativeName();
            // Shows the language found by getSelectedLanguageIndex, which falls back to "en" and
            // then to the first entry.
            language_text.setText(languageList.get(getSelectedLanguageIndex()).getNativeName());
            language_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext())
                            .setTitle(AppStart.getStaticInstance().getTitleByName("language"))
                            .setColor(AppStart.getStaticInstance().getPrimaryColor())
                            .setItems(getSelectedLanguageIndex(), languageNames);
                    builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok"), new CustomDialog.ButtonCallback() {
                        public boolean onButtonClick(CustomDialog dialog) {
                            int index = dialog.getSelectedIndex();
                            /* Set preferences */
                            SharedPreferences.Editor editor = prefs.edit();
                            // Stores the language code rather than the index, so
                            // getSelectedLanguageIndex finds it again even if the list order
                            // changes. setCurrentLanguageUID switches AppStart to the new
                            // language.
                            editor.putString("languageCode", languageList.get(index).getCode());
                            editor.commit();
                            AppStart.getStaticInstance().setCurrentLanguageUID(languageList.get(index).getUID());
                            language_text.setText(languageList.get(index).getNativeName());
                            if (!xml_changed)
                                getActivity().setResult(PumpSelectionActivity.XML_UNCHANGED);
                            // Titles already set on this screen are not reloaded, so the banner
                            // asks for a restart to show the new language.
                            restart_text.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });
                    // The cancel label is upper-cased in the device locale. No callback is given
                    // for it, so nothing is saved.
                    builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);
                    builder.show();
                }
            });
        } else {
            language_layout.setVisibility(View.GONE);
            language_divider.setVisibility(View.GONE);
        }

        /* Orientation button */
        LinearLayout orientation_layout = (LinearLayout) view.findViewById(R.id.llOrientation);
        final TextView orientation_text = (TextView) view.findViewById(R.id.tvOrientationValue);
        final View orientation_divider = view.findViewById(R.id.vOrientationDivider);
        TextView orientation_title_text = (TextView) view.findViewById(R.id.tvOrientationTitle);
        orientation_title_text.setText(AppStart.getStaticInstance().getTitleByName("orientation"));
        if (AppStart.getStaticInstance() != null) {
            final String[] orientationNames = new String[] { AppStart.getStaticInstance().getTitleByName("portrait"), AppStart.getStaticInstance().getTitleByName("landscape")};
            // The stored int indexes orientationNames directly. Unset falls back to
            // ORIENTATION_PORTRAIT and shows the portrait title; a stored 1 shows the landscape
            // title.
            orientation_text.setText(orientationNames[prefs.getInt("orientationMode", ORIENTATION_PORTRAIT)]);
            orientation_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext())
                            .setTitle(AppStart.getStaticInstance().getTitleByName("orientation"))
                            .setColor(AppStart.getStaticInstance().getPrimaryColor())
                            .setItems(prefs.getInt("orientationMode", ORIENTATION_PORTRAIT), orientationNames);
                    builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok"), new CustomDialog.ButtonCallback() {
                        public boolean onButtonClick(CustomDialog dialog) {
                            int index = dialog.getSelectedIndex();
                            /* Set preferences */
                            SharedPreferences.Editor editor = prefs.edit();
                            // The dialog index is 0 or 1, matching the ORIENTATION_ constants
                            // because orientationNames is built in that order.
                            editor.putInt("orientationMode", index);
                            editor.commit();
                            orientation_text.setText(orientationNames[prefs.getInt("orientationMode", ORIENTATION_PORTRAIT)]);
                            if (!xml_changed)
                                getActivity().setResult(PumpSelectionActivity.XML_UNCHANGED);
                            // Starts a fresh SettingsActivity and finishes this one, so the screen
                            // is rebuilt after the orientation change. The result set just before
                            // goes to this activity's caller when it finishes.
                            Intent settingsActivity = new Intent(view.getContext(),SettingsActivity.class);
                            getActivity().startActivity(settingsActivity);
                            getActivity().finish();
                            return true;
                        }
                    });
                    builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);
                    builder.show();
                }
            });
        } else {
            orientation_layout.setVisibility(View.GONE);
            orientation_divider.setVisibility(View.GONE);
        }

        /* Auto BT checkbox */
        final RelativeLayout auto_bt_layout = (RelativeLayout) view.findViewById(R.id.rlBTAuto);
        final SwitchCompat auto_bt_switch = (SwitchCompat) view.findViewById(R.id.switchBTAuto);
        TextView auto_bt_title = (TextView) view.findViewById(R.id.tvBTAutoTitle);
        TextView auto_bt_subtext = (TextView) view.findViewById(R.id.tvBTAutoSubtext);
        auto_bt_title.setText(AppStart.getStaticInstance().getTitleByName("turn_bt_off_title"));
        auto_bt_subtext.setText(AppStart.getStaticInstance().getTitleByName("turn_bt_off_subtext"));
        // setChecked runs before the change listener is attached, so restoring the saved state
        // neither writes preferences nor sets a result. The coloring is therefore applied by hand
        // right after.
        auto_bt_switch.setChecked(prefs.getBoolean("turn_off_bt", false));
        if (auto_bt_switch.isChecked()) {
            // Track gets the primary color at alpha 127 of 255, about half opacity. For example,
            // primary 0xFF3F51B5 becomes 0x7F3F51B5. The thumb gets the opaque primary color, and
            // SRC_ATOP paints only over each drawable's own pixels.
            auto_bt_switch.getTrackDrawable().setColorFilter(Color.argb(127, Color.red(AppStart.getStaticInstance().getPrimaryColor()), Color.green(AppStart.getStaticInstance().getPrimaryColor()), Color.blue(AppStart.getStaticInstance().getPrimaryColor())), PorterDuff.Mode.SRC_ATOP);
            auto_bt_switch.getThumbDrawable().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
        }
        // On API 21 and later, a tap on the switch itself moves the row's ripple hotspot to the
        // switch centre and presses then releases the row. The row then shows the same ripple as a
        // tap on the row. setHotspot exists only from API 21, which the version check ensures.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            auto_bt_switch.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    auto_bt_layout.getBackground().setHotspot(auto_bt_switch.getX() + auto_bt_switch.getWidth() / 2, auto_bt_switch.getY() + auto_bt_switch.getHeight() / 2);
                    auto_bt_layout.setPressed(true);
                    auto_bt_layout.setPressed(false);
                }
            });
        }
        // Runs for every state change, whether the switch or the row was tapped. It recolours the
        // switch, saves "turn_off_bt" and reports an unchanged XML unless an update already ran.
        auto_bt_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    auto_bt_switch.getTrackDrawable().setColorFilter(Color.argb(127, Color.red(AppStart.getStaticInstance().getPrimaryColor()), Color.green(AppStart.getStaticInstance().getPrimaryColor()), Color.blue(AppStart.getStaticInstance().getPrimaryColor())), PorterDuff.Mode.SRC_ATOP);
                    auto_bt_switch.getThumbDrawable().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    // Clearing the filters brings back the switch's default off colors.
                    auto_bt_switch.getTrackDrawable().clearColorFilter();
                    auto_bt_switch.getThumbDrawable().clearColorFilter();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("turn_off_bt", isChecked);
                editor.commit();
                if (!xml_changed)
                    getActivity().setResult(PumpSelectionActivity.XML_UNCHANGED);
            }
        });
        // A tap anywhere on the row flips the switch, which goes through the change listener
        // above.
        auto_bt_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auto_bt_switch.setChecked(!auto_bt_switch.isChecked());
            }
        });

        /* Keep screen on checkbox */
        final RelativeLayout screen_on_layout = (RelativeLayout) view.findViewById(R.id.rlScreenOn);
        final SwitchCompat screen_on_switch = (SwitchCompat) view.findViewById(R.id.switchScreenOn);
        TextView screen_on_title = (TextView) view.findViewById(R.id.tvScreenOnTitle);
        TextView screen_on_subtext = (TextView) view.findViewById(R.id.tvScreenOnSubtext);
        screen_on_title.setText(AppStart.getStaticInstance().getTitleByName("keep_screen_on_title"));
        screen_on_subtext.setText(AppStart.getStaticInstance().getTitleByName("keep_screen_on_subtext"));
        // Restored before the listener is attached, for the same reason as the Bluetooth switch,
        // so loading fires no handler.
        screen_on_switch.setChecked(prefs.getBoolean("keep_screen_on", false));
        if (screen_on_switch.isChecked()) {
            screen_on_switch.getTrackDrawable().setColorFilter(Color.argb(127, Color.red(AppStart.getStaticInstance().getPrimaryColor()), Color.green(AppStart.getStaticInstance().getPrimaryColor()), Color.blue(AppStart.getStaticInstance().getPrimaryColor())), PorterDuff.Mode.SRC_ATOP);
            screen_on_switch.getThumbDrawable().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            screen_on_switch.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // Same ripple forwarding as for the Bluetooth switch, centred on this switch.
                    screen_on_layout.getBackground().setHotspot(screen_on_switch.getX() + screen_on_switch.getWidth() / 2, screen_on_switch.getY() + screen_on_switch.getHeight() / 2);
                    screen_on_layout.setPressed(true);
                    screen_on_layout.setPressed(false);
                }
            });
        }
        screen_on_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    screen_on_switch.getTrackDrawable().setColorFilter(Color.argb(127, Color.red(AppStart.getStaticInstance().getPrimaryColor()), Color.green(AppStart.getStaticInstance().getPrimaryColor()), Color.blue(AppStart.getStaticInstance().getPrimaryColor())), PorterDuff.Mode.SRC_ATOP);
                    screen_on_switch.getThumbDrawable().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    screen_on_switch.getTrackDrawable().clearColorFilter();
                    screen_on_switch.getThumbDrawable().clearColorFilter();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("keep_screen_on", isChecked);
                editor.commit();
                // Reads back the committed value and applies it to the hosting activity's window
                // right away. FLAG_KEEP_SCREEN_ON only affects this window while it is shown.
                if (prefs.getBoolean("keep_screen_on", false))
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (!xml_changed)
                    getActivity().setResult(PumpSelectionActivity.XML_UNCHANGED);
            }
        });
        // Row taps flip the switch and so pass through the listener above.
        screen_on_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screen_on_switch.setChecked(!screen_on_switch.isChecked());
            }
        });

        /* Units checkbox */
        final RelativeLayout units_layout = (RelativeLayout) view.findViewById(R.id.rlUnits);
        final SwitchCompat units_switch = (SwitchCompat) view.findViewById(R.id.switchUnits);
        TextView units_title = (TextView) view.findViewById(R.id.tvUnitsTitle);
        units_title.setText(AppStart.getStaticInstance().getTitleByName("imperial_units"));
        // Restoring the switch before attaching its listener keeps the saved units from being
        // reset on every screen load.
        units_switch.setChecked(prefs.getBoolean("imperial_units", false));
        if (units_switch.isChecked()) {
            units_switch.getTrackDrawable().setColorFilter(Color.argb(127, Color.red(AppStart.getStaticInstance().getPrimaryColor()), Color.green(AppStart.getStaticInstance().getPrimaryColor()), Color.blue(AppStart.getStaticInstance().getPrimaryColor())), PorterDuff.Mode.SRC_ATOP);
            units_switch.getThumbDrawable().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            units_switch.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // Same ripple forwarding as the other switches.
                    units_layout.getBackground().setHotspot(units_switch.getX() + units_switch.getWidth() / 2, units_switch.getY() + units_switch.getHeight() / 2);
                    units_layout.setPressed(true);
                    units_layout.setPressed(false);
                }
            });
        }
        units_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    units_switch.getTrackDrawable().setColorFilter(Color.argb(127, Color.red(AppStart.getStaticInstance().getPrimaryColor()), Color.green(AppStart.getStaticInstance().getPrimaryColor()), Color.blue(AppStart.getStaticInstance().getPrimaryColor())), PorterDuff.Mode.SRC_ATOP);
                    units_switch.getThumbDrawable().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    units_switch.getTrackDrawable().clearColorFilter();
                    units_switch.getThumbDrawable().clearColorFilter();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("imperial_units", isChecked);
                // Both branches also reset all three units in the same commit as the flag. Turning
                // imperial on stores TORR, CELSIUS and LITER_PER_MIN; turning it off stores
                // MILLIBAR, CELSIUS and LITER_PER_MIN.
                if (isChecked) {
                    editor.putString("unitPressure", BluetoothParameter.Pressure.TORR.name());
                    editor.putString("unitTemperature", BluetoothParameter.Temperature.CELSIUS.name());
                    editor.putString("unitFlowRate", BluetoothParameter.FlowRate.LITER_PER_MIN.name());
                } else {
                    editor.putString("unitPressure", BluetoothParameter.Pressure.MILLIBAR.name());
                    editor.putString("unitTemperature", BluetoothParameter.Temperature.CELSIUS.name());
                    editor.putString("unitFlowRate", BluetoothParameter.FlowRate.LITER_PER_MIN.name());
                }
                editor.commit();
                // Called after commit so it reads the new flag and units, refreshing the texts and
                // the enabled state of the unit rows.
                updateUnitLayouts();
                if (!xml_changed)
                    getActivity().setResult(PumpSelectionActivity.XML_UNCHANGED);
            }
        });
        // Row taps flip the switch, which then runs the reset above.
        units_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                units_switch.setChecked(!units_switch.isChecked());
            }
        });

        /* Pressure settings */
        pressure_layout = (LinearLayout) view.findViewById(R.id.llUnitsPressure);
        pressure_text = (TextView) view.findViewById(R.id.tvUnitsPressureValue);
        final View pressure_divider = view.findViewById(R.id.vUnitsPressureDivider);
        TextView pressure_title = (TextView) view.findViewById(R.id.tvUnitsPressureTitle);
        pressure_title.setText(AppStart.getStaticInstance().getTitleByName("pressure"));
        // values() returns constants in ordinal order, so a dialog index i and a stored constant's
        // ordinal refer to the same entry in this array.
        final BluetoothParameter.Pressure[] pressures = BluetoothParameter.Pressure.values();
        pressure_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext())
                        .setTitle(AppStart.getStaticInstance().getTitleByName("pressure"))
                        .setColor(AppStart.getStaticInstance().getPrimaryColor())
                        .setItems(BluetoothParameter.Pressure.valueOf(prefs.getString("unitPressure", BluetoothParameter.Pressure.MILLIBAR.name())).ordinal(), pressures);
                builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok"), new CustomDialog.ButtonCallback() {
                    public boolean onButtonClick(CustomDialog dialog) {
                        int index = dialog.getSelectedIndex();
                        // Saves the constant's name rather than its index. The label shown uses
                        // toString instead.
                        String name = pressures[index].name();
                        /* Set preferences */
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("unitPressure", name);
                        editor.commit();
                        // Reads the value back from preferences after commit, which gives the
                        // constant just chosen.
                        pressure_text.setText(BluetoothParameter.Pressure.valueOf(prefs.getString("unitPressure", BluetoothParameter.Pressure.MILLIBAR.name())).toString());
                        if (!xml_changed)
                            getActivity().setResult(PumpSelectionActivity.XML_UNCHANGED);
                        return true;
                    }
                });
                builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);
                builder.show();
            }
        });

        /* Temperature settings */
        temperature_layout = (LinearLayout) view.findViewById(R.id.llUnitsTemperature);
        temperature_text = (TextView) view.findViewById(R.id.tvUnitsTemperatureValue);
        final View temperature_divider = view.findViewById(R.id.vUnitsTemperatureDivider);
        TextView temperature_title = (TextView) view.findViewById(R.id.tvUnitsTemperatureTitle);
        temperature_title.setText(AppStart.getStaticInstance().getTitleByName("temperature"));
        // Same index-to-ordinal mapping as for pressure.
        final BluetoothParameter.Temperature[] temperatures = BluetoothParameter.Temperature.values();
        temperature_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext())
                        .setTitle(AppStart.getStaticInstance().getTitleByName("temperature"))
                        .setColor(AppStart.getStaticInstance().getPrimaryColor())
                        .setItems(BluetoothParameter.Temperature.valueOf(prefs.getString("unitTemperature", BluetoothParameter.Temperature.CELSIUS.name())).ordinal(), temperatures);
                builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok"), new CustomDialog.ButtonCallback() {
                    public boolean onButtonClick(CustomDialog dialog) {
                        int index = dialog.getSelectedIndex();
                        // Stores the constant name, as the pressure row does.
                        String name = temperatures[index].name();
                        /* Set preferences */
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("unitTemperature", name);
                        editor.commit();
                        temperature_text.setText(BluetoothParameter.Temperature.valueOf(prefs.getString("unitTemperature", BluetoothParameter.Temperature.CELSIUS.name())).toString());
                        if (!xml_changed)
                            getActivity().setResult(PumpSelectionActivity.XML_UNCHANGED);
                        return true;
                    }
                });
                builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);
                builder.show();
            }
        });

        /* Flow rate settings */
        flow_rate_layout = (LinearLayout) view.findViewById(R.id.llUnitsFlowRate);
        flow_rate_text = (TextView) view.findViewById(R.id.tvUnitsFlowRateValue);
        final View flow_rate_divider = view.findViewById(R.id.vUnitsFlowRateDivider);
        TextView flow_rate_title = (TextView) view.findViewById(R.id.tvUnitsFlowRateTitle);
        flow_rate_title.setText(AppStart.getStaticInstance().getTitleByName("flow_rate"));
        // Same index-to-ordinal mapping as for pressure.
        final BluetoothParameter.FlowRate[] flow_rates = BluetoothParameter.FlowRate.values();
        flow_rate_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext())
                        .setTitle(AppStart.getStaticInstance().getTitleByName("flow_rate"))
                        .setColor(AppStart.getStaticInstance().getPrimaryColor())
                        .setItems(BluetoothParameter.FlowRate.valueOf(prefs.getString("unitFlowRate", BluetoothParameter.FlowRate.LITER_PER_MIN.name())).ordinal(), flow_rates);
                builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok"), new CustomDialog.ButtonCallback() {
                    public boolean onButtonClick(CustomDialog dialog) {
                        int index = dialog.getSelectedIndex();
                        // Stores the constant name. updateUnitLayouts and the dialogs read it back
                        // through valueOf.
                        String name = flow_rates[index].name();
                        /* Set preferences */
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("unitFlowRate", name);
                        editor.commit();
                        flow_rate_text.setText(BluetoothParameter.FlowRate.valueOf(prefs.getString("unitFlowRate", BluetoothParameter.FlowRate.LITER_PER_MIN.name())).toString());
                        if (!xml_changed)
                            getActivity().setResult(PumpSelectionActivity.XML_UNCHANGED);
                        return true;
                    }
                });
                builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);
                builder.show();
            }
        });

        /* Initialize disabled layouts */
        updateUnitLayouts();

        /* Revision */
        TextView revision_title = (TextView) view.findViewById(R.id.tvRevisionTitle);
        TextView revision_value = (TextView) view.findViewById(R.id.tvRevisionValue);
        View revision_divider = view.findViewById(R.id.vRevisionDivider);
        revision_title.setText(AppStart.getStaticInstance().getTitleByName("revision"));
        // Revision text comes from AppStart's welcome object. The divider is hidden because this
        // is the last row.
        revision_value.setText(AppStart.getStaticInstance().getWelcome().getRevision());
        revision_divider.setVisibility(View.GONE);

        return view;
    }

    /**
     * Called on creation and after every units switch change. It reads "imperial_units" and the
     * three stored units and always refreshes the three value texts. In metric mode the rows stop
     * reacting to taps and their children are disabled, so they look inactive.
     */
    private void updateUnitLayouts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        boolean imperial_units = prefs.getBoolean("imperial_units", false);
        // setClickable(false) keeps the registered listeners but stops taps from reaching them;
        // true lets the unit dialogs open again.
        pressure_layout.setClickable(imperial_units);
        temperature_layout.setClickable(imperial_units);
        flow_rate_layout.setClickable(imperial_units);
        /* Set values */
        pressure_text.setText(BluetoothParameter.Pressure.valueOf(prefs.getString("unitPressure", BluetoothParameter.Pressure.MILLIBAR.name())).toString());
        temperature_text.setText(BluetoothParameter.Temperature.valueOf(prefs.getString("unitTemperature", BluetoothParameter.Temperature.CELSIUS.name())).toString());
        flow_rate_text.setText(BluetoothParameter.FlowRate.valueOf(prefs.getString("unitFlowRate", BluetoothParameter.FlowRate.LITER_PER_MIN.name())).toString());
        // Only direct children are enabled or disabled. Views nested deeper inside a child keep
        // their own state.
        for (int i = 0; i < pressure_layout.getChildCount(); i++)
            pressure_layout.getChildAt(i).setEnabled(imperial_units);
        for (int i = 0; i < temperature_layout.getChildCount(); i++)
            temperature_layout.getChildAt(i).setEnabled(imperial_units);
        for (int i = 0; i < flow_rate_layout.getChildCount(); i++)
            flow_rate_layout.getChildAt(i).setEnabled(imperial_units);
    }

    /**
     * Finds the list position of the preferred language in three steps. First the stored
     * "languageCode", or the device language when nothing is stored, is compared
     * case-insensitively: "DE" matches code "de". If nothing matches, "en" is tried, and if that
     * is missing too, 0 is returned. With a stored "fr" and a list holding "de" then "en", the
     * result is 1.
     */
    private int getSelectedLanguageIndex() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        List<Language> languageList = AppStart.getStaticInstance().getLanguages();
        for (int i = 0; i < languageList.size(); i++) {
            if (languageList.get(i).getCode().equalsIgnoreCase(prefs.getString("languageCode", Locale.getDefault().getLanguage())))
                return i;
        }
        // If not found --> return fallback "en"
        for (int i = 0; i < languageList.size(); i++) {
            if (languageList.get(i).getCode().equalsIgnoreCase("en"))
                return i;
        }
        // If still not found return the first index
        return 0;
    }

    /* Fetches the current XML file from the update service and stores it */
    private class LoadXmlTask extends AsyncTask<String, Void, Object> {
        // The application's context, which stays valid after the user leaves the settings screen.
        private final Context context = getActivity().getApplicationContext();

        /**
         * Runs off the UI thread because transport.call blocks until the reply arrives. It builds
         * a SOAP 1.1 request with an authentication header and returns the response body. Any
         * exception, including a network failure, gives null, which onPostExecute shows as a
         * network error.
         */
        @Override
        protected Object doInBackground(String... params) {
            try {
                SoapObject request = new SoapObject("https://service.example/", "GetCurrentUpdate");
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet makes ksoap2 write the request in the style .NET web services expect.
                envelope.dotNet = true;
                /* Authentication header */
                envelope.headerOut = new Element[1];
                Element auth = new Element().createElement("https://service.example/", "Zugangserlaubnis");
                Element user = new Element().createElement("https://service.example/", "user");
                user.addChild(Element.TEXT, "USERNAME_PLACEHOLDER");
                auth.addChild(Element.ELEMENT, user);
                Element pwd = new Element().createElement("https://service.example/", "pwd");
                pwd.addChild(Element.TEXT, "PASSWORD_PLACEHOLDER");
                auth.addChild(Element.ELEMENT, pwd);
                envelope.headerOut[0] = auth;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transport = new HttpTransportSE("https://service.example/app/updateservice.asmx");
                // debug makes the transport keep the raw request and response dumps.
                transport.debug = true;
                // Sets the XML declaration written in front of the request, naming UTF-8 as the
                // encoding.
                transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                // The first argument is the SOAPAction sent with the request.
                transport.call("https://service.example/GetCurrentUpdate", envelope);
                // ksoap2 fills bodyIn with a SoapObject for a normal reply or a SoapFault for a
                // fault. onPostExecute tells these apart.
                return envelope.bodyIn;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the UI thread with the result of doInBackground and handles three cases: a
         * SoapObject reply, another result logged as a SoapFault, or null.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (result != null) {
                if (result instanceof SoapObject) {
                    // The reply wraps a "GetCurrentUpdateResult" object whose "Number" and "Data"
                    // properties carry the update. Number is used only in the toast.
                    SoapObject update = (SoapObject) ((SoapObject) result).getProperty("GetCurrentUpdateResult");
                    int number = Integer.parseInt(update.getPropertyAsString("Number"));
                    String data = update.getPropertyAsString("Data");
                    try {
                        /* Keep the previous file as backup */
                        new File(context.getFilesDir(), "unique").renameTo(new File(context.getFilesDir(), "last"));
                        try (FileOutputStream stream = context.openFileOutput("unique", Context.MODE_PRIVATE)) {
                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android. try-with-resources closes the stream even when write
                            // throws, before the catch runs.
                            stream.write(data.getBytes());
                        }
                        // The number is appended to the message, for example " (42)" after the
                        // localized update text.
                        Toast.makeText(context, context.getResources().getString(R.string.xml_updated) + " (" + number + ")", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The previous file comes back when the new one could not be written.
                        new File(context.getFilesDir(), "last").renameTo(new File(context.getFilesDir(), "unique"));
                    }
                } else {
                    // Any result that is not a SoapObject is treated as a fault and its message is
                    // logged under an empty tag.
                    Log.w("", ((SoapFault) result).getMessage());
                }
            } else {
                // A null result means doInBackground caught an exception.
                Toast.makeText(context, AppStart.getStaticInstance().getTitleByName("network_error"), Toast.LENGTH_SHORT).show();
            }
            ((ProgressBar) view.findViewById(R.id.pbUpdate)).setVisibility(View.INVISIBLE);
        }
    }
}
