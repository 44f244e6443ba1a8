/*
 * Tests the launcher screen that lists pumps. It checks which app document is loaded, and the
 * fallbacks when stored ones are unreadable. It checks which bonded and discovered Bluetooth
 * devices become pump rows, and how the flow changes when Bluetooth is off, missing or lacks the
 * location permission. It also checks how scanned labels, the alias dialog and unpairing act on a
 * row. Static helpers build the activity with Robolectric, read rows straight from the list
 * adapter, and send discovery broadcasts while idling the main looper so receivers run before each
 * assertion.
 */
package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PumpSelectionTest {
    /**
     * A second pump that is only discovered and never bonded; its name becomes the row title given
     * in the comment.
     */
    static final String DRY_NAME = "SIHI-199526FEEA", DRY_MAC = "00:11:22:33:44:66"; // DRY SN 98-765432-10

    /** A small valid app document whose welcome title is the given text. */
    static String document(String title) {
        // Every top-level section is present and most are empty. Only the welcome title and one
        // language are filled, so the given text is the only title that can show.
        return "<AppStart><Welcome><TitleUID>W</TitleUID></Welcome><Languages><Language><UID>L</UID><Code>en</Code></Language></Languages>"
                + "<Titles><Title><UID>W</UID><TitleLanguages><TitleLanguage><LanguageUID>L</LanguageUID><Text>" + title
                + "</Text></TitleLanguage></TitleLanguages></Title></Titles><Resources/><PumpFamilies/><Templates/>"
                + "<BluetoothParameters/><PumpFaultsLists/><PumpTextRefsLists/><SelectableItemRefs/></AppStart>";
    }

    static void writeFile(String name, String text) throws Exception {
        // Writes to the app's internal files folder under the given name, replacing earlier
        // content; try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static ActivityController<PumpSelectionActivity> launch() {
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(PumpSelectionActivity.class).setup();
    }

    private static String screen(Activity activity) {return StartApp.screenText(activity.getWindow().getDecorView());}

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.lvSelectionPumps);
        // Builds the row view straight from the adapter, so rows can be checked without layout or
        // scrolling.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowName(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.tvPumpName)).getText().toString();
    }

    private static BluetoothDevice device(String name, String mac) {
        // getRemoteDevice gives a device for the address, and the shadow sets the name the
        // activity reads from it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private static void found(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper lets the registered receivers handle the broadcast before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void discoveryFinished() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLauncherShowsTheBundledWelcomeAndTheNoDevicesText() {
        PumpSelectionActivity activity = Robolectric.buildActivity(PumpSelectionActivity.class).setup().get();
        String screen = StartApp.screenText(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Pump Control") && screen.contains("Choose a pump"));
        assertEquals(View.GONE, activity.findViewById(R.id.lvSelectionPumps).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoBTDevices).getVisibility());
        // The status bar uses App.getDarkColor applied to #1565C0.
        assertEquals(App.getDarkColor(Color.parseColor("#1565C0")), activity.getWindow().getStatusBarColor());
        assertTrue(((ImageView) activity.findViewById(R.id.ivSelectionLogo)).getDrawable() != null);
    }

    @Test
    public void theStoredDocumentIsReadBeforeTheBundledOne() throws Exception {
        writeFile(PumpSelectionActivity.FILENAME, document("Stored structure"));
        String screen = screen(launch().get());
        assertTrue(screen, screen.contains("Stored structure") && !screen.contains("Pump Control"));
    }

    @Test
    public void anUnreadableStoredDocumentFallsBackToTheLastOneAndBothUnreadableKeepTheCurrent() throws Exception {
        // A truncated stored document makes the activity fall back to the last document and report
        // this in a toast.
        writeFile(PumpSelectionActivity.FILENAME, "<AppStart><Welcome/>");
        writeFile(PumpSelectionActivity.FILENAME_LAST, document("Last structure"));
        PumpSelectionActivity activity = launch().get();
        assertEquals(activity.getString(R.string.last_xml_restored), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity).contains("Last structure"));

        writeFile(PumpSelectionActivity.FILENAME_LAST, "not a document");
        // A reload with both files unreadable shows the cannot-be-read toast and keeps the
        // structure already shown.
        activity.onActivityResult(PumpSelectionFragment.SETTINGS_CHANGED, PumpSelectionActivity.XML_CHANGED, null);
        assertEquals(activity.getString(R.string.xml_cannot_be_read), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity).contains("Last structure"));
    }

    @Test
    public void bondedAndFoundPumpsAreListedAvailableFirstAndOtherDevicesLeftOut() throws Exception {
        BluetoothDevice bonded = StartApp.hostWithPump(StartApp.PUMP_NAME, StartApp.PUMP_MAC);
        // A bonded device whose name is not known is left out too.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(bonded, device(null, "00:11:22:33:44:99"))));
        PumpSelectionActivity activity = launch().get();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found(device(DRY_NAME, DRY_MAC));
        found(device("Phone", "00:11:22:33:44:77"));
        // Of the three discovered names, only the first yields a row; the phone and the short
        // SIHI- name are left out.
        found(device("SIHI-12345", "00:11:22:33:44:88"));
        discoveryFinished();
        ListView list = activity.findViewById(R.id.lvSelectionPumps);
        assertEquals(2, list.getAdapter().getCount());
        // The discovered unpaired pump is listed first and the bonded one second.
        assertEquals("DRY SN 98-765432-10", rowName(activity, 0));
        assertEquals("PCX SN 12-345678-90", rowName(activity, 1));
        // Only the paired pump's row shows the settings icon.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.ivPumpSettings).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.ivPumpSettings).getVisibility());

        // A new search drops the unpaired pump that it does not find again; the paired one stays.
        shadowOf(activity).clickMenuItem(R.id.action_pumpselection_refresh);
        discoveryFinished();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("PCX SN 12-345678-90", rowName(activity, 0));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndTheCancelTextAsksAgain() throws Exception {
        StartApp.hostWithPump(StartApp.PUMP_NAME, StartApp.PUMP_MAC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PumpSelectionActivity activity = launch().get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // Only the low 16 bits are compared, because a request started through a support-library
        // fragment carries the fragment's index in the bits above.
        assertEquals(13, asked.requestCode & 0xFFFF);
        // Cancelling the enable request shows the Bluetooth-off text, and clicking that text asks
        // again.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        TextView text = activity.findViewById(R.id.tvNoBTDevices);
        assertEquals("Bluetooth is off", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        text.performClick();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter on and the request returning OK, the search starts and the bonded pump
        // is listed.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("PCX SN 12-345678-90", rowName(activity, 0));
    }

    @Test
    public void withoutTheLocationPermissionTheSearchWaitsForTheGrant() throws Exception {
        StartApp.hostWithPump(StartApp.PUMP_NAME, StartApp.PUMP_MAC);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PumpSelectionActivity activity = launch().get();
        // The location permission is requested at launch, and no search starts until it is
        // granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Answering with the request's own code and a grant starts discovery.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void withoutAnAdapterTheNoBluetoothTextShows() {
        // With no Bluetooth support reported, the launcher shows its no-Bluetooth text.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(screen(launch().get()).contains("No Bluetooth on this device"));
    }

    private static int rowColor(Activity activity, int position) {
        // Rows use a ColorDrawable background, and its color tells whether the row is highlighted.
        return ((ColorDrawable) row(activity, position).getBackground()).getColor();
    }

    /**
     * Clicks the scan button, checks the scanner intent, then returns the label as SCAN_RESULT
     * with RESULT_OK.
     */
    private static void scan(ActivityController<PumpSelectionActivity> selection, String label) {
        selection.get().findViewById(R.id.fabSelectionScan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(selection.get()).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(selection.get()).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", label));
    }

    @Test
    public void aScannedLabelHighlightsItsPump() throws Exception {
        BluetoothDevice pump = StartApp.hostWithPump(StartApp.PUMP_NAME, StartApp.PUMP_MAC);
        ActivityController<PumpSelectionActivity> selection = launch();
        StartApp.discover(pump);
        assertEquals(Color.TRANSPARENT, rowColor(selection.get(), 0));
        // Back from the scanner: onStart, the result, onResume, then the search refreshes the list.
        selection.get().findViewById(R.id.fabSelectionScan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(selection.get()).getNextStartedActivityForResult();
        // The lifecycle is stepped as for a return from another activity, with the result
        // delivered between restart and resume.
        selection.pause().stop().restart();
        shadowOf(selection.get()).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SIHI PCX SN 12-345678-90"));
        selection.resume();
        StartApp.discover(pump);
        int green = selection.get().getResources().getColor(R.color.bit_green);
        // A highlighted row uses bit_green at alpha 39 out of 255.
        assertEquals(Color.argb(39, Color.red(green), Color.green(green), Color.blue(green)), rowColor(selection.get(), 0));
    }

    @Test
    public void labelLettersBeforeTheSerialAndAnSInItAreIgnored() throws Exception {
        BluetoothDevice pump = StartApp.hostWithPump(StartApp.PUMP_NAME, StartApp.PUMP_MAC);
        ActivityController<PumpSelectionActivity> selection = launch();
        StartApp.discover(pump);
        // A letter prefix before the serial and an S inside it are skipped, so this label still
        // matches.
        scan(selection, "PCX SN P-12-345678-S90");
        assertTrue(rowColor(selection.get(), 0) != Color.TRANSPARENT);
        // A different middle part matches no pump and clears the earlier highlight.
        scan(selection, "PCX SN 12-999999-90");
        assertEquals(Color.TRANSPARENT, rowColor(selection.get(), 0));
        // Codes too short for a serial, or without "SN ", match no pump.
        for (String label : new String[]{"SN 12-345", "PCX SN 1", "X"}) {
            scan(selection, label);
            assertEquals(label, Color.TRANSPARENT, rowColor(selection.get(), 0));
        }
    }

    @Test
    public void withoutAScannerAnInstallDialogShowsAndWithoutAStoreAToast() throws Exception {
        StartApp.hostWithPump(StartApp.PUMP_NAME, StartApp.PUMP_MAC);
        PumpSelectionActivity activity = launch().get();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // no activity resolves, so both the scanner and the store count as missing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.fabSelectionScan).performClick();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartApp.screenText(dialog.getWindow().getDecorView()).contains("Scanner missing"));
        // The positive button tries the store, which also fails to resolve, and this leaves the
        // toast.
        dialog.getPositiveButton().performClick();
        assertEquals("Play Store not available", ShadowToast.getTextOfLatestToast());
    }

    private static CustomDialog openPumpDialog(Activity activity) {
        row(activity, 0).findViewById(R.id.ivPumpSettings).performClick();
        // Opens the settings dialog of row 0 through its icon and takes the dialog from
        // Robolectric's latest-dialog record.
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theAliasOfAPairedPumpIsSavedForTheNextStart() throws Exception {
        BluetoothDevice pump = StartApp.hostWithPump(StartApp.PUMP_NAME, StartApp.PUMP_MAC);
        ActivityController<PumpSelectionActivity> selection = launch();
        StartApp.discover(pump);
        CustomDialog dialog = openPumpDialog(selection.get());
        EditText alias = dialog.findViewById(R.id.etPumpTag);
        alias.setText("");
        // An empty alias disables the save button.
        assertFalse(dialog.getPositiveButton().isEnabled());
        alias.setText("Well 3");
        assertTrue(dialog.getPositiveButton().isEnabled() && dialog.getNeutralButton().isEnabled());
        dialog.getPositiveButton().performClick();
        // Destroying the first activity means the next launch must read the alias back from
        // storage.
        selection.pause().stop().destroy();
        // A start with Bluetooth off, closed again, keeps the stored pump and its alias.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A launch with Bluetooth off that is closed again must not clear the saved pump.
        launch().pause().stop().destroy();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        PumpSelectionActivity again = launch().get();
        assertEquals("Well 3", ((TextView) row(again, 0).findViewById(R.id.tvPumpAlias)).getText().toString());
    }

    @Test
    public void unpairingRemovesTheBondAndThePumpSettings() throws Exception {
        BluetoothDevice pump = StartApp.hostWithPump(StartApp.PUMP_NAME, StartApp.PUMP_MAC);
        ActivityController<PumpSelectionActivity> selection = launch();
        StartApp.discover(pump);
        // The neutral button unpairs and shows a toast; the bond change that follows is then sent
        // by hand.
        openPumpDialog(selection.get()).getNeutralButton().performClick();
        assertEquals("Unpairing", ShadowToast.getTextOfLatestToast());
        shadowOf(pump).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        // The bond-change broadcast carries the pump as its extra. Once it has been handled after
        // idling, the row no longer shows the settings icon.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, pump));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(selection.get(), 0).findViewById(R.id.ivPumpSettings).getVisibility());
    }
}
