/*
 * Checks App's colour helpers with Robolectric, which supplies Color and the app's colour
 * resources.
 */
package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void darkAndBrightColorsKeepAlphaAndMoveEachChannel() {
        // The expected dark colour is 0.8 times each channel, so 200, 100 and 50 become 160, 80
        // and 40, with alpha 128 kept.
        assertEquals(Color.argb(128, 160, 80, 40), App.getDarkColor(Color.argb(128, 200, 100, 50)));
        // With 0.5 each channel moves halfway to 255, dropping the fraction: 100 becomes 177, 0
        // becomes 127, and 255 stays.
        assertEquals(Color.rgb(177, 255, 127), App.brightnessChangedColor(Color.rgb(100, 255, 0), 0.5f));
    }

    @Test
    public void textColorIsBlackOnlyOnVeryBrightBackgrounds() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals(resources.getColor(R.color.black_87), App.getTextColorForBgColor(resources, Color.YELLOW));
        assertEquals(resources.getColor(R.color.white_100), App.getTextColorForBgColor(resources, Color.GREEN));
    }

    @Test
    public void unsaturatedColorIsAnOpaqueGrayCappedBelowWhite() {
        // The half-transparent input still gives an opaque gray.
        assertEquals(Color.rgb(213, 213, 213), App.unsaturatedColor(Color.RED));
        assertEquals(Color.rgb(100, 100, 100), App.unsaturatedColor(Color.argb(128, 0, 0, 100)));
    }
}
