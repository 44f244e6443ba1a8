package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selverel.pumpcontrolapp.App;
import com.selverel.pumpcontrolapp.FilterableStateListDrawable;
import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;

/**
 * Base for all menu element views. Subclasses supply init and updateColors. Layout params are
 * always LinearLayout params, so the parent must be a LinearLayout.
 */
public abstract class MenuElementView extends RelativeLayout {

    /**
     * Proprietà di tutti gli oggetti rappresentanti gli elementi del menu
     */
    protected final boolean RESET_ELEMENT_WHEN_NOT_VISIBLE = true;

    /**
     * Height as a multiple of the default height. Negative values go to the layout params
     * unchanged, so they act as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     */
    private int size = 1;
    private boolean hasMargin = true;
    private boolean hasSmallTopMargin = false;
    /**
     * Read during construction, so the AppStart static instance must exist before any element is
     * created.
     */
    private int color = AppStart.getStaticInstance().getPrimaryColor();
    protected boolean isVisible = false;
    protected boolean isDestroyed = false;

    private String title = "";

    public MenuElementView(Context context) {
        super(context);
        modifyLayoutParams();
    }

    public MenuElementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        modifyLayoutParams();
    }

    public MenuElementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        modifyLayoutParams();
    }

    protected abstract void init(Context context);

    /**
     * Converte i dpi in pixel
     */
    protected int convertDpToPx(int dp) {
        // The cast truncates. For example, 8 dp at density 1.33 gives 10.64, which becomes 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    protected void setSize(int size) {
        this.size = size;
        // Each setter rebuilds the layout params from scratch. Margins set elsewhere, for example
        // by OutView.setIsTopElement, are lost when one of these runs later.
        modifyLayoutParams();
    }

    public int getSize() {
        return size;
    }

    public void setHasMargin(boolean hasMargin) {
        this.hasMargin = hasMargin;
        modifyLayoutParams();
    }

    public boolean hasMargin() {
        return hasMargin;
    }

    public void setHasSmallTopMargin(boolean hasSmallTopMargin) {
        this.hasSmallTopMargin = hasSmallTopMargin;
        modifyLayoutParams();
    }

    public boolean hasSmallTopMargin() {
        return hasSmallTopMargin;
    }

    public void setColor(int color) {
        this.color = color;
        updateColors();
    }

    public int getColor() {
        return color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setIsDestroyed(boolean isDestroyed) {
        this.isDestroyed = isDestroyed;
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    protected abstract void updateColors();

    /**
     * Modifica altezza e margin dell'elemento in base al size e ai margin settati
     */
    private void modifyLayoutParams() {
        int defaultHeight = getResources().getDimensionPixelSize(R.dimen.menu_element_default_height);
        // If the default height resolves to 100 px, size 2 gives 200 px and size -2 gives
        // WRAP_CONTENT.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size < 0 ? size : defaultHeight * size);
        // 16 dp is 32 px at density 2.0, and the small top margin halves it to 16 px. The bottom
        // margin is always 0, and with hasMargin false all margins are 0.
        int defaultMarginInPx = convertDpToPx(16);
        if (hasMargin()) {
            if (hasSmallTopMargin()) {
                layoutParams.setMargins(defaultMarginInPx, defaultMarginInPx / 2, defaultMarginInPx, 0);
            } else {
                layoutParams.setMargins(defaultMarginInPx, defaultMarginInPx, defaultMarginInPx, 0);
            }
        }
        setLayoutParams(layoutParams);
    }



    // --------------------------------- Creazione background ------------------------------------



    public ColorStateList createTextColor() {
        return createTextColor(color);
    }

    /**
     * ColorStateList uses the first matching state set. The empty set matches everything, so it
     * must stay last, or the disabled color would never apply.
     */
    public static ColorStateList createTextColor(int color) {
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{},
                },
                new int[]{
                        App.unsaturatedColor(color),
                        color
                }
        );
    }

    public Drawable createColorBackground() {
        return createColorBackground(getColor());
    }

    public static Drawable createColorBackground(int color) {
        // A 1x1 bitmap filled with the color, which the BitmapDrawable stretches to the view
        // bounds.
        Rect rect = new Rect(0, 0, 1, 1);
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(rect, paint);

        // State sets pair with the colors below by index. The catch-all empty set is last and gets
        // 0.
        return new FilterableStateListDrawable(

                new BitmapDrawable(bitmap),
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        App.unsaturatedColor(color),
                        App.highlightWhite,
                        0
                }
        );
    }

    /**
     * Crea un Drawable con lo colore definito e il background corretto a seconda dello stato del view (attivo/inattivo/premuto).<br>
     * <br>
     * Il colore del background dipende anche dal parametro "color" dell'elemento del menu.
     *
     * @param backgroundId Drawable contente l'immagine di sfondo
     * @return Background con il colore del menu elemento ed il background della risorsa "backgroundId"
     */
    public Drawable createBackground(int backgroundId) {
        // Throws ClassCastException unless the resource is a GradientDrawable (a shape drawable).
        return createBackground((GradientDrawable) getResources().getDrawable(backgroundId).mutate(), color);
    }

    /**
     * Crea un Drawable con lo colore definito e il background corretto a seconda dello stato del view (attivo/inattivo/premuto).<br>
     * <br>
     * Il colore del background dipende dal parametro "backgroundTintColor".
     *
     * @param background Drawable contente l'immagine di sfondo
     * @param backgroundTintColor Colore di sfondo sovrapposto al background
     * @return Background con il colore "backgroundTintColor" ed il drawable "background"
     */
    public static Drawable createBackground(GradientDrawable background, int backgroundTintColor) {
        // The passed drawable is changed in place, not copied.
        background.setColor(backgroundTintColor);
        return new FilterableStateListDrawable(
                background,
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        App.unsaturatedColor(backgroundTintColor),
                        App.highlightWhite,
                        0
                }
        );
    }

}
