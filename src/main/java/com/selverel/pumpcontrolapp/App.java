package com.selverel.pumpcontrolapp;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

/**
 * Keeps a static application Context and the shared BluetoothService so any screen can reach them.
 */
public class App extends Application {
    /**
     * Set in onCreate(); null until the Application has been created.
     */
    private static Context mContext;
    private static BluetoothService mService;

    //used to highlight a text/background
    public static final int highlightWhite = Color.argb(63, 255, 255, 255);

    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    public static Context getContext() {
        return mContext;
    }

    public static BluetoothService getBTService() { return mService; }
    public static void setBTService(BluetoothService service) { mService = service; }

    public static int getDarkColor(int color){

        // Keeps 80% of each channel, e.g. red 200 becomes 200 - 40 = 160.
        return brightnessChangedColor(color, -0.2f);
    }

    /* returns either black or white, whichever is a better text color for the given background color */
    public static int getTextColorForBgColor(Resources resources, int bgColor){

        // Counting the perceptive luminance - human eye favors green color...
        double luminance = 0.2126 * Color.red(bgColor) + 0.7152 * Color.green(bgColor) + 0.0722 * Color.blue(bgColor);

        // The weights sum to 1, so luminance runs 0..255 and 204 is 80% of full. Yellow
        // (255,255,0) gives about 237 and black text; pure green gives about 182 and white text.
        if (luminance >= 204.0)  //very bright colors
            return resources.getColor(R.color.black_87);
        else
            return resources.getColor(R.color.white_100);

    }

    /**
     * Changes the brightness of a given color by a given factor [-1.0, 1.0]
     */
    public static int brightnessChangedColor(int color, float factor){
        // Moves each channel toward 255, e.g. 100 with factor 0.5 gives 100 + 155*0.5 = 177 after
        // truncation. Channels stay in 0..255 only while factor is within [-1, 1]. Alpha is kept.
        if(factor >=0){ //brighten
            return Color.argb(
                    Color.alpha(color),
                    (int)(Color.red(color) + (255 - Color.red(color))*factor),
                    (int)(Color.green(color) + (255 - Color.green(color))*factor),
                    (int)(Color.blue(color) + (255 - Color.blue(color))*factor));
        }
        else{   //darken
            return Color.argb(
                    Color.alpha(color),
                    (int)(Color.red(color) + (Color.red(color))*factor),
                    (int)(Color.green(color) + (Color.green(color))*factor),
                    (int)(Color.blue(color) + (Color.blue(color))*factor));
        }
    }


    public static int unsaturatedColor(int color){

        float[] hsvfloat = new float[3];
        Color.colorToHSV(color, hsvfloat);
        // With zero saturation every channel equals the HSV value, which is the largest input
        // channel.
        hsvfloat[1] = 0.0f; //saturation is the second value of the hsv array
        int newColor = Color.HSVToColor(hsvfloat);
        // Caps the gray below white, e.g. pure red gives 213,213,213. Color.rgb makes the result
        // opaque whatever the input alpha was.
        int maxValue = 213;
        return Color.rgb(Math.min(Color.red(newColor), maxValue),
                Math.min(Color.green(newColor), maxValue),
                Math.min(Color.blue(newColor), maxValue));
    }
}
