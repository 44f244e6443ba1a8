package com.selverel.pumpcontrolapp.menuelements.contentboxitems;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selverel.pumpcontrolapp.R;

/**
 * Base for items stacked in a LinearLayout. Item height follows the number of cells held in size.
 */
public abstract class ContentBoxItemView extends RelativeLayout {

    // Die Anzahl der benötigten Zellen in der Zeile
    private int size = 1;

    // Der Referenzwert, der die Nummer des Text-Sektors angibt,
    // in dem die Texte fuer das Element gesucht werden sollen
    protected int textRefValue = 0;

    public ContentBoxItemView(Context context) {
        super(context);
        modifyLayoutParams();
    }

    public ContentBoxItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        modifyLayoutParams();
    }

    public ContentBoxItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        modifyLayoutParams();
    }

    protected abstract void init(Context ctx);

    // --------------------------------------------------
    // Getter und Setter:

    /**
     * @param size The size to set.
     */
    protected void setSize(int size) {
        // Layout params are rebuilt at once, so a new size takes effect without a further call.
        this.size = size;
        modifyLayoutParams();
    }

    public int getSize() {
        return size;
    }

    /**
     * Konvertiert Dp-Angaben in Pixel-Angaben.
     *
     * @param dp Dp-Angabe.
     * @return Pixel-Angabe.
     */
    protected int convertDpToPx(int dp) {
        // The float result is truncated toward zero. For example, 10 dp gives 15 px at density 1.5
        // and 13 px at density 1.33.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Height is row height times size. For example, 48 px rows and size 2 give 96 px, and size 0
     * gives a zero-height item. Width always matches the parent.
     */
    private void modifyLayoutParams() {
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.menu_element_default_height);

        // Negative sizes are passed through unchanged as layout constants.
        int finalHeight = size < 0 ? size : rowHeight * size;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                finalHeight);

        setLayoutParams(lp);
    }

    // Setter fuer die Texte:

    public void setTextRefValue(int textRefValue) {
        // Subclasses read this in setText, so it must be set before the text code. Changing it
        // later does not refresh a title already shown.
        this.textRefValue = textRefValue;
    }

    // --------------------------------------------------
    // Setter fuer die unterschiedlichen Attribute:

    public abstract void setIsTopElement(boolean isTopElement);

    public abstract void setActualValue(long actualValue);

    public abstract void setMinValue(long minValue);

    public abstract void setMaxValue(long maxValue);

    public abstract void setScale(long scale);

    public abstract void setText(long textCode);

    public abstract void setState(long state);

    public abstract void setAddMenu(long addMenu);

}
