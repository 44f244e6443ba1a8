/*
 * Shows one parameter as a titled text value and a horizontal bar whose length follows the value
 * within a range. Bluetooth updates enter through onDataChanged: an update for the min or max id
 * resets the range, and any other id stores the raw value, rewrites the text through setData and
 * resizes the bar through setValue. The bar width is known only after the first layout pass, so
 * setValue runs again then, and until that point the bar has zero width. With three thresholds
 * set, the bar color steps by the raw value; otherwise it takes the element color.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.BluetoothParameter;
import de.lantatia.ic_sds.DataTypeOperations;
import de.lantatia.ic_sds.Menuelement;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * This menu element shows a graph and its information
 */
public class GraphView extends MenuElementView implements BluetoothParameter.OnBTValueChangedListener {

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public GraphView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The bar whose width setValue sets; graphBgView is the full-width track it is measured
     * against.
     */
    protected View graphView;

    protected View graphBgView;

    protected TextView titleView;

    protected TextView valueView;

    /**
     * Track width in pixels; stays 0 until the layout listener in init measures it.
     */
    protected int graphWidth = 0;

    protected String unit = "";

    /**
     * Last unscaled value; it drives the text and the threshold colors.
     */
    protected long rawValue = 0;

    /**
     * Number of trailing bytes of data shown in BIN and HEX mode.
     */
    protected byte dataLength = 0;

    protected int[] thresholds;

    protected float unitFactor = 1;

    protected long value = 0;

    /**
     * Range bounds in raw units, so they compare directly with rawValue.
     */
    protected long minValue = 0;

    protected long maxValue = 0;

    private short minValueId = 0;

    private short maxValueId = 0;

    protected Menuelement.DataShowEnum dataShow = Menuelement.DataShowEnum.DEZ0;

    @Override
    public void setIsVisible(boolean isVisible){
        super.setIsVisible(isVisible);
        // Hiding resets the text and empties the bar, but rawValue and data keep their last
        // values.
        if(!isVisible){
            valueView.setText("---");
            setValue(0);
        }
    }

    public void setMinValueId(short minValueId) {
        this.minValueId = minValueId;
    }

    public void setMaxValueId(short maxValueId) {
        this.maxValueId = maxValueId;
    }

    public void setDataShow(Menuelement.DataShowEnum dataShow) {
        // An element without a known DataShow keeps DEZ0.
        if (dataShow != null)
            this.dataShow = dataShow;
    }

    @Override
    public void setTitle(String title){
        super.setTitle(title);
        if(titleView != null) {
            titleView.setText(getTitle());
        }
    }

    /**
     * Rewrites the text at once if data is already there; otherwise the unit first shows with the
     * first data.
     */
    public void setUnit(String unit){
        this.unit = unit;
        updateValueView();
    }

    private void setData(byte[] data){
        this.data = data;
        updateValueView();
    }

    protected byte[] data;

    /**
     * Recolors at once; the array is used only when it holds exactly three values.
     */
    public void setThresholds(int[] thresholds){
        this.thresholds = thresholds;
        updateColors();
    }

    /**
     * Reapplies the current value so the bar fits the new range.
     */
    public void setRange(long minimum, long maximum){
        this.minValue = minimum;
        this.maxValue = maximum;
        setValue(this.value);
    }

    public void setValue(long value){
        this.value = value;
        if(valueView != null && maxValue > minValue) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) graphView.getLayoutParams();
            // Computed in long arithmetic before the cast, e.g. width 300, range 0 to 1000 and
            // value 250 give 75 px; the max > min check avoids division by zero. A value outside
            // the range gives an empty or a full bar.
            layoutParams.width = (int) (graphWidth * (Math.min(Math.max(value, minValue), maxValue) - minValue) / (maxValue - minValue));
            graphView.setLayoutParams(layoutParams);
            updateColors();
        }
    }

    private void updateValueView() {
        if (valueView != null && data != null && data.length > 0) {
            String text;
            // convert the data
            int value = (int)(rawValue * unitFactor);

            switch (dataShow){
                case DEZ0:
                    text = String.valueOf(value)+" "+unit;
                    break;
                case DEZ1:
                    text = String.format(Locale.getDefault(), "%.1f",rawValue*unitFactor)+" "+unit;
                    break;
                case DEZ2:
                    text = String.format(Locale.getDefault(), "%.2f",rawValue*unitFactor)+" "+unit;
                    break;
                case DEZ3:
                    text = String.format(Locale.getDefault(), "%.3f",rawValue*unitFactor)+" "+unit;
                    break;
                case BIN:
                    // Takes the last dataLength bytes of data, so dataLength must not exceed
                    // data.length.
                    byte[] binBytes = new byte[dataLength];
                    System.arraycopy(data, data.length - dataLength, binBytes, 0, dataLength);
                    text = "0b"+ DataTypeOperations.bytesToBin(binBytes);
                    break;
                case HEX:
                    byte[] hexBytes = new byte[dataLength];
                    System.arraycopy(data, data.length - dataLength, hexBytes, 0, dataLength);
                    text = "0x"+ DataTypeOperations.bytesToHex(hexBytes);
                    break;
                case HEXA:
                    try{
                        // HEXA shows the whole byte array as UTF-8 text, without the unit.
                        text = new String(data,"UTF-8");
                    }
                    catch (UnsupportedEncodingException e){
                        e.printStackTrace();
                        // Java platforms must support UTF-8, so this fallback to the DEZ0 text is
                        // not expected to run.
                        text = String.valueOf(value)+" "+unit;
                    }
                    break;
                default:
                    text = String.valueOf(value)+" "+unit;
                    break;
            }

            // set the text
            valueView.setText(text);
        }
    }

    @Override
    protected void init(Context context) {
        // inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_graph, this, true);
        // initialize the elements
        titleView = (TextView) findViewById(R.id.tvGraphTitle);
        valueView = (TextView) findViewById(R.id.tvGraphValue);
        graphBgView = findViewById(R.id.vGraphBarBackground);
        graphView = findViewById(R.id.vGraphBar);
        // measure the bar width once after the first layout pass
        graphBgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                // The listener is removed first so the width is measured only once; later layout
                // passes do not change graphWidth.
                graphBgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                graphWidth = graphBgView.getWidth();
                // Runs again so that a value which arrived before layout gets its real bar width.
                setValue(value);
            }
        });
        setBackgroundColor(getResources().getColor(R.color.bg_disabled));
        updateColors();
        valueView.setText("---");
    }

    @Override
    protected void updateColors() {
        int color;
        // Without exactly three thresholds, the bar uses the plain element color.
        if(thresholds == null || thresholds.length != 3){
            color = getColor();
            graphView.setBackgroundColor(color);
            return;
        }
        // For example, thresholds {10, 50, 90} and a raw value of 60 pass the first two checks and
        // fall below 90, giving yellow; a raw value of 90 or more gives red.
        if(rawValue < thresholds[0]){
            color = getResources().getColor(R.color.bit_grey);
        } else if(rawValue < thresholds[1]){
            color = getResources().getColor(R.color.bit_green);
        } else if(rawValue < thresholds[2]){
            color = getResources().getColor(R.color.bit_yellow);
        } else {
            color = getResources().getColor(R.color.bit_red);
        }
        graphView.setBackgroundColor(color);

    }

    @Override
    public void onDataChanged(short id, byte datapoints, byte dataLength, byte[] data, float unitFactor, long rawValue) {
        // Stored for every id before the branch, including the range ids.
        this.dataLength = dataLength;
        this.unitFactor = unitFactor;

        if(id == minValueId){
            // A range update keeps the other bound and leaves rawValue and the text unchanged.
            setRange(rawValue, maxValue);
        } else if(id == maxValueId){
            setRange(minValue, rawValue);
        } else {
            this.rawValue = rawValue;
            setData(data);
            setValue(rawValue);
        }
    }


    @Override
    public boolean isListening(short id, byte datapoint) {
        // Every id and datapoint is accepted while the element is visible.
        return isVisible();
    }

    @Override
    public void onIdAvailabilityChanged(short id, byte datapoint, boolean isAvail) {
        if(!isAvail && valueView != null){
            // Marks an unavailable parameter in the text; the bar keeps its last width.
            valueView.setText("###");
        }
    }

    @Override
    public void onValueChanged(short id, byte datapoint, float value) {
        // not needed
    }
}
