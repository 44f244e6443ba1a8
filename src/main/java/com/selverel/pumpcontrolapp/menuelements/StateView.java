/*
 * Shows a device status line. With no error it is green: the title, optionally followed by a text
 * looked up for the current state code. With an error it is red: the error text, the error code
 * and its fault description. onValueChanged feeds both codes, and every code change or setTitle
 * call rebuilds the line through updateView, which shows the title in bold and hides the inherited
 * value view.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import de.lantatia.ic_sds.AppStart;

public class StateView extends OutView {
    private int errorCode = 0;
    private int stateCode = 0;

    private short errorId = 0;
    private short stateId = 0;

    private String errorText;

    /**
     * Passed with stateCode to getTextByRefAndCode to choose the state text.
     */
    private int textRefValue = 0;

    public void setErrorId(short id) {
        this.errorId = id;
    }

    public void setStateId(short id) {
        this.stateId = id;
    }

    @Override
    public void setTextRefValue(int value) {
        this.textRefValue = value;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);

        updateView();
    }

    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        updateView();
    }

    private void setStateCode(int stateCode) {
        this.stateCode = stateCode;
        updateView();
    }

    public void setErrorText(String text) {
        this.errorText = text;
    }

    @Override
    public void setIsVisible(boolean visible) {
        // Only records the flag; the OutView version is not called.
        this.isVisible = visible;
    }

    @Override
    public void setTextColor(int color) {
        this.color = color;
        // Any color other than the green, red and orange constants falls back to darkTextColor.
        switch(color) {
            case COLOR_GREEN:
                titleView.setTextColor(greenColor);
                break;
            case COLOR_RED:
                titleView.setTextColor(redColor);
                break;
            case COLOR_ORANGE:
                titleView.setTextColor(orangeColor);
                break;
            default:
                titleView.setTextColor(darkTextColor);
                break;
        }
    }

    public StateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        valueView.setVisibility(View.GONE);
    }

    private void updateView() {
        // A nonzero error code takes over the whole line; the state text shows only while
        // errorCode is 0.
        if(errorCode == 0) {
            setTextColor(COLOR_GREEN);
            // With stateId left at 0, only the title is shown.
            if(stateId == 0) {
                titleView.setText(getTitle());
            }
            else {
                titleView.setText(getTitle() + ": " + AppStart.getStaticInstance().getTextByRefAndCode(textRefValue, stateCode));
            }
        }
        else {
            setTextColor(COLOR_RED);
            // Example: errorText Pump fault with code 12 gives Pump fault (12): followed by
            // getFaultByCode(12).
            titleView.setText(errorText + " (" + errorCode + "): " +
                    AppStart.getStaticInstance().getFaultByCode(errorCode));
        }
    }

    @Override
    public void onValueChanged(short canID, byte canSubID, float value) {
        // errorId is tested first, so if the two ids are equal (both are 0 until set) only the
        // error code updates; the cast truncates, so 3.9 becomes 3.
        if(canID == errorId) {
            setErrorCode((int) value);
        }
        else if(canID == stateId) {
            setStateCode((int) value);
        }
    }

    @Override
    public void onDataChanged(short id, byte idSub, byte length, byte[] bytes, float valueFloat, long valueLong) {

    }
}
