package com.selverel.pumpcontrolapp.menuelements.contentboxitems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Row item that inflates no layout of its own. The attribute setters take values from the common
 * item interface but neither store nor show them.
 */
public class BitFieldView extends ContentBoxItemView {

    // Die View, die die obere Trennlinie anzeigt
    protected View dividerTop;
    // Die View, die den Titel anzeigt
    protected TextView titleView;

    /**
     * Each constructor calls init only after super returns, so the base class has already applied
     * the one-cell row height.
     */
    public BitFieldView(Context context) {
        super(context);
        init(context);
    }

    public BitFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BitFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void init(Context context) {
        dividerTop = new View(context);
    }

    /**
     * Setzt den Wert, dass das Element in einer bestimmten Gruppe das erste Element sein soll.
     */
    @Override
    public void setIsTopElement(boolean isTopElement) {
        dividerTop.setVisibility(isTopElement ? GONE : VISIBLE);
    }


    // --------------------------------------------------
    // Setter für die verschiedenen Attribute:

    @Override
    public void setActualValue(long actualValue) {
    }

    @Override
    public void setMinValue(long minValue) {
    }

    @Override
    public void setMaxValue(long maxValue) {
    }

    @Override
    public void setScale(long scale) {
    }

    @Override
    public void setText(long textCode) {
    }

    @Override
    public void setState(long state) {
    }

    @Override
    public void setAddMenu(long addMenu) {
    }
}
