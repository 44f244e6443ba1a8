/*
 * Covers moving between pump-menu pages. The Service link on the Control page pushes its pages
 * onto the fragment back stack, and the up arrow returns. The link opens and closes with bit 0 of
 * parameter 1070. The failure history lists the sixteen-entry ring newest first, or only the
 * written entries, in the chosen language. Helpers open the Control page and find the link by
 * exact class and title.
 */
package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.selverel.pumpcontrolapp.menuelements.LinkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigateTest {
    private PumpSession session;

    @Test
    public void theServiceLinkOpensItsPagesAndUpComesBack() throws Exception {
        MenuActivity menu = openControlPage();
        LinkView link = link(menu.getWindow().getDecorView());
        assertTrue(link.isEnabled());

        link.performClick();
        session.run(2000);
        // One back-stack entry means the link's pages were pushed as a single transaction, and the
        // action bar turns on the up arrow.
        assertEquals(1, menu.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(upArrowShown());
        assertTrue(session.screen(), session.screen().contains("Failure history\nService\n"));

        // Home pops that entry: the up arrow goes and the failure page leaves the screen.
        shadowOf(menu).clickMenuItem(android.R.id.home);
        session.run(1000);
        assertEquals(0, menu.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(upArrowShown());
        assertFalse(session.screen().contains("Failure history"));
    }

    @Test
    public void theLinkIsClosedWhileBitZeroOfItsEnableParameterIsClear() throws Exception {
        MenuActivity menu = openControlPage();
        LinkView link = link(menu.getWindow().getDecorView());
        assertTrue(link.isEnabled());

        // 6 is binary 110 with bit 0 clear, so the link closes; 7 sets bit 0 again and reopens it.
        session.pump.put(1070, 0, 2, 6);
        session.run(2000);
        assertFalse(link.isEnabled());
        session.pump.put(1070, 0, 2, 7);
        session.run(2000);
        assertTrue(link.isEnabled());
    }

    @Test
    public void theFailureListShowsTheSixteenEntriesNewestFirstWithTheirFaultTexts() throws Exception {
        openFailureList();
        // The tab strip shows this page's and the next page's titles. Count 20: the newest entry is sub 3 ((20 - 1) mod 16), then back through the ring.
        StringBuilder expected = new StringBuilder("Failure history\nService\n");
        for (int shown = 0; shown < 16; shown++) {
            // Adding 16 before the modulo keeps the index non-negative. For example, shown 4 gives
            // (3 - 4 + 16) % 16 = 15, hours 2000 - 1500 = 500, and text 15 % 4 = 3, Sensor fault.
            int sub = (3 - shown + 16) % 16;
            expected.append(2000 - 100 * sub).append(".00\n").append(new String[]{"101: Overtemperature",
                    "102: Overpressure", "103: Motor overload", "201: Sensor fault"}[sub % 4]).append('\n');
        }
        assertTrue(session.screen(), session.screen().contains(expected));
    }

    @Test
    public void withFewerThanSixteenFailuresOnlyTheCountIsShownInTheChosenLanguage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("languageCode", "de").commit();
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        // A failure count of 5 is below sixteen, so the list holds subindexes 4 down to 0, from
        // 1600 to 2000 hours, followed by the German Save text.
        session.pump.put(1300, 0, 2, 5);
        openFailureList();
        assertTrue(session.screen(), session.screen().contains("Störungshistorie\nService\n1600.00\n101: Übertemperatur\n"
                + "1700.00\n201: Sensorfehler\n1800.00\n103: Motorüberlastung\n1900.00\n102: Überdruck\n"
                + "2000.00\n101: Übertemperatur\nSpeichern\n"));
    }

    private void openFailureList() throws Exception {
        link(openControlPage().getWindow().getDecorView()).performClick();
        session.run(3000);
    }

    private MenuActivity openControlPage() throws Exception {
        // The session is created only when the test has not set one up, so a test can change pump
        // values before the menu opens.
        if (session == null) {session = new PumpSession(PumpStandIn.FULL_ACCESS);}
        MenuActivity menu = session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        ((ViewPager) menu.findViewById(R.id.vpFragment)).setCurrentItem(1);
        session.run(2000);
        return menu;
    }

    /**
     * True while the action bar's display options include the home-as-up flag.
     */
    private boolean upArrowShown() {
        return (session.menu.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** The link titled "Service" (the password row, a LinkView too, can show the same text). */
    private static LinkView link(View view) {
        for (LinkView link : PumpSession.views(view, LinkView.class)) {
            if (link.getClass() == LinkView.class && "Service".equals(link.getTitle())) {return link;}
        }
        // Null when no plain LinkView titled Service is in the tree.
        return null;
    }
}
