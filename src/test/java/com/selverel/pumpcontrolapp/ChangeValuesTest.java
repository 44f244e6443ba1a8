package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangeValuesTest {
    private PumpSession session;

    /** A menu left open by an earlier test keeps the shared Bluetooth service; a new phone session has none. */
    @Before
    public void dropServiceOfEarlierTests() {
        if (App.getBTService() != null) {
            App.getBTService().stop();
            App.setBTService(null);
        }
    }

    /** Ends the session the way leaving the menu does. */
    @After
    public void closeMenu() {
        if (session != null && session.menu != null) {session.menu.get().finish();}
    }

    @Test
    public void everyControlElementWritesItsValueToThePump() throws Exception {
        tab(PumpStandIn.FULL_ACCESS, 1, "Manual");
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
        choose(2);
        ok();
        awaitPump(1090, 0, 2);

        click(element("Start pump", BitSetView.class));
        awaitPump(1080, 0, 1);

        click(element("15.0", ParaValueView.class));
        type(R.id.etNewValueValue, "20.5");
        ok();
        awaitPump(1200, 0, 205);

        click(element("Boost", ToggleView.class).findViewById(R.id.cbToggleValue));
        awaitPump(1200, 1, 0);

        PasswordView password = element("Access level", PasswordView.class);
        assertTrue(PumpSession.find(password, "Factory") != null);
        click(password);
        type(R.id.etPassword, "1234");
        ok();
        awaitPump(1140, 0, 1234);
    }

    @Test
    public void expertElementsWriteTheListValueTheTripleAndTheCopiedPressure() throws Exception {
        tab(PumpStandIn.FULL_ACCESS, 2, "12-345678-90");
        awaitPump(1150, 0, 870);

        click(element("Bus address", InView.class));
        assertEquals("New value (allowed: 1, 2, 4, 8)", text(R.id.tvNewValueTitle));
        type(R.id.etNewValueValue, "4");
        ok();
        awaitPump(1120, 0, 4);

        click(element("Part number", TripleInView.class));
        type(R.id.etNewValue1Value, "13");
        type(R.id.etNewValue2Value, "456789");
        type(R.id.etNewValue3Value, "91");
        ok();
        awaitPump(1130, 0, 13);
        awaitPump(1131, 0, 456789);
        awaitPump(1132, 0, 91);
    }

    private PumpStandIn pump() {return session.pump;}

    /** Opens the pump menu and shows the pager tab, waiting for the given text. */
    private void tab(int commState, int position, String shown) throws Exception {
        session = new PumpSession(commState);
        session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        ((ViewPager) session.menu.get().findViewById(R.id.vpFragment)).setCurrentItem(position);
        assertTrue(session.runUntilShown(shown));
    }

    /** The element of the given type that holds the shown text. */
    private <T extends View> T element(String text, Class<T> type) {
        View view = PumpSession.find(session.menu.get().getWindow().getDecorView(), text);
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases the button as a finger does. */
    private void touch(View view) throws InterruptedException {
        awaitEnabled(view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static CustomDialog dialog() {return (CustomDialog) ShadowDialog.getLatestDialog();}

    private static void type(int id, String text) {((EditText) dialog().findViewById(id)).setText(text);}

    private static String text(int id) {return ((TextView) dialog().findViewById(id)).getText().toString();}

    private static void choose(int item) {
        ListView list = dialog().findViewById(R.id.lvDialogList);
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    private void ok() throws InterruptedException {click(dialog().getPositiveButton());}

    private void awaitPump(int id, int sub, int value) throws InterruptedException {
        for (int i = 0; i < 50 && !Integer.valueOf(value).equals(pump().get(id, sub)); i++) {session.run(100);}
        assertEquals(Integer.valueOf(value), pump().get(id, sub));
    }
}
