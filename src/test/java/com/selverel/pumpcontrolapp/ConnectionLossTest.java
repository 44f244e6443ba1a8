/*
 * Checks how a pump session ends when the link goes bad. A few corrupt replies are retried without
 * notice. A flood of them, a closed input stream, a refused connect or a pump that never reports
 * readiness each make the menu finish with a Connection lost or Connection failed toast. Each test
 * drives the session clock and then polls the activity's finishing state.
 */
package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionLossTest {
    private PumpSession session;

    @Test
    public void corruptRepliesAreRetriedUntilRepeatedFailuresEndTheSession() throws Exception {
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        MenuActivity menu = session.open();
        assertTrue(session.runUntilShown("230.5 V"));

        // Two corrupt replies are absorbed by retries: the new voltage still arrives, no toast
        // shows and the menu stays open.
        session.pump.corruptReplies = 2;
        session.pump.put(1030, 0, 2, 2200);
        assertTrue(session.runUntilShown("220.0 V"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());

        // With a thousand corrupt replies the retries run out, and the menu closes with the lost
        // message.
        session.pump.corruptReplies = 1000;
        runUntilFinishing(menu);
        assertEquals("Connection lost", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
        // No reply timer may restart after finishing: polling with no listeners left would overflow the stack.
        session.run(3000);
    }

    @Test
    public void aLinkThatBreaksEndsTheSessionAsLost() throws Exception {
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        MenuActivity menu = session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        // Closing the feeder of the pump socket's input stream ends the read side of the link,
        // which the app reports as lost rather than failed.
        shadowOf(PumpStandIn.socket(StartApp.PUMP_MAC)).getInputStreamFeeder().close();
        runUntilFinishing(menu);
        assertEquals("Connection lost", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aConnectThatFailsEndsTheSessionAsFailed() throws Exception {
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        // The pump's socket refuses the connect, and Bluetooth is off for the fallback socket.
        PumpStandIn.socket(StartApp.PUMP_MAC).close();
        // With the adapter off as well, neither socket can connect, so the session ends as a
        // connect failure.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MenuActivity menu = session.open();
        runUntilFinishing(menu);
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aPumpThatNeverReportsReadinessEndsTheSessionAsFailed() throws Exception {
        // Communication state without bit 10: the app asks 18 times, once a second.
        session = new PumpSession(PumpStandIn.FULL_ACCESS & ~0x400);
        MenuActivity menu = session.open();
        // Fifteen seconds is still inside the eighteen one-second checks, so the menu must still
        // be waiting.
        session.run(15000);
        assertFalse(menu.isFinishing());
        assertTrue(session.screen().contains("Checking communication"));
        runUntilFinishing(menu);
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
    }

    /** The link's own threads report to the app, so this waits for the app's clock and theirs. */
    private void runUntilFinishing(MenuActivity menu) throws InterruptedException {
        // At most 100 rounds of 100 ms, ten seconds in all, before the caller's assertions run.
        for (int i = 0; i < 100 && !menu.isFinishing(); i++) {session.run(100);}
    }
}
