package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selverel.pumpcontrolapp.R;

/**
 * A horizontal row of 1 to 4 equal-width BitViews, separated by 1 dp dividers.
 */
public class BitFieldView extends BaseFieldView<BitView> {

    public BitFieldView(Context context) {
        super(context);
    }

    public BitFieldView(Context context, int maxViews) {
        super(context, maxViews);
    }

    public BitFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Initialize all internal views and add them to their parent views
     *
     * @param context the context needed for all internal views
     */
    protected void init(Context context) {
        // create views array
        BitView[] views = new BitView[getNumberOfViews()];

        // create internal horizontal LinearLayout
        LinearLayout linearLayout = new LinearLayout(context);

        // create internal views (as much as there are bits)
        int numberOfViews = getNumberOfViews();
        // Each bit view gets width 0 and weight 1, so the views share whatever width the dividers
        // leave.
        for(int i = 0; i < numberOfViews; i++) {

            // create bit view layout and add to layout
            BitView bitView = new BitView(context);
            bitView.setHasMargin(false);
            linearLayout.addView(bitView,
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            // The array holds only bit views, so views[i] is child 2*i of the row. With 3 views
            // the row has 5 children: 3 bit views and 2 dividers.
            views[i] = bitView;

            // add divider as long as this is not the last view
            if (i != numberOfViews - 1) {
                // create divider view layout and add to layout
                View divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.bg_disabled));
                // Dividers go only between views, never after the last one.
                linearLayout.addView(divider,
                        new LinearLayout.LayoutParams(convertDpToPx(1),
                                LayoutParams.MATCH_PARENT));
            }
        }

        // store bit views array
        setViews(views);

        // add internal horizontal LinearLayout to this view
        addView(linearLayout);
    }

    /**
     * The row has no colors of its own, so each bit view redraws its own.
     */
    @Override
    protected void updateColors() {
        for(BitView bv : getViews()) {
            bv.updateColors();
        }
    }

}
