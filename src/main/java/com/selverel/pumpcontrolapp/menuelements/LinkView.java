/*
 * Tappable menu link that opens a MenuParentFragment for link_uid, layered over the content frame
 * and added to the back stack. Whether it can be tapped depends on three inputs: a single bit of
 * the enable1Id value, the enable2Id value reaching enable2MinValue, and bit 1 of the Bluetooth
 * communication-state parameter. The showId value separately hides or shows the whole view. Values
 * arrive through onValueChanged; raw data updates are ignored.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.App;
import com.selverel.pumpcontrolapp.MenuActivity;
import com.selverel.pumpcontrolapp.MenuParentFragment;
import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;

public class LinkView extends MenuElementView implements View.OnClickListener,
                                                         BluetoothParameter.OnBTValueChangedListener {

    protected TextView titleView;
    protected TextView subtextView;
    protected ImageView iconView;

    private Context context;

    private String link_uid;

    private String subtext;

    /**
     * Gates the title styling in setEnabled; this class only reads it.
     */
    private boolean idAvailable = true;

    protected short enable1Id = 0;
    protected short enable2Id = 0;
    protected short showId = 0;
    protected int enable1Bit = 0;
    protected int enable2MinValue = 0;
    protected int showMinValue = 0;
    private boolean enable1 = true;
    private boolean enable2 = true;

    public LinkView(Context context) {
        super(context);
        init(context);
    }

    public LinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Assigning an enable id clears its flag, so the link stays disabled until a value for that id
     * arrives and sets the flag again.
     */
    public void setEnable1Id(short enable1Id) {
        enable1 = false;
        this.enable1Id = enable1Id;
    }

    public void setEnable2Id(short enable2Id) {
        enable2 = false;
        this.enable2Id = enable2Id;
    }

    public void setShowId(short showId) {
        this.showId = showId;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(getTitle());
        }
    }

    @Override
    public void setIsVisible(boolean isVisible) {
        super.setIsVisible(isVisible);
        // Hiding only forces the disabled state when an enable id is configured; otherwise the
        // enabled state is left unchanged.
        if (!isVisible && (enable1Id != 0 || enable2Id != 0)) {
            setEnabled(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabled titles are drawn white and disabled ones in the grey black_54 color; the icon is
        // toggled regardless of availability.
        if (titleView != null && idAvailable) {
            titleView.setEnabled(enabled);
            if (enabled) {
                titleView.setTextColor(Color.WHITE);
            } else {
                titleView.setTextColor(getResources().getColor(R.color.black_54));
            }
        }
        if (iconView != null) {
            iconView.setEnabled(enabled);
        }
    }

    public void setIcon(Bitmap icon) {
        if (iconView != null) {
            // A null bitmap collapses the icon (GONE) so it takes no space.
            if (icon != null) {
                iconView.setImageBitmap(icon);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    public void setLinkUID(String link_uid) {
        this.link_uid = link_uid;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
        // With subtext, the title gets 2dp top padding and no bottom padding so the two lines sit
        // together. Without subtext, it gets 8dp above and below to center it alone.
        if (subtext != null && subtext.length() > 0) {
            int normalTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            titleView.setPadding(titleView.getPaddingLeft(), normalTopPadding, titleView.getPaddingRight(), 0);
            subtextView.setText(subtext);
            subtextView.setVisibility(View.VISIBLE);
        } else {
            int normalTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            titleView.setPadding(titleView.getPaddingLeft(), normalTopPadding, titleView.getPaddingRight(), normalTopPadding);
            subtextView.setVisibility(View.GONE);
        }
    }

    public void setEnable1Bit(int enable1Bit) {
        this.enable1Bit = enable1Bit;
    }

    public void setEnable2MinValue(int enable2MinValue) {
        this.enable2MinValue = enable2MinValue;
    }

    public void setShowMinValue(int showMinValue) {
        this.showMinValue = showMinValue;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until a link uid is set. The new fragment reads that uid from its
        // arguments under the "uid" key.
        if (link_uid != null) {
            try {
                MenuParentFragment newFragment = new MenuParentFragment();
                Bundle args = new Bundle();
                args.putString("uid", link_uid);
                newFragment.setArguments(args);

                ((MenuActivity) context).getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in_from_above, R.anim.nothing, R.anim
                                .nothing, R.anim.fade_out_to_above)
                        .add(R.id.flContent, newFragment)
                        .addToBackStack(link_uid) // use the uid as the tag
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void init(Context context) {
        // The context is kept so onClick can cast it to MenuActivity to reach its fragment
        // manager.
        this.context = context;
        setSize(LayoutParams.WRAP_CONTENT);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_link, this, true);

        titleView = (TextView) view.findViewById(R.id.tvLinkTitle);
        subtextView = (TextView) view.findViewById(R.id.tvLinkSubtext);
        iconView = (ImageView) view.findViewById(R.id.ivLinkIcon);

        titleView.setText(getTitle());

        updateColors();

        setClickable(true);
        setOnClickListener(this);
    }

    @Override
    protected void updateColors() {
        setBackgroundDrawable(createBackground(R.drawable.bg_rounded_button));
        // The drawable is mutated before tinting so the darker icon background does not change the
        // shared drawable state used by other links.
        iconView.setBackgroundDrawable(createBackground((GradientDrawable) getResources()
                .getDrawable(R.drawable.bg_rounded_button_left).mutate(), App.getDarkColor(getColor())));
    }

    @Override
    public void onValueChanged(short id, byte offset, float value) {
        if (id == enable1Id) {
            // This tests one bit of the truncated value. For example, value 6 with enable1Bit 1
            // gives 6 >> 1 = 3, and 3 & 1 = 1, so the link is enabled; with enable1Bit 0 it gives
            // 0 and the link is disabled.
            enable1 = ((((long) value) >> enable1Bit) & 1) == 1;

            BluetoothParameter pBT = AppStart.getStaticInstance().getCommStateBluetoothParameter();
            if (enable1 && enable2
                    && pBT != null && pBT.isBitSet(1)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }

        if (id == enable2Id) {
            // The float is truncated before comparing. For example, 4.9 becomes 4, which fails an
            // enable2MinValue of 5.
            enable2 = ((long) value) >= enable2MinValue;

            BluetoothParameter pBT = AppStart.getStaticInstance().getCommStateBluetoothParameter();
            if (enable1 && enable2
                    && pBT != null && pBT.isBitSet(1)) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }

        if (id == showId) {
            // GONE removes the link from layout entirely rather than leaving an empty gap.
            setVisibility(((long) value) >= showMinValue ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isListening(short id, byte offset) {
        // Every id is accepted while the view is visible, so updates stop once the view is hidden.
        return isVisible();
    }

    @Override
    public void onIdAvailabilityChanged(short id, byte offset, boolean available) {
        // Any listened id becoming unavailable disables the link; regaining availability does not
        // re-enable it until the next value update.
        if (!available) {
            setEnabled(false);
        }
    }

    @Override
    public void onDataChanged(short id, byte offset, byte byteCount, byte[] data, float
            decFactor, long hex) {
        // do nothing
    }
}
