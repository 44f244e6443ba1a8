package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void openingTheStandInPumpReachesTheStartPageWithItsValues() throws Exception {
        PumpSession session = new PumpSession(PumpStandIn.FULL_ACCESS);
        session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        assertTrue(session.screen().contains("Status"));
    }
}
