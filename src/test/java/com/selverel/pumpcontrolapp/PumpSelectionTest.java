package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PumpSelectionTest {
    @Test
    public void theLauncherShowsTheBundledWelcomeAndTheNoDevicesText() {
        PumpSelectionActivity activity = Robolectric.buildActivity(PumpSelectionActivity.class).setup().get();
        String screen = StartApp.screenText(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Pump Control") && screen.contains("Choose a pump"));
        assertEquals(View.GONE, activity.findViewById(R.id.lvSelectionPumps).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoBTDevices).getVisibility());
    }
}
