/*
 * Shows a title next to a color swatch painted with onColor or offColor for its on/off state.
 * setOn stores the state and repaints the swatch, and the color setters repaint with the current
 * state. init inflates the layout and starts off; the boolean constructor skips it, leaving the
 * views null unless a subclass inflates its own.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.R;

/**
 * This class is a view which represents an element of two different colored states.
 */
public class BitView extends MenuElementView {

    /**
     * Field initializers run before the constructor body calls init, so both colors are ready when
     * init calls setOn.
     */
    protected int offColor = getResources().getColor(R.color.bit_grey);
    protected int onColor = getResources().getColor(R.color.bit_green);
    private TextView titleView;

    private TextView statusView;
    private boolean on;

    public BitView(Context context) {
        super(context);
        init(context);
    }

    public BitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BitView(Context context, boolean alternateLayout){
        super(context);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getStatusView() {
        return statusView;
    }

    /**
     * Re-applying the current state makes the new color visible at once.
     */
    public void setOnColor(int color) {
        onColor = color;
        setOn(isOn());
    }

    public void setOffColor(int color) {
        offColor = color;
        setOn(isOn());
    }

    public void setOn(boolean on){
        this.on = on;
        // Null when init has not run or was overridden; then only the flag is stored.
        if(statusView != null){
            if(on)
                statusView.setBackgroundColor(onColor);
            else
                statusView.setBackgroundColor(offColor);
        }
    }

    public boolean isOn(){
        return on;
    }
    @Override
    public void setTitle(String title) {
        super.setTitle(title);

        if(titleView != null)
            titleView.setText(getTitle());
    }
    protected void init(Context context) {
        // inflate subview to this layout
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_bit, this, true);

        // get referenced views
        titleView = (TextView) findViewById(R.id.tvBitTitle);
        statusView = (TextView) findViewById(R.id.tvBitColor);

        // adjust views
        updateColors();
        titleView.setText(getTitle());
        setOn(false);
    }
    /**
     * Does nothing here; BitSetView overrides it to set its background.
     */
    @Override
    protected void updateColors() {
    }
}
