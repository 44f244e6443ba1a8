/*
 * Shows a device's failure history as a list of rows, each with an hour value and a code, filled
 * from Bluetooth parameter updates. setNumberOfFailures builds the rows and a "no failures" note,
 * all hidden, and it must run before any data arrives because onDataChanged uses the views it
 * creates. A failure count update sets startIndex, which maps each datapoint offset of a 16-slot
 * circular store onto a row. Hour and code updates for an offset then fill and reveal that row,
 * while isListening turns away datapoints that hold no entry yet.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;

import java.util.Locale;

public class FailureListView extends MenuElementView implements BluetoothParameter.OnBTValueChangedListener {

    /**
     * Holds the info text first, then one inflated item row per failure.
     */
    protected LinearLayout llFailureList;
    protected TextView[] tvHours;
    protected TextView[] tvCodes;
    protected TextView tvInfo;

    // values for rawValues
    private long failureCount = 0;
    /**
     * Row offset of the newest entry, from 0 to 15. It stays -1 until a count arrives, and while
     * it is -1 onDataChanged skips all hour and code data.
     */
    private int startIndex = -1;

    // parameter ids
    private short failureCountId = 0;
    private short failureCodeId = 0;
    private short failureHourId = 0;

    /**
     * Constructor for XML inflated view.
     *
     * @param context The context.
     * @param attrs   The attributes.
     */
    public FailureListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Constructor for XML inflated view.
     * @param context The context.
     * @param attrs The attributes.
     * @param defStyleAttr The def style attribute.
     */
    public FailureListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        init(context);
    }

    /**
     * Constructor for dynamic inflated view.
     * @param context The context.
     */
    public FailureListView(Context context){
        super(context);
        init(context);
    }

    /**
     * Configures the number of failures in the list.
     * @param failureCount The number of failures.
     */
    public void setNumberOfFailures(int failureCount){
        // Rebuilds from scratch, so a second call drops every row and any text shown so far; a
        // count of zero leaves only the info text.
        llFailureList.removeAllViews();
        tvInfo = new TextView(getContext());
        tvHours = new TextView[failureCount];
        tvCodes = new TextView[failureCount];
        // setup info
        tvInfo.setText(AppStart.getStaticInstance().getTitleByName("no_failures"));
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.menu_element_default_title_size));
        tvInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.black_54));
        // Stays hidden until a failure count of zero arrives in onDataChanged.
        tvInfo.setVisibility(GONE);
        int infoPadding = convertDpToPx(16);
        tvInfo.setPadding(infoPadding, infoPadding, infoPadding, infoPadding);
        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        llFailureList.addView(tvInfo, infoLayoutParams);
        // Inflate the layouts of the failure items
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        for(int i = 0; i < failureCount; i++){
            View itemFailureView = inflater.inflate(R.layout.item_failure, llFailureList, false);
            tvHours[i] = (TextView) itemFailureView.findViewById(R.id.tvFailureHour);
            tvCodes[i] = (TextView) itemFailureView.findViewById(R.id.tvFailureCode);
            // Clearing the selection before setting it makes every click pass through the
            // unselected state, even on a view that is already selected.
            tvCodes[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(false);
                    v.setSelected(true);
                }
            });
            // Each row stays hidden until an hour or code value for its slot arrives.
            itemFailureView.setVisibility(GONE);
            llFailureList.addView(itemFailureView);
        }
    }

    /**
     * Configures the failure count id.
     * @param failureCountId The id.
     */
    public void setFailureCountId(short failureCountId){
        this.failureCountId = failureCountId;
    }

    /**
     * Configures the failure code id.
     * @param failureCodeId The failure code id.
     */
    public void setFailureCodeId(short failureCodeId){
        this.failureCodeId = failureCodeId;
    }

    /**
     * Configures the failure hour id.
     * @param failureHourId The failure hour id.
     */
    public void setFailureHourId(short failureHourId){
        this.failureHourId = failureHourId;
    }

    @Override
    protected void init(Context context) {
        // The height follows the content, so the element grows with the number of rows.
        setSize(LayoutParams.WRAP_CONTENT);
        setHasMargin(false);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_failurelist, this, true);
        llFailureList = (LinearLayout) findViewById(R.id.llFailureList);
        updateColors();
    }

    @Override
    public void onIdAvailabilityChanged(short id, byte index, boolean isAvail) {
        // not needed
    }

    @Override
    public void onDataChanged(short id, byte offset, byte dataLength, byte[] data, float unitFactor, long rawValue) {
        if(id == failureCountId){
            failureCount = rawValue;
            // The newest entry sits in slot (count - 1) mod 16. For example, a count of 20 gives
            // 20 % 16 = 4 and startIndex 3, while counts of 16 or 0 give -1, which wraps to 15.
            startIndex = (int)(failureCount % 16) - 1;
            if(startIndex < 0){
                startIndex += 16;
            }
            tvInfo.setVisibility(failureCount == 0 ? VISIBLE : GONE);
        } else if(id == failureHourId && startIndex >= 0){
            // Rows count back from the newest entry: with startIndex 3, offset 3 lands in row 0,
            // offset 2 in row 1, and offset 4 gives -1, which wraps to row 15, the oldest. Java's
            // % keeps the sign of the dividend, hence the fix-up below.
            int index = (startIndex - offset) % 16;
            if(index < 0){
                index += 16;
            }
            // The row is the text view's parent, so revealing it shows both the hour and the code
            // of that entry.
            View parent = (View) tvHours[index].getParent();
            parent.setVisibility(VISIBLE);
            // Scaled to hours by the unit factor and shown with two decimals in the default
            // locale's number format.
            String hours = String.format(Locale.getDefault(), "%.2f", rawValue*unitFactor);
            tvHours[index].setText(hours);
        } else if(id == failureCodeId && startIndex >= 0){
            int index = (startIndex - offset) % 16;
            if(index < 0){
                index += 16;
            }
            int rawVal = (int) rawValue;
            View parent = (View) tvCodes[index].getParent();
            parent.setVisibility(VISIBLE);
            String failureString = rawVal+": "+AppStart.getStaticInstance().getFaultByCode(rawVal);
            // The text is set only when it changes, so repeated identical updates leave the view
            // untouched.
            if(!tvCodes[index].getText().equals(failureString)) {
                tvCodes[index].setText(failureString);
            }
        }
    }

    @Override
    public boolean isListening(short id, byte datapoint) {
        // With fewer than 16 failures, only slots below the count hold entries; a count of 5, for
        // example, accepts datapoints 0 to 4. From 16 failures on, every slot is filled and only
        // visibility decides.
        if((id == failureCodeId || id == failureHourId) && failureCount < 16 && datapoint >= failureCount){
            return false;
        }
        return isVisible();
    }

    @Override
    protected void updateColors() {
    }

    @Override
    public void onValueChanged(short id, byte datapoint, float value) {
        // not needed
    }
}
