/*
 * Checks how the pump menu shows and refreshes live parameter values. It covers the start-page
 * texts and graph value, the bit-field popup, unit conversion from the settings, and content-box
 * items that appear, move and vanish with their state words. It also covers a plain OutView with
 * no data show, and polling that still sends writes once no parameter has listeners. Each test
 * changes values in session.pump and waits for the screen to follow.
 */
package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.menuelements.BitFieldView;
import com.selverel.pumpcontrolapp.menuelements.OutView;
import com.selverel.pumpcontrolapp.menuelements.contentboxitems.ParaValueView;
import com.selverel.pumpcontrolapp.menuelements.contentboxitems.ToggleView;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveValuesTest {
    private PumpSession session;

    @Test
    public void theStartPageShowsThePumpsValuesAndFollowsTheirChanges() throws Exception {
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        MenuActivity menu = session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        // The bit field (1060) is polled after the voltage: one more round brings it.
        session.run(1000);
        String screen = session.screen();
        for (String shown : new String[]{"Pump state: Running", "870 mbar\nPressure: OK", "25.3 °C", "12.5 l/min",
                "1520 h", "12345678\nSerial number", "Status bits", "Ready", "Live values"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        // The start-page graph tracks the pressure, so it shows the same text as the pressure
        // element.
        assertEquals("870 mbar", ((TextView) menu.findViewById(R.id.tvGraphValue)).getText().toString());

        // The bit field opens its bits: 5 = bits 0 and 2, titled from text reference 2.
        PumpSession.find(menu.getWindow().getDecorView(), "View").performClick();
        // The popup is not in the activity's view tree, so it is taken from Robolectric's record
        // of the latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String bits = StartApp.screenText(popup.getContentView());
        assertTrue(bits, bits.startsWith("Status bits\n0\nReady\n1\nRunning\n2\nWarning\n3\nFault\n"));
        // Child 0 of the popup content is its title; child 1 holds the first bit field, whose
        // views are checked by bit index.
        BitFieldView firstBits = (BitFieldView) ((ViewGroup) popup.getContentView()).getChildAt(1);
        assertTrue(firstBits.getView(0).isOn() && !firstBits.getView(1).isOn() && firstBits.getView(2).isOn());
        popup.dismiss();

        // Four values change at once. The voltage text signals that a new round has been read, and
        // one more second lets the later parameters arrive.
        session.pump.put(1030, 0, 2, 2200);
        session.pump.put(1050, 0, 1, 2);
        session.pump.put(1000, 0, 2, 640);
        session.pump.put(1040, 0, 4, 87654321);
        assertTrue(session.runUntilShown("220.0 V"));
        session.run(1000);
        screen = session.screen();
        assertTrue(screen, screen.contains("Pump state: Standby") && screen.contains("640 mbar\nPressure: OK"));
        assertEquals("640 mbar", ((TextView) menu.findViewById(R.id.tvGraphValue)).getText().toString());
        // The serial number is static: read once, then kept.
        assertTrue(screen.contains("12345678\nSerial number"));

        // 102 is looked up in the fault texts, and the state line shows the code together with its
        // text.
        session.pump.put(1051, 0, 2, 102);
        assertTrue(session.runUntilShown("Fault (102): Overpressure"));
    }

    @Test
    public void unitValuesAreShownInTheUnitsOfTheSettings() throws Exception {
        // The settings are committed before the session opens, so the menu uses these units from
        // its first render.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("imperial_units", true).putString("unitPressure", "PSI")
                .putString("unitTemperature", "FAHRENHEIT").putString("unitFlowRate", "CUBIC_METER_PER_HOUR").commit();
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        MenuActivity menu = session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        String screen = session.screen();
        // 870 mbar = 12.6 psi (DEZ0 cuts the decimals), 25.3 °C = 77.5 °F, 12.5 l/min = 0.75 m³/h
        assertTrue(screen, screen.contains("12 psi\nPressure: OK") && screen.contains("77.5 °F") && screen.contains("0.8 m³/h"));
        // The graph value goes through the same conversion, so it too reads 12 psi.
        assertEquals("12 psi", ((TextView) menu.findViewById(R.id.tvGraphValue)).getText().toString());
    }

    @Test
    public void contentBoxItemsFollowTheirStateWords() throws Exception {
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        MenuActivity menu = session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        ((ViewPager) menu.findViewById(R.id.vpFragment)).setCurrentItem(1);
        // item 0: value 150 at scale 1 with text 0; item 1: toggle with text 1; item 2: flags
        assertTrue(session.runUntilShown("15.0\nSpeed\nBoost\n"));
        // Only the shown page is read; the hidden one shows no values.
        assertFalse(session.screen().contains("230.5 V"));
        // The divider above the toggle shows while another item stands above it in the box.
        View toggleDivider = menu.findViewById(R.id.vToggleDividerTop);
        assertEquals(View.VISIBLE, toggleDivider.getVisibility());

        // Item 0 off: it goes, and the toggle becomes the box's top item without a divider.
        session.pump.put(1204, 0, 2, 0);
        session.run(2000);
        assertFalse(session.screen().contains("15.0\nSpeed\n"));
        assertEquals(View.GONE, toggleDivider.getVisibility());

        // Item 2 turns into a value, a toggle and flags again: each new item goes below the toggle.
        ViewGroup box = menu.findViewById(R.id.llContentBox);
        View toggle = box.getChildAt(0);
        // The fully qualified name selects the content-box BitFieldView, not the menuelements one
        // imported for the popup test.
        Class<?>[] types = {ParaValueView.class, ToggleView.class, com.selverel.pumpcontrolapp.menuelements.contentboxitems.BitFieldView.class};
        // One state word per item kind, in the order of types. Each is written to subindex 2 of
        // 1204 and followed by two seconds of polling.
        int[] states = {0x0103, 0x0203, 0x0401};
        for (int i = 0; i < 3; i++) {
            session.pump.put(1204, 2, 2, states[i]);
            session.run(2000);
            // The toggle stays at index 0 each time, so each rebuilt item is inserted at index 1
            // rather than at the top.
            assertTrue(box.getChildAt(0) == toggle && types[i].isInstance(box.getChildAt(1)));
        }

        // Item 1 off: the flags item is left as the top item.
        session.pump.put(1204, 1, 2, 0);
        session.run(2000);
        assertFalse(session.screen().contains("Boost"));
        // Going back to the start page with a new voltage shows that its polling resumes once it
        // is shown again.
        session.pump.put(1030, 0, 2, 2200);
        ((ViewPager) menu.findViewById(R.id.vpFragment)).setCurrentItem(0);
        assertTrue(session.runUntilShown("220.0 V"));
    }

    @Test
    public void anElementWithoutDataShowShowsItsValueAsAWholeNumber() throws Exception {
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        // The OutView uses the open menu as its context but is never added to it, so only its own
        // text view is checked.
        OutView plain = new OutView(session.open());
        plain.setDataShow(null);
        // Raw bytes 0x0901 are 2305, and 0.1 times that is 230.5. Without a data show, the value
        // is cut to the whole number 230.
        plain.onDataChanged((short) 1030, (byte) 0, (byte) 2, new byte[]{0, 0, 9, 1}, 0.1f, 2305);
        assertEquals("230", ((TextView) plain.findViewById(R.id.tvOutValue)).getText().toString());
    }

    @Test
    public void withNothingLeftToReadThePollingWaitsAndStillSendsWrites() throws Exception {
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        MenuActivity menu = session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        // Removing every listener leaves no parameter to read, so the polling has nothing to ask
        // for.
        for (BluetoothParameter parameter : AppStart.getStaticInstance().getBluetoothParameters()) {parameter.clearListeners();}
        session.run(2000);
        menu.addWriteInterrupt((short) 1030, (byte) 0, 2400);
        session.run(2000);
        // The write still reaches the pump, so 1030 subindex 0 now holds 2400, and the session
        // stays open.
        assertEquals(Integer.valueOf(2400), session.pump.get(1030, 0));
        assertFalse(menu.isFinishing());
    }
}
