/*
 * Drives the connect phase of the pump menu under Robolectric. Each test builds a PumpSession for
 * a pump in a given access state, opens the menu activity and lets the session run until the
 * expected text shows. The tests cover the full-access path to the three-page start view, the
 * registration wait with its read-only button, the read-only toast, and a page that appears only
 * once parameter 1141 reaches its minimum.
 */
package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private PumpSession session;

    @Test
    public void openingTheStandInPumpReachesTheStartPageWithItsValues() throws Exception {
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        session.open();
        // Half a second in, the communication check is still running, so the loading text has not
        // yet been replaced by the start page.
        session.run(500);
        assertTrue(session.screen(), session.screen().contains("Checking communication"));
        assertTrue(session.runUntilShown("230.5 V"));
        PagerAdapter pages = pages();
        assertEquals(3, pages.getCount());
        assertEquals("Status", pages.getPageTitle(0));
        assertEquals("Control", pages.getPageTitle(1));
        // A full-access connect raises no toast, unlike the read-only cases below.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPumpAwaitingRegistrationOffersReadOnlyAccess() throws Exception {
        session = new PumpSession(PumpStandIn.REGISTRATION_WAIT);
        MenuActivity menu = session.open();
        assertTrue(session.runUntilShown("Awaiting registration"));
        View button = menu.findViewById(R.id.cmdLoadingFragmentReadOnly);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tvLoadingFragmentRegisterInfo).getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(session.screen().contains("Confirm on the pump."));
        // Without a confirmation on the pump the wait goes on for these three seconds; only the
        // read-only button moves past it.
        session.run(3000);
        assertFalse("still waiting, no start page", session.screen().contains("230.5 V"));

        button.performClick();
        assertTrue(session.runUntilShown("230.5 V"));
        assertEquals("Read-only access", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReadOnlyPumpOpensTheStartPageWithTheReadOnlyToast() throws Exception {
        session = new PumpSession(PumpStandIn.READ_ONLY);
        session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        assertEquals("Read-only access", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageWithAShowParameterAppearsOnceItsValueReachesTheMinimum() throws Exception {
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        // Value 0 keeps the third page hidden. The extra second after the start page shows lets
        // one more round be read before the page count is checked.
        session.pump.put(1141, 0, 1, 0);
        session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        session.run(1000);
        assertEquals(2, pages().getCount());

        // Raising the value to 1 adds the page within three seconds, appended as the third tab.
        session.pump.put(1141, 0, 1, 1);
        session.run(3000);
        assertEquals(3, pages().getCount());
        assertEquals("Expert", pages().getPageTitle(2));
    }

    /**
     * Reads the adapter of the open menu's main pager, so page counts and titles reflect its
     * current state.
     */
    private PagerAdapter pages() {
        return ((ViewPager) session.menu.get().findViewById(R.id.vpFragment)).getAdapter();
    }
}
