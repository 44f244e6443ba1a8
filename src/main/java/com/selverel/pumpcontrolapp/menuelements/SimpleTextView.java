/*
 * Shows a menu element's title as a single text line, with optional bold type and no parameter
 * handling. init builds the TextView in code, sizes it from a dimension resource and adds it to
 * this view; setTitle and setBold update it afterwards.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.R;

public class SimpleTextView extends MenuElementView {
    private boolean bold = false;

    private TextView textView;

    @Override
    public void setTitle(String title) {
        super.setTitle(title);

        if(textView != null) {
            textView.setText(getTitle());
        }
    }

    public void setBold(boolean bold) {
        // init does not read this flag, so it takes effect only through this call.
        this.bold = bold;

        if(textView != null) {
            if(this.bold) {
                // setTypeface(tf, NORMAL) leaves a bold tf bold, so the normal branch builds a
                // non-bold typeface from it with Typeface.create.
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }
            else {
                textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
            }
        }
    }

    public SimpleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleTextView(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void init(Context context) {
        textView = new TextView(context);
        // The dimension is already converted to pixels and applied with COMPLEX_UNIT_PX, so it is
        // not scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.simple_text_view_text_size));
        textView.setTextColor(context.getResources().getColor(R.color.black_87));
        updateColors();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int padding = convertDpToPx(16);
        // 16 dp margins on left, top and right only when hasMargin() is true; the bottom margin is
        // 0.
        if(hasMargin())
            layoutParams.setMargins(padding, padding, padding, 0);
        setLayoutParams(layoutParams); //causes layout update
        setGravity(Gravity.CENTER_VERTICAL);
        addView(textView);
    }

    @Override
    protected void updateColors() {
    }
}
