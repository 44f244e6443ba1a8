package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selverel.pumpcontrolapp.R;

/**
 * Same row as BitFieldView, built from BitSetViews in the alternate layout.
 */
public class BitSetFieldView extends BaseFieldView<BitSetView> {

    public BitSetFieldView(Context context) {
        super(context);
    }

    public BitSetFieldView(Context context, int maxViews) {
        super(context, maxViews);
    }

    public BitSetFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitSetFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Initialize all internal views and add them to their parent views
     *
     * @param context the context needed for all internal views
     */
    protected void init(Context context) {
        // create views array
        BitSetView[] views = new BitSetView[getNumberOfViews()];

        // create internal horizontal LinearLayout
        LinearLayout linearLayout = new LinearLayout(context);

        // create internal views (as much as there are bits)
        int numberOfViews = getNumberOfViews();
        for(int i = 0; i < numberOfViews; i++) {

            // create bit view layout and add to layout
            BitSetView bitView = new BitSetView(context, true);
            // Passing true selects the alternate layout, which inflates once. The other BitSetView
            // constructors inflate through BitView's constructor before alternateLayout is set.
            bitView.setHasMargin(false);
            linearLayout.addView(bitView,
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            // The array holds only bit views, so views[i] is child 2*i of the row. With 4 views
            // the row has 7 children: 4 views and 3 dividers.
            views[i] = bitView;

            // add divider as long as this is not the last view
            if (i != numberOfViews - 1) {
                // create divider view layout and add to layout
                View divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.bg_disabled));
                // Dividers go only between views. Each takes 1 dp of width from the weighted
                // views.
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

    @Override
    protected void updateColors() {
        for(BitSetView bv : getViews()) {
            bv.updateColors();
        }
    }

}
