/*
 * Manages a row of BitView children, or a subclass such as BitSetView, and forwards enabled state
 * and colors to every child in it. Each constructor fixes the child count before calling init,
 * which in the subclasses builds the children and stores them through setViews; getView and the
 * loops here read that stored array.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.util.AttributeSet;

/**
 * This class is a view which represents a set of BitView or BitSetView elements.
 *
 * @param <T> specifies the type of view used for this menu element (BitView or BitSetView)
 */
public abstract class BaseFieldView<T extends BitView> extends MenuElementView {

    private int numberOfViews = MAX_VIEWS;
    private T[] views;

    private static final int MAX_VIEWS = 4;

    public BaseFieldView(Context context) {
        super(context);
        init(context);
    }

    public BaseFieldView(Context context, int maxViews) {
        super(context);

        // Clamps the requested count into 1..MAX_VIEWS: 0 gives 1, 7 gives 4, 3 stays 3.
        if(maxViews >= MAX_VIEWS)
            numberOfViews = MAX_VIEWS;
        else if(maxViews <= 1)
            numberOfViews = 1;
        else
            numberOfViews = maxViews;

        // Runs after the clamp so init sizes its array from the final count.
        init(context);
    }

    public BaseFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        for(BitView bv : getViews()) {
            bv.setEnabled(enabled);
        }
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);

        for(BitView bv : getViews()) {
            bv.setColor(color);
        }
    }

    public int getNumberOfViews() {
        return numberOfViews;
    }

    public void setOnColor(int color) {
        for(BitView view : views){
            view.setOnColor(color);
        }
    }

    public void setOffColor(int color) {
        for(BitView view : views){
            view.setOffColor(color);
        }
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside the stored array.
     */
    public T getView(int index) {
        return views[index];
    }

    protected void setViews(T[] views) {
        this.views = views;
    }

    protected T[] getViews() {
        return views;
    }
}
