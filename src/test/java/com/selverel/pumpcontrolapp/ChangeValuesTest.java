package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.menuelements.BitSetView;
import com.selverel.pumpcontrolapp.menuelements.InView;
import com.selverel.pumpcontrolapp.menuelements.PasswordView;
import com.selverel.pumpcontrolapp.menuelements.SelectView;
import com.selverel.pumpcontrolapp.menuelements.SetValView;
import com.selverel.pumpcontrolapp.menuelements.TripleInView;
import com.selverel.pumpcontrolapp.menuelements.contentboxitems.ParaValueView;
import com.selverel.pumpcontrolapp.menuelements.contentboxitems.ToggleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeValuesTest {
    private PumpSession session;

    @Test
    public void everyControlElementWritesItsValueToThePump() throws Exception {
        tab(PumpStandIn.FULL_ACCESS, 1, "Manual");
        // Starting the switch's value at 0 makes its later write of 1 visible to awaitPump.
        pump().put(1080, 0, 1, 0);

        SetValView speed = element("Speed setpoint", SetValView.class);
        touch(speed.findViewById(R.id.ivSetValUp));
        awaitPump(1101, 0, 1510);
        EditText typed = speed.findViewById(R.id.etSetVal);
        typed.setText("2000");
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitPump(1101, 0, 2000);

        click(element("Start delay", InView.class));
        type(R.id.etNewValueValue, "45");
        ok();
        awaitPump(1110, 0, 45);

        click(element("Operating mode", SelectView.class));
        // List position 2 is written as 2, just as position 1 is written as 1 in the confirmation
        // test.
        choose(2);
        ok();
        awaitPump(1090, 0, 2);

        click(element("Start pump", BitSetView.class));
        awaitPump(1080, 0, 1);

        ParaValueView boxValue = element("15.0", ParaValueView.class);
        click(boxValue);
        type(R.id.etNewValueValue, "20.5");
        ok();
        // 20.5 at one decimal is written raw as 205.
        awaitPump(1200, 0, 205);
        // 20.3 is 20.29999 as a float: still 203 is written.
        click(boxValue);
        type(R.id.etNewValueValue, "20.3");
        ok();
        awaitPump(1200, 0, 203);

        // The toggle shares id 1200 with the box value but uses sub 1.
        click(element("Boost", ToggleView.class).findViewById(R.id.cbToggleValue));
        awaitPump(1200, 1, 0);

        PasswordView password = element("Access level", PasswordView.class);
        assertTrue(PumpSession.find(password, "Factory") != null);
        click(password);
        type(R.id.etPassword, "1234");
        ok();
        // The password is sent as the number 1234 to id 1140.
        awaitPump(1140, 0, 1234);
    }

    @Test
    public void expertElementsWriteTheListValueTheTripleAndTheCopiedPressure() throws Exception {
        tab(PumpStandIn.FULL_ACCESS, 2, "12-345678-90");
        // With full access, 870 reaches 1150 without any user action; the read-only test shows
        // that this copy does not happen there.
        awaitPump(1150, 0, 870);

        click(element("Bus address", InView.class));
        // The dialog title lists the allowed values instead of bounds.
        assertEquals("New value (allowed: 1, 2, 4, 8)", text(R.id.tvNewValueTitle));
        type(R.id.etNewValueValue, "4");
        ok();
        awaitPump(1120, 0, 4);

        click(element("Part number", TripleInView.class));
        type(R.id.etNewValue1Value, "13");
        type(R.id.etNewValue2Value, "456789");
        type(R.id.etNewValue3Value, "91");
        ok();
        // The three parts go to the consecutive ids 1130, 1131 and 1132, each with sub 0.
        awaitPump(1130, 0, 13);
        awaitPump(1131, 0, 456789);
        awaitPump(1132, 0, 91);
    }

    @Test
    public void entriesOutOfBoundsOrNotNumbersShowTheErrorAndSendNothing() throws Exception {
        tab(PumpStandIn.FULL_ACCESS, 1, "Manual");
        SetValView speed = element("Speed setpoint", SetValView.class);
        EditText typed = speed.findViewById(R.id.etSetVal);
        // Waits for the field to be enabled, as the click helpers do, before typing into it.
        awaitEnabled(typed);
        typed.setText("3001");
        // 3001 is one above the maximum of 3000 that the up-step reaches further down; the error
        // already shows while typing, before Done.
        assertEquals("Value out of range", ((TextView) speed.findViewById(R.id.tvSetValError)).getText().toString());
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        session.run(1000);
        assertEquals(Integer.valueOf(1500), pump().get(1101, 0));
        typed.setText("");
        assertEquals("Invalid value", ((TextView) speed.findViewById(R.id.tvSetValError)).getText().toString());
        // Empty text is no number: the error changes and the step buttons go off.
        assertFalse(speed.findViewById(R.id.ivSetValUp).isEnabled());
        // The enable parameters, read again, leave the step buttons off while the text is no number.
        session.run(2000);
        assertFalse(speed.findViewById(R.id.ivSetValUp).isEnabled());
        typed.setText("2995");
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitPump(1101, 0, 2995);
        touch(speed.findViewById(R.id.ivSetValUp));
        // 2995 plus the step of 10 stops at the maximum 3000 rather than 3005.
        awaitPump(1101, 0, 3000);
        // A setpoint whose bounds have not arrived yet steps without them.
        SetValView early = new SetValView(session.menu.get());
        early.setStep(10);
        early.setWriteValueId((short) 1101);
        early.setValue(1500);
        touch(early.findViewById(R.id.ivSetValUp));
        // 1500 plus 10 gives 1510, and the down-step returns to 1500, with no bound applied.
        awaitPump(1101, 0, 1510);
        touch(early.findViewById(R.id.ivSetValDown));
        awaitPump(1101, 0, 1500);

        click(element("Start delay", InView.class));
        assertEquals("New value (min. 1, max. 600)", text(R.id.tvNewValueTitle));
        assertRejected(R.id.etNewValueValue, "601", "Value out of range");
        // A lone minus sign does not parse as a number.
        assertRejected(R.id.etNewValueValue, "-", "Invalid value");
        click(dialog().getNegativeButton());
        click(element("15.0", ParaValueView.class));
        // The bounds show with the element's one decimal.
        assertEquals("New value (min. 0.0, max. 50.0)", text(R.id.tvNewValueTitle));
        assertRejected(R.id.etNewValueValue, "50.5", "Value out of range");
        assertRejected(R.id.etNewValueValue, ".", "Invalid value");
        click(dialog().getNegativeButton());
        click(element("Access level", PasswordView.class));
        CustomDialog password = dialog();
        // performClick is called directly because click would first wait for the button to be
        // enabled; with no password typed, the dialog stays open.
        dialog().getPositiveButton().performClick();
        assertTrue(password.isShowing());

        ((ViewPager) session.menu.get().findViewById(R.id.vpFragment)).setCurrentItem(2);
        click(element("Bus address", InView.class));
        // 3 lies inside 1 to 8 but is not in the list 1, 2, 4, 8.
        assertRejected(R.id.etNewValueValue, "3", "Value not allowed");
        click(dialog().getNegativeButton());
        click(element("Part number", TripleInView.class));
        type(R.id.etNewValue1Value, "13");
        type(R.id.etNewValue3Value, "91");
        // With only the first and third parts typed, OK stays disabled.
        assertFalse(dialog().getPositiveButton().isEnabled());
        session.run(2000);
        assertEquals("[30, 150, 0, 1, 12, 345678]", java.util.Arrays.toString(new Integer[]{pump().get(1110, 0),
                pump().get(1200, 0), pump().get(1140, 0), pump().get(1120, 0), pump().get(1130, 0), pump().get(1131, 0)}));
    }

    @Test
    public void confirmationsAndWarningsHoldTheWriteUntilTheUserAgrees() throws Exception {
        tab(PumpStandIn.FULL_ACCESS, 1, "Manual");
        // These values must reach the screen before the elements are used; the waits below check
        // that the mode list shows Automatic and the switch shows Stop pump.
        pump().put(1090, 0, 1, 2);
        pump().put(1081, 0, 1, 2);
        pump().put(1200, 1, 2, 0);
        pump().put(1140, 0, 2, 1234);
        assertTrue(session.runUntilShown("Automatic"));
        assertTrue(session.runUntilShown("Stop pump"));

        click(element("Operating mode", SelectView.class));
        CustomDialog select = dialog();
        choose(1);
        ok();
        // Leaving automatic mode asks for a confirmation before anything is written.
        assertEquals("Manual mode", text(R.id.tvDialogTitle));
        assertEquals("Automatic mode ends.\n\nContinue?", text(R.id.tvDialogMessage));
        click(dialog().getNegativeButton());
        // Cancelling the confirmation returns to the selection, which is still open; dialog() then
        // gives the latest dialog, so the selection's OK is pressed through the saved reference.
        assertTrue(select.isShowing());
        ok(select);
        ok();
        awaitPump(1090, 0, 1);

        click(element("Stop pump", BitSetView.class));
        assertEquals("Really stop the pump?", text(R.id.tvDialogMessage));
        // The first attempt is cancelled; the second is confirmed and writes 0.
        click(dialog().getNegativeButton());
        click(element("Stop pump", BitSetView.class));
        ok();
        awaitPump(1080, 0, 0);

        CheckBox toggle = element("Boost", ToggleView.class).findViewById(R.id.cbToggleValue);
        // Waits up to 5 s for the toggle to show the 0 put for sub 1 of 1200, so that the click
        // switches it on.
        for (int i = 0; i < 50 && toggle.isChecked(); i++) {session.run(100);}
        click(toggle);
        assertEquals("Switch on?\n\nThe pump may start.", text(R.id.tvDialogMessage));
        ok();
        awaitPump(1200, 1, 1);

        click(element("Access level", PasswordView.class));
        // The reset link writes 0 to 1140 with no OK press.
        click(dialog().findViewById(R.id.txtResetPassword));
        awaitPump(1140, 0, 0);

        // A confirmation without a title still shows its warning.
        SelectView mode = element("Operating mode", SelectView.class);
        mode.setConfirmTitle(null);
        click(mode);
        choose(1);
        ok();
        assertEquals("Automatic mode ends.\n\nContinue?", text(R.id.tvDialogMessage));
    }

    @Test
    public void elementsColourTheirButtonsWithoutRecolouringTheShapeResource() throws Exception {
        tab(PumpStandIn.FULL_ACCESS, 1, "Manual");
        // The switch's icon takes the button shape from its layout, after other elements coloured theirs.
        View icon = element("Start pump", BitSetView.class).findViewById(R.id.ivBitSetIcon);
        // The icon must still carry default_color; a colour another element had set on the shared
        // shape would show up here.
        assertEquals(session.menu.get().getColor(R.color.default_color),
                ((GradientDrawable) icon.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void enableParametersLockTheirElementsWhileTheyForbidWriting() throws Exception {
        tab(PumpStandIn.FULL_ACCESS, 1, "Manual");
        View speedUp = element("Speed setpoint", SetValView.class).findViewById(R.id.ivSetValUp);
        View[] elements = {element("Start pump", BitSetView.class), element("Operating mode", SelectView.class),
                speedUp, element("Start delay", InView.class), element("15.0", ParaValueView.class),
                element("Boost", ToggleView.class).findViewById(R.id.cbToggleValue)};
        // Every element must first be usable, so the later disabled state comes from the values
        // put below.
        for (View view : elements) {awaitEnabled(view);}
        // These values of the enable parameters forbid writing; after 3 s all six elements must be
        // disabled.
        pump().put(1070, 0, 2, 0);
        pump().put(1111, 0, 1, 1);
        pump().put(1204, 0, 2, 0x0101);
        pump().put(1204, 1, 2, 0x0201);
        pump().put(1151, 0, 1, 0);
        session.run(3000);
        for (View view : elements) {assertFalse(view.isEnabled());}
        // While writing is forbidden, the 1013 put at 1150 is not replaced, unlike the 870 written
        // with full access on the expert tab.
        pump().put(1150, 0, 2, 1013);
        session.run(3000);
        assertEquals(Integer.valueOf(1013), pump().get(1150, 0));

        // The new values re-enable the mode list, while the switch and the speed step stay off.
        pump().put(1070, 0, 2, 7);
        pump().put(1071, 0, 1, 0);
        awaitEnabled(elements[1]);
        // 1071 is read after 1070: until then the switch follows the cached remote value.
        session.run(3000);
        assertFalse(elements[0].isEnabled());
        assertFalse(speedUp.isEnabled());
    }

    @Test
    public void readOnlyAccessLocksTheWritingElementsAndStopsTheCopy() throws Exception {
        tab(PumpStandIn.READ_ONLY, 1, "Manual");
        // Read-only access is announced by a toast when the menu opens.
        assertEquals("Read-only access", ShadowToast.getTextOfLatestToast());
        assertTrue(session.runUntilShown("1500"));
        session.run(3000);
        for (View view : new View[]{element("Start pump", BitSetView.class), element("Operating mode", SelectView.class),
                element("Speed setpoint", SetValView.class).findViewById(R.id.ivSetValUp), element("Start delay", InView.class),
                element("Access level", PasswordView.class)}) {
            assertFalse(view.isEnabled());
        }
        ((ViewPager) session.menu.get().findViewById(R.id.vpFragment)).setCurrentItem(2);
        assertTrue(session.runUntilShown("12-345678-90"));
        session.run(2000);
        assertFalse(element("Part number", TripleInView.class).isEnabled());
        assertFalse(element("Bus address", InView.class).isEnabled());
        // The 1013 at 1150 stays: with read-only access the copy seen on the expert tab is not
        // written.
        assertEquals(Integer.valueOf(1013), pump().get(1150, 0));
    }

    private PumpStandIn pump() {return session.pump;}

    /** Opens the pump menu and shows the pager tab, waiting for the given text and a further polling round. */
    private void tab(int commState, int position, String shown) throws Exception {
        session = new PumpSession(commState);
        session.open();
        // Waiting for 230.5 V makes sure values have arrived before the pager moves.
        assertTrue(session.runUntilShown("230.5 V"));
        ((ViewPager) session.menu.get().findViewById(R.id.vpFragment)).setCurrentItem(position);
        assertTrue(session.runUntilShown(shown));
        session.run(2000);
    }

    /** The element of the given type that holds the shown text. */
    private <T extends View> T element(String text, Class<T> type) {
        View view = PumpSession.find(session.menu.get().getWindow().getDecorView(), text);
        // The text usually sits in a child view, so the loop climbs the parents until one is of
        // the wanted class.
        while (!type.isInstance(view)) {view = (View) view.getParent();}
        return type.cast(view);
    }

    /** Waits up to 5 s for the view to be enabled, as a user waits for the values. */
    private void awaitEnabled(View view) throws InterruptedException {
        for (int i = 0; i < 50 && !view.isEnabled(); i++) {session.run(100);}
        assertTrue(view.isEnabled());
    }

    private void click(View view) throws InterruptedException {
        awaitEnabled(view);
        view.performClick();
        // Idling the main looper runs posted work, such as showing a dialog, before the next step
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases the button as a finger does. */
    private void touch(View view) throws InterruptedException {
        awaitEnabled(view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The looper idles between press and release, so the press is handled before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idle();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * The latest dialog is the one opened last, so an open confirmation hides the dialog behind it
     * from this helper.
     */
    private static CustomDialog dialog() {return (CustomDialog) ShadowDialog.getLatestDialog();}

    private static void type(int id, String text) {((EditText) dialog().findViewById(id)).setText(text);}

    private static String text(int id) {return ((TextView) dialog().findViewById(id)).getText().toString();}

    private static void choose(int item) {
        ListView list = dialog().findViewById(R.id.lvDialogList);
        // Clicks the adapter's view for the position, passing the position as the id too.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    private void ok() throws InterruptedException {ok(dialog());}

    /**
     * Because it goes through click, OK is pressed only once it is enabled, so an entry that is
     * still rejected fails the assertion in awaitEnabled.
     */
    private void ok(CustomDialog dialog) throws InterruptedException {click(dialog.getPositiveButton());}

    /** Types the entry into the shown dialog, which shows the error and keeps OK disabled. */
    private static void assertRejected(int field, String entry, String error) {
        type(field, entry);
        assertEquals(error, text(R.id.tvNewValueError));
        assertFalse(dialog().getPositiveButton().isEnabled());
    }

    private void awaitPump(int id, int sub, int value) throws InterruptedException {
        // Calling equals on the expected value keeps the loop going when get gives null, without a
        // NullPointerException from unboxing.
        for (int i = 0; i < 50 && !Integer.valueOf(value).equals(pump().get(id, sub)); i++) {session.run(100);}
        assertEquals(Integer.valueOf(value), pump().get(id, sub));
    }
}
