/*
 * Shows a bit-field parameter as a rounded button with a fixed label; pressing it opens a popup
 * that lists every bit of the received value with its title and on/off state. init builds the
 * popup container and its title once, and wires the button and popup clicks to one shared
 * PopupWindow. Each onValueChanged stores the value, enables the button and calls updatePopupView,
 * which either reuses or rebuilds the bit rows. The number of rows comes from dataLength, which
 * the inherited onDataChanged sets.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;

public class OutBitFieldView extends OutView {

    private LinearLayout llPopup;
    private TextView txtPopupTitle;

    /**
     * Holds the bit pattern for the popup; it hides the inherited rawValue that onDataChanged
     * writes, so only onValueChanged feeds the popup.
     */
    private long rawValue = 0;

    public OutBitFieldView(Context context) {
        super(context);
    }

    public OutBitFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutBitFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
    	super(context, attrs, defStyleAttr);
    }

	@Override
	public void setIsVisible(boolean isVisible) {
		super.setIsVisible(isVisible);
		// OutView has already reset the text to its default; the button is also disabled until
		// onValueChanged enables it again.
		if (!isVisible()) {
			setEnabled(false);
		}
	}

    @Override
    public void setTextColor(int color) {
        // The light color is used as the default here because the text sits on the tinted button
        // background; any code other than the four known ones also falls back to it.
        this.color = color;

        switch (color) {
            case COLOR_DEFAULT:
                valueView.setTextColor(lightTextColor);
                break;
            case COLOR_GREEN:
                valueView.setTextColor(greenColor);
                break;
            case COLOR_RED:
                valueView.setTextColor(redColor);
                break;
            case COLOR_ORANGE:
                valueView.setTextColor(orangeColor);
                break;
            default:
                valueView.setTextColor(lightTextColor);
                break;
        }
    }

    @Override
	protected void updateValueView() {
		if (valueView != null) {
            valueView.setText(AppStart.getStaticInstance().getTitleByName("no_bt_enabled"));
			// The text that stays visible is the "view" title from AppStart; the bits themselves
			// appear only in the popup.
			valueView.setText(AppStart.getStaticInstance().getTitleByName("view"));
		}
	}
    
    @Override
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
		// Enabling turns the text white and disabling turns it to black_54, overriding whatever
		// setTextColor chose; nothing changes while idAvailable is false.
		if (valueView != null && idAvailable) {
			valueView.setEnabled(enabled);
			if (enabled) {
				valueView.setTextColor(Color.WHITE);
			} else {
				valueView.setTextColor(getResources().getColor(R.color.black_54));
			}
		}
    }

    @Override
    protected void init(Context context) {
		super.init(context);

		// Starts disabled, so the popup cannot be opened before the first value arrives.
		setEnabled(false);

		// A single popup per view is captured by both click listeners below; tapping anywhere in
		// its content dismisses it.
		final PopupWindow popup = new PopupWindow(getContext());
        llPopup = new LinearLayout(getContext());
		llPopup.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		int paddingLarge = convertDpToPx(16);
		llPopup.setPadding(0, 0, 0, paddingLarge);
        llPopup.setOrientation(LinearLayout.VERTICAL);
        llPopup.setClickable(true);
        llPopup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});

        txtPopupTitle = new TextView(getContext());
        txtPopupTitle.setTextColor(getResources().getColor(R.color.black_87));
        txtPopupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.bit_view_title_size));
        txtPopupTitle.setPadding(paddingLarge, convertDpToPx(12), paddingLarge, 0);
        llPopup.addView(txtPopupTitle);

		setTextColor(COLOR_DEFAULT);
		valueView.setClickable(true);
		valueView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Content, size and background are set on every click, then the popup is shown
				// centered in the window that holds valueView.
				popup.setContentView(llPopup);
				popup.setWidth(LayoutParams.WRAP_CONTENT);
				popup.setHeight(LayoutParams.WRAP_CONTENT);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.popup_background));
				popup.showAtLocation(valueView, Gravity.CENTER, 0, 0);
			}
		});

		int paddingSmall = convertDpToPx(8);
		valueView.setPadding(paddingSmall, 0, paddingSmall, 0);
		RelativeLayout.LayoutParams valueLayoutParams = (RelativeLayout.LayoutParams) valueView.getLayoutParams();
		valueLayoutParams.setMargins(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
		valueView.setLayoutParams(valueLayoutParams);
    }

	@Override
	protected void updateColors() {
		// Tints the bg_rounded_button shape with the element color from MenuElementView and adds
		// the disabled and pressed overlays; this already runs inside OutView.init, after
		// valueView has been inflated.
		valueView.setBackgroundDrawable(createBackground(R.drawable.bg_rounded_button));
	}

	private void updatePopupView() {
        txtPopupTitle.setText(titleView.getText());

		// Child 0 is the title, followed by one row per 4 bits, so dataLength bytes give
		// dataLength*2 rows. For dataLength 2 the popup needs 5 children; with that count only the
		// on/off states are refreshed, otherwise all rows are rebuilt.
		if (llPopup.getChildCount() == dataLength * 2 + 1) {
			for (int row = 0; row < dataLength * 2; row++) {
				for (int col = 0; col < 4; col++) {
					// The bit index is row*4+col; for example, row 1, column 2 reads bit 6 of
					// rawValue.
					long bitVal = (rawValue >> (row * 4 + col)) & 1;

					if (bitVal == 1) {
						((BitFieldView) llPopup.getChildAt(row + 1)).getViews()[col].setOn(true);
					} else {
						((BitFieldView) llPopup.getChildAt(row + 1)).getViews()[col].setOn(false);
					}					
				}
			}
		} else {
			// Drops every row but the title before new rows are built.
			llPopup.removeViews(1, llPopup.getChildCount() - 1);
	
			for (int row = 0; row < dataLength * 2; row++) {
		        BitFieldView bitView = new BitFieldView(getContext(), 4);
	            for (int col = 0; col < 4; col++) {
					bitView.getViews()[col].getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.bit_view_text_size));
					// Each bit's title is looked up by textRefValue and the bit index, and the
					// status text shows the index itself.
					bitView.getViews()[col].setTitle(AppStart.getStaticInstance().getTextByRefAndCode(textRefValue, row * 4 + col));
					long bitVal = (rawValue >> (row * 4 + col)) & 1;

					if (bitVal == 1) {
						bitView.getViews()[col].setOn(true);
					}
					
					bitView.getViews()[col].getStatusView().setText(String.valueOf(row * 4 + col));
	            }
	            
	            llPopup.addView(bitView);
			}
		}
	}

	@Override
	public void onValueChanged(short valueId, byte idSub, float value) {
		// The float is truncated to a long. This replaces OutView's handling, so visu-state and
		// text IDs get no special treatment here.
		this.rawValue = (long) (value);
		setEnabled(true);
		updatePopupView();
	}
    
}
