/*
 * Tints one drawable by state: the same drawable is added once for each state set, and on each
 * state change the color whose set matches first is applied with SRC_ATOP, or the filter is
 * cleared when none matches.
 */
package com.selverel.pumpcontrolapp;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

/**
 * StateListDrawable with color filter, i.e. icon is colorized
 * States and colors are defined while creating State-Drawable
 * There is no changing of these values possible
 */
public class FilterableStateListDrawable extends StateListDrawable {

    private final int[][] states;
    private final int[] colors;

    public FilterableStateListDrawable (Drawable d, int[][] states, int[] colors) {
        super();

        this.states = states;
        this.colors = colors;

        for(int i = 0; i < states.length; i++) {
            addState(states[i], d);
        }
    }

    /**
     * states and colors are paired by position, so colors needs at least as many entries as
     * states; the first matching set wins.
     */
    @Override
    protected boolean onStateChange(int[] states) {
        if(this.states != null) {
            for(int i = 0; i < this.states.length; i++) {
                if(StateSet.stateSetMatches(this.states[i], states)) {
                    super.setColorFilter(colors[i], PorterDuff.Mode.SRC_ATOP);
                    return super.onStateChange(states);
                }
            }

            super.clearColorFilter();
        }
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
