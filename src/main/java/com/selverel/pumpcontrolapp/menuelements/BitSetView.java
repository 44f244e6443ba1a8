/*
 * Shows a clickable two-state selector whose state is read from a Bluetooth parameter and whose
 * click queues a write through the hosting MenuActivity. textChangeValue (0, 1 or 2) indexes
 * titles, warningTexts and writeValues: 0 hides the view, 1 shows the first title with the status
 * off, and 2 shows the second title with it on. Enabling needs two optional conditions from other
 * parameters plus bit 1 of the communication state. After a write, the next update of the written
 * id triggers a read of the state id.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.CustomDialog;
import com.selverel.pumpcontrolapp.MenuActivity;
import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;

import java.util.Locale;

/**
 * This class is a view which represents an element of 2 writable (and readable) selections.
 */
public class BitSetView extends BitView implements View.OnClickListener,
        BluetoothParameter.OnBTValueChangedListener{

    /**
     * Picks the inflated layout, how on/off colors are applied, and how the title is aligned next
     * to an icon.
     */
    private boolean alternateLayout = false;

    private TextView titleView;
    private ImageView statusView;

    /**
     * Cleared by onIdAvailabilityChanged; while false, setEnabled passes false to the base view
     * whatever it is asked.
     */
    private boolean idAvailable = true;

    /**
     * Bit position tested in the enable1Id value; with bit 3 and a value of 12, (12 >> 3) & 1 is
     * 1, so the condition holds.
     */
    private int enable1Bit = 0;
    /**
     * The enable2Id value must equal this exactly for the second condition to hold.
     */
    private int enable2Value = 0;

    /**
     * Start true so an unconfigured condition never blocks enabling; the id setters clear them
     * until a matching value arrives.
     */
    private boolean enable1 = true;
    private boolean enable2 = true;

    private short enable1Id = 0x0000;
    private short enable2Id = 0x0000;

    private short textChangeId = 0x0000;
    private byte textChangeIdSub = 0x00;
    private int textChangeValue = 0;

    private short valueId = 0x0000;
    private byte valueIdSub = 0x00;
    private String[] titles;
    private String[] warningTexts;
    private int[] writeValues;

    /**
     * Set once a write is queued; the next update of valueId consumes it to request one read of
     * the state id.
     */
    private boolean justWritten = false;

    /**
     * Here BitView's constructor calls init, which dispatches to this class before its field
     * initializers run, so alternateLayout is still false and the standard layout is used.
     */
    public BitSetView(Context context) {
        super(context);
    }

    public BitSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitSetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BitSetView(Context context, boolean alternateLayout){
        super(context, alternateLayout);
        // BitView's boolean constructor skips init, so init runs here after the flag is set and
        // the matching layout is inflated.
        this.alternateLayout = alternateLayout;
        init(context);
    }

    protected void init(Context context) {
        // inflate subview to this layout
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(alternateLayout)
            inflater.inflate(R.layout.view_bitset_alternate, this, true);
        else
            inflater.inflate(R.layout.view_bitset, this, true);

        // get referenced views
        titleView = (TextView) findViewById(R.id.tvBitSetTitle);
        statusView = (ImageView) findViewById(R.id.ivBitSetIcon);

        // adjust views
        titleView.setText(getTitle());
        updateColors();
        setOn(false);

        // make layout clickable
        setClickable(true);
        setOnClickListener(this);
    }

    /**
     * Clears the first condition, so the view only enables after a value from this id has the
     * configured bit set.
     */
    public void setEnable1Id(short enable1Id) {
        enable1 = false;
        this.enable1Id = enable1Id;
    }

    public void setEnable2Id(short enable2Id) {
        enable2 = false;
        this.enable2Id = enable2Id;
    }

    public void setTextChangeId(short textChangeId) {
        this.textChangeId = textChangeId;
    }

    public void setTextChangeIdSub(byte textChangeIdSub) {
        this.textChangeIdSub = textChangeIdSub;
    }

    /**
     * 0 hides the view; 1 and 2 show it and refresh the title and status. Any other value is only
     * stored.
     */
    private void setTextChangeValue(int textChangeValue) {
        this.textChangeValue = textChangeValue;
        switch(this.textChangeValue){
            case 0:
                setVisibility(GONE);
                break;
            case 1:
                setVisibility(VISIBLE);
                updateViews();
                break;
            case 2:
                setVisibility(VISIBLE);
                updateViews();
                break;
        }
    }

    public void setWriteValueId(short valueId) {
        this.valueId = valueId;
    }

    public void setWriteValueIdSub(byte valueIdSub) {
        this.valueIdSub = valueIdSub;
    }

    public void setEnable1Bit(int enable1Bit) {
        this.enable1Bit = enable1Bit;
    }

    public void setEnable2Value(int enable2Value) {
        this.enable2Value = enable2Value;
    }
    /**
     * Slot 0 holds 0 so the array lines up with state values 0..2; state 1 writes writeValue1 and
     * state 2 writes writeValue2.
     */
    public void setWriteValues(int writeValue1, int writeValue2){
        writeValues = new int[3];
        writeValues[0] = 0;
        writeValues[1] = writeValue1;
        writeValues[2] = writeValue2;
    }
    /**
     * Must be set before a state of 1 or 2 arrives, since updateViews reads titles at that index.
     */
    public void setTitles(String title1, String title2){
        titles = new String[3];
        titles[0] = null;
        titles[1] = title1;
        titles[2] = title2;

        // With no state id set yet, the view is fixed at state 1: visible, first title, status
        // off. Calling setTextChangeId afterwards does not undo this.
        if(textChangeId == 0)
            setTextChangeValue(1);
    }
    public void setWarningTexts(String warningText1, String warningText2){
        warningTexts = new String[3];
        warningTexts[0] = null;
        warningTexts[1] = warningText1;
        warningTexts[2] = warningText2;
    }

    @Override
    public void setIsVisible(boolean isVisible) {
        super.setIsVisible(isVisible);
        if(!isVisible) {
            // A hidden view with any enable condition is disabled; becoming visible again does not
            // re-enable it, only a later condition value can.
            if ((enable1Id != 0x0000) || (enable2Id != 0x0000)) {
                // hidden view with enable conditions -> disable it
                setEnabled(false);
            }
        }
    }

    public void setIcon(Bitmap icon){

        if(statusView != null) {
            if (icon != null) {
                statusView.setImageBitmap(icon);
                statusView.setVisibility(View.VISIBLE);
                if(alternateLayout)
                    titleView.setGravity(Gravity.CENTER);
                else
                    titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }else{
                statusView.setVisibility(View.GONE);
                titleView.setGravity(Gravity.CENTER);
            }
        }

    }

    @Override
    public void setOn(boolean on) {

        // BitView's status view stays null here because its init is overridden, so the base call
        // only stores the state.
        super.setOn(on);
        if(statusView != null){
            if(on){
                if(alternateLayout)
                    statusView.setBackgroundColor(onColor);
                else
                    statusView.getBackground().setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
            }else{
                if(alternateLayout)
                    statusView.setBackgroundColor(offColor);
                else
                    statusView.getBackground().setColorFilter(offColor, PorterDuff.Mode.SRC_ATOP);
            }
            invalidate();
        }
    }
    /**
     * update the views (status, values, etc)
     */
    private void updateViews() {
        // update title view
        if(titleView != null)
            titleView.setText(titles[textChangeValue]);
        if(textChangeValue == 1)
            setOn(false);
        else if(textChangeValue == 2)
            setOn(true);
    }
    @Override
    public void setEnabled(boolean enabled) {
        // An unavailable id forces the base view disabled regardless of enabled.
        super.setEnabled(idAvailable && enabled);

        // set text color
        if(titleView != null && idAvailable) {
            titleView.setEnabled(enabled);
            if (enabled)
                titleView.setTextColor(Color.WHITE);
            else
                titleView.setTextColor(getResources().getColor(R.color.black_54));
        }
    }
    @Override
    protected void updateColors() {
        if(alternateLayout)
            setBackgroundDrawable(createColorBackground());
        else
            setBackgroundDrawable(createBackground(R.drawable.bg_rounded_button));
    }

    @Override
    public void onClick(View v) {
        // A null or empty warning writes at once; otherwise only the dialog's yes button writes,
        // and no just closes it. Button labels come from AppStart titles, uppercased in the
        // default locale.
        String message = warningTexts[textChangeValue];
        if((message == null) || (message.length() == 0))
            clicked();
        else{
            CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext())
                    .setMessage(message)
                    .setColor(getColor());
            builder.setPositiveButton(AppStart.getStaticInstance()
                    .getTitleByName("yes").toUpperCase(Locale.getDefault()), new CustomDialog.ButtonCallback() {
                @Override
                public boolean onButtonClick(CustomDialog dialog) {
                    clicked();
                    return true;
                }
            });
            builder.setNegativeButton(AppStart.getStaticInstance()
                    .getTitleByName("no").toUpperCase(Locale.getDefault()), null);
            builder.show();
        }
    }
    private void clicked(){
        try {
            ((MenuActivity) getContext()).addWriteInterrupt(valueId, valueIdSub, writeValues[textChangeValue]);
            justWritten = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onValueChanged(short valueId, byte valueIndex, float floatValue) {

        if (valueId == enable1Id) {
            long value = (long) floatValue;
            enable1 = ((value >> enable1Bit) & 0b1) == 1;
            // Also require bit 1 of the communication state
            BluetoothParameter btpAccess = AppStart.getStaticInstance().getCommStateBluetoothParameter();

            // Enables only when both conditions and bit 1 of the communication state hold; a
            // missing communication parameter disables the view.
            if(enable1 && enable2 && btpAccess != null && btpAccess.isBitSet(1))
                setEnabled(true);
            else
                setEnabled(false);
        }

        // for the second index check
        if (valueId == enable2Id) {
            long value = (long) floatValue;
            // The float is truncated first, so 2.9 matches an enable2Value of 2.
            enable2 = (value == enable2Value);
            // Also require bit 1 of the communication state
            BluetoothParameter btpAccess = AppStart.getStaticInstance().getCommStateBluetoothParameter();

            if(enable1 && enable2 && btpAccess != null && btpAccess.isBitSet(1))
                setEnabled(true);
            else
                setEnabled(false);
        }

        // for the toggle value
        if (valueId == textChangeId) {
            // The float is truncated to the state, so 2.0 selects state 2.
            setTextChangeValue((int)floatValue);
        }
        // Read-back: the first update of the written id after a write requests the state id once,
        // and only when a state id is configured.
        if(valueId == this.valueId && justWritten && textChangeId != 0x0000){
            justWritten = false;
            try {
                ((MenuActivity) getContext()).addReadInterrupt(textChangeId, textChangeIdSub);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While visible it accepts every id and index; the id checks in onValueChanged do the
     * filtering.
     */
    @Override
    public boolean isListening(short valueId, byte valueIndex) {
        // only listen to value ids if they are visible
        if (isVisible())
            return true;

        return false;
    }

    @Override
    public void onDataChanged(short valueId, byte valueIndex, byte dataLength, byte[] data,
                              float floatValue, long longValue) {
        // do nothing
    }

    @Override
    public void onIdAvailabilityChanged(short valueId, byte valueIndex, boolean idAvailable) {
        // Losing the id disables the view; regaining it only records the flag, and enabling waits
        // for the next condition value.
        this.idAvailable = idAvailable;
        if(!idAvailable)
            setEnabled(false);
    }
}
