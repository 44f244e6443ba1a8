/*
 * Robolectric tests for the settings screen as reached from the launcher's menu, and for how the
 * launcher reacts to what settings hands back. Each test first calls openSettings, which fills the
 * selection and started fields that later steps use to return result codes to the launcher, either
 * through receiveResult or by calling onActivityResult directly. Switch rows are tapped, and list
 * rows are driven through choose. The tests then check the stored SharedPreferences keys, the
 * shown values, window flags and orientation. One test also opens a pump menu through PumpSession
 * to see a chosen unit applied to live data.
 */
package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Launcher built by openSettings; kept so results and its closing can be checked after
     * settings acts.
     */
    private ActivityController<PumpSelectionActivity> selection;
    /**
     * The launcher's start request; its intent and request code are reused to deliver results, so
     * openSettings must run before any test reads it.
     */
    private ShadowActivity.IntentForResult started;

    /** Opens the launcher and from its settings menu item the settings screen. */
    private SettingsActivity openSettings() {
        selection = Robolectric.buildActivity(PumpSelectionActivity.class).setup();
        shadowOf(selection.get()).clickMenuItem(R.id.action_pumpselection_settings);
        started = shadowOf(selection.get()).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code SETTINGS_CHANGED is what the launcher matches when a result comes back;
        // checking it here keeps the later result deliveries meaningful.
        assertEquals(PumpSelectionFragment.SETTINGS_CHANGED, started.requestCode);
        // Building from the captured intent gives settings exactly the extras the launcher sent.
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    }

    /**
     * The application's default preferences, the store the settings rows write to and the app
     * reads from.
     */
    private static SharedPreferences prefs() {return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());}

    private static String text(SettingsActivity activity, int id) {return ((TextView) activity.findViewById(id)).getText().toString();}

    /** Taps the row, picks the item of its dialog and confirms. */
    private static void choose(SettingsActivity activity, int row, int item) {
        activity.findViewById(row).performClick();
        // Assumes the row click opened a CustomDialog that is the latest dialog; the cast fails
        // otherwise.
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvDialogList);
        // The index serves as both position and id; the pick takes effect only once the positive
        // button confirms it.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        dialog.getPositiveButton().performClick();
    }

    @Test
    public void theSwitchesWriteTheirSettingsAndResultOneReachesTheLauncher() {
        SettingsActivity settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.rlUpdate).getVisibility());
        assertEquals("R16-109", text(settings, R.id.tvRevisionValue));
        settings.findViewById(R.id.rlBTAuto).performClick();
        settings.findViewById(R.id.rlScreenOn).performClick();
        // Both keys default to false here, so the assertion holds only if one tap each stored
        // true.
        assertTrue(prefs().getBoolean("turn_off_bt", false) && prefs().getBoolean("keep_screen_on", false));
        assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Switches alone leave the result at XML_UNCHANGED, so the launcher will not reread its
        // document.
        assertEquals(PumpSelectionActivity.XML_UNCHANGED, shadowOf(settings).getResultCode());

        // Handing the result to the launcher under its own request makes it apply the
        // keep-screen-on setting to its window.
        shadowOf(selection.get()).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
        assertTrue((selection.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Bluetooth auto-off: closing the launcher turns Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Destroying the launcher triggers the auto-off; Bluetooth was enabled first so the
        // assertion shows a change.
        selection.pause().stop().destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void aNewLanguageShowsTheRestartNoticeAndTheTitlesInThatLanguage() {
        SettingsActivity settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.tvSettingsRestart).getVisibility());
        // Item 1 of the language list stores the code de.
        choose(settings, R.id.llLanguage, 1);
        assertEquals("de", prefs().getString("languageCode", null));
        assertEquals("Deutsch", text(settings, R.id.tvLanguageValue));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tvSettingsRestart).getVisibility());

        // A fresh launcher reads languageCode when created, so its title comes out in German.
        PumpSelectionActivity restarted = Robolectric.buildActivity(PumpSelectionActivity.class).setup().get();
        assertTrue(StartApp.screenText(restarted.getWindow().getDecorView()).contains("Pumpe auswählen"));
    }

    @Test
    public void anOrientationReopensTheSettingsInIt() {
        SettingsActivity settings = openSettings();
        // The constant is used both as list position and stored int, so the test relies on the
        // list order matching the constants.
        choose(settings, R.id.llOrientation, SettingsFragment.ORIENTATION_LANDSCAPE);
        assertEquals(SettingsFragment.ORIENTATION_LANDSCAPE, prefs().getInt("orientationMode", 0));
        // Choosing an orientation makes settings finish and start a new copy of itself rather than
        // changing the result code.
        assertTrue(settings.isFinishing());
        assertEquals(PumpSelectionActivity.XML_UNCHANGED, shadowOf(settings).getResultCode());
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reopened.getRequestedOrientation());
        assertEquals("Landscape", text(reopened, R.id.tvOrientationValue));
        // (Robolectric files the reopening intent, equal to the first, under no request code, so the
        // result is handed over directly.)
        selection.get().onActivityResult(started.requestCode, shadowOf(settings).getResultCode(), null);
        // On the result the launcher reapplies the stored orientation to itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, selection.get().getRequestedOrientation());
    }

    /**
     * A unit row counts as enabled only when it is clickable and its first child is enabled.
     */
    private static boolean enabled(SettingsActivity activity, int row) {
        ViewGroup layout = activity.findViewById(row);
        return layout.isClickable() && layout.getChildAt(0).isEnabled();
    }

    @Test
    public void unitRowsWorkOnlyWithImperialUnitsAndTheChosenUnitShowsOnTheStatusPage() throws Exception {
        SettingsActivity settings = openSettings();
        // With imperial units at their default off, all three rows are disabled.
        assertFalse(enabled(settings, R.id.llUnitsPressure) || enabled(settings, R.id.llUnitsTemperature) || enabled(settings, R.id.llUnitsFlowRate));
        settings.findViewById(R.id.rlUnits).performClick();
        assertTrue(prefs().getBoolean("imperial_units", false));
        assertTrue(enabled(settings, R.id.llUnitsPressure) && enabled(settings, R.id.llUnitsTemperature) && enabled(settings, R.id.llUnitsFlowRate));
        // Switching imperial on already changes the shown pressure unit before any choice is made.
        assertEquals("Torr", text(settings, R.id.tvUnitsPressureValue));
        // Positions 3, 1 and 2 of the three lists store PSI, FAHRENHEIT and GALLON_PER_MIN; the
        // row shows the unit in lower case.
        choose(settings, R.id.llUnitsPressure, 3);
        choose(settings, R.id.llUnitsTemperature, 1);
        choose(settings, R.id.llUnitsFlowRate, 2);
        assertEquals("PSI", prefs().getString("unitPressure", null));
        assertEquals("FAHRENHEIT", prefs().getString("unitTemperature", null));
        assertEquals("GALLON_PER_MIN", prefs().getString("unitFlowRate", null));
        assertEquals("psi", text(settings, R.id.tvUnitsPressureValue));

        // The stand-in's pressure 870 mbar shows as 12 psi. A pump menu that an earlier test left open
        // would lend its service (and handler) to this one, so it is closed first.
        PumpSession session = new PumpSession(PumpStandIn.FULL_ACCESS);
        session.open();
        // The screen text is the failure message, so a miss shows what was displayed instead.
        assertTrue(session.screen(), session.runUntilShown("12 psi"));
        // Finishing the menu keeps its service from lasting into a later test.
        session.menu.get().finish();

        // Imperial units off: the rows are disabled again and the units back to the base ones.
        settings.findViewById(R.id.rlUnits).performClick();
        assertFalse(enabled(settings, R.id.llUnitsPressure));
        assertEquals("mbar", text(settings, R.id.tvUnitsPressureValue));
    }

    @Test
    public void onlyResultTwoRereadsTheDocument() throws Exception {
        openSettings();
        // The new file is written before any result, so only a reread can bring its content to the
        // screen.
        PumpSelectionTest.writeFile(PumpSelectionActivity.FILENAME, PumpSelectionTest.document("Updated structure"));
        shadowOf(selection.get()).receiveResult(started.intent, PumpSelectionActivity.XML_UNCHANGED, null);
        View screen = selection.get().getWindow().getDecorView();
        assertFalse(StartApp.screenText(screen).contains("Updated structure"));
        // XML_CHANGED makes the launcher reread the file and refresh its list at once.
        shadowOf(selection.get()).receiveResult(started.intent, PumpSelectionActivity.XML_CHANGED, null);
        assertTrue(StartApp.screenText(screen).contains("Updated structure"));
    }
}
