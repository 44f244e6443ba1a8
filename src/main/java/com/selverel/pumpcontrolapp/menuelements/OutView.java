/*
 * Shows one read-only parameter as a title and a value text, kept up to date by Bluetooth
 * callbacks. Each constructor calls init after MenuElementView has installed LinearLayout
 * parameters; init inflates view_out and sets the top margin, the info text and the text color.
 * onDataChanged stores length, scale factor and raw value, then setData leads to updateValueView,
 * which prefers infoText and otherwise formats the number by dataShow. onValueChanged handles two
 * side IDs: the visu-state ID sets visibility and background, and the text ID sets a code that
 * updateTitle resolves through AppStart.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;
import de.lantatia.ic_sds.DataTypeOperations;
import de.lantatia.ic_sds.Menuelement;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class OutView extends MenuElementView implements BluetoothParameter.OnBTValueChangedListener {

    public static final String DEFAULT_VISUSTATE = "---";

    /**
     * These are codes accepted by setTextColor, not color values; setTextColor maps them to the
     * resource colors below.
     */
    public static final int COLOR_DEFAULT = 0;
    public static final int COLOR_GREEN = 1;
    public static final int COLOR_RED = 2;
    public static final int COLOR_ORANGE = 3;

    protected View dividerTop;
    protected TextView titleView;
    protected TextView valueView;

    /**
     * Read from resources when the object is constructed, before init runs, so setTextColor can
     * already use them during init.
     */
    protected int darkTextColor = getResources().getColor(R.color.black_87);
    protected int lightTextColor = getResources().getColor(R.color.white_100);
    protected int greenColor = getResources().getColor(R.color.bit_green);
    protected int redColor = getResources().getColor(R.color.bit_red);
    protected int orangeColor = getResources().getColor(R.color.bit_orange);
    protected int yellowColor = getResources().getColor(R.color.bit_yellow);

    protected boolean topElement = true;

    /**
     * Imposta il testo con uno dei 4 colori validi
     */
    protected int color = COLOR_DEFAULT;

    protected String unit = "";
    protected String valueString = "";
    /**
     * Raw bytes from the last onDataChanged; BIN and HEX show only their last dataLength bytes,
     * while HEXA decodes all of them.
     */
    protected byte[] data;
    protected long rawValue = 0;
    protected byte dataLength = 0;
    /**
     * Scales rawValue for display: shown value = rawValue * unitFactor.
     */
    protected float unitFactor = 1;
    /**
     * When non-empty it replaces the formatted value; "---" is set for hidden elements and "###"
     * for unavailable IDs.
     */
    protected String infoText = "";

    protected boolean idAvailable = true;

    /**
     * 0 means no value ID; updateTitle then puts the resolved text in the value cell instead of
     * appending it to the title.
     */
    private short valueId = 0;
    /**
     * Values with these IDs drive the background and visibility, or the title text, and
     * onDataChanged skips data for them. A visuStateId of 0 makes onDataChanged reset the info
     * text and color itself.
     */
    private short visuStateId = 0;
    private short textId = 0;

    protected Menuelement.DataShowEnum dataShow = Menuelement.DataShowEnum.DEZ0;

    /**
     * Code taken from the text ID's value and resolved together with textRefValue in updateTitle.
     */
    private int textCode = -1;
    protected int textRefValue = 0;


    public OutView(Context context) {
        super(context);
        // A subclass's init override runs from here, before that subclass's own field
        // initializers, so it must not rely on those fields.
        init(context);
    }

    public OutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void init(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_out, this, true);

        titleView = (TextView) findViewById(R.id.tvOutTitle);
        valueView = (TextView) findViewById(R.id.tvOutValue);
        dividerTop = findViewById(R.id.vOutDividerTop);

        // Runs before the other setup steps; subclasses override updateColors to tint the value
        // view.
        updateColors();

        setIsTopElement(true);
        setGravity(Gravity.CENTER_VERTICAL);
        setInfoText("---");
        setTextColor(COLOR_DEFAULT);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);

        updateTitle();
    }

    public void setIsTopElement(boolean topElement) {
        this.topElement = topElement;

        // The cast holds because MenuElementView's constructor installs LinearLayout parameters.
        // The side margins it set are replaced by 0 and only a top margin is kept: 8dp for the top
        // element, and 0 otherwise, where the divider shows instead.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();

        int top = 0;
        if (topElement) {
            top = convertDpToPx(8);
            dividerTop.setVisibility(GONE);
        } else {
            dividerTop.setVisibility(VISIBLE);
        }

        layoutParams.setMargins(0, top, 0, 0);
        setLayoutParams(layoutParams);
    }

	public void setIsVisible(boolean isVisible) {
		super.setIsVisible(isVisible);
		if (!isVisible()) {
            setInfoText("---");
            setTextColor(COLOR_DEFAULT);
		}
	}

    public void setValueId(short valueId) {
        this.valueId = valueId;
    }

    public void setVisuStateId(short visuStateId) {
        this.visuStateId = visuStateId;
    }

    public void setTextId(short textId) {
        this.textId = textId;
    }

    public void setDataShow(Menuelement.DataShowEnum dataShow) {
        // An element without a known DataShow keeps DEZ0.
        if (dataShow != null)
            this.dataShow = dataShow;
    }

    public void setTextRefValue(int textRefValue) {
        this.textRefValue = textRefValue;
    }

    private void setTextCode(int textCode) {
        this.textCode = textCode;

        updateTitle();
    }

    /**
     * Imposta il testo con uno dei 4 colori validi
     */
    public void setTextColor(int color) {
        this.color = color;

        switch (color) {
            case COLOR_DEFAULT:
                valueView.setTextColor(darkTextColor);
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
                valueView.setTextColor(darkTextColor);
                break;
        }
    }

    public void setUnit(String unit) {
        this.unit = unit;

        updateValueView();
    }

    protected void setData(byte[] data) {
        this.data = data;

        updateValueView();
    }

    protected void setInfoText(String infoText) {
        this.infoText = infoText;

        updateValueView();
    }

    protected void resetInfoText() {
        setInfoText("");
    }

    private void updateTitle() {
        if (titleView != null) {
            String title = AppStart.getStaticInstance().getTextByRefAndCode(textRefValue, textCode);
            if (title != null && !title.equalsIgnoreCase("---")) {
                // With no value ID the resolved text is the value itself; otherwise the title
                // reads "Title: text".
                if (valueId == 0) {
                    valueView.setText(title);
                    titleView.setText(getTitle());
                } else {
                    titleView.setText(getTitle() + ": " + title);
                }
            } else {
                if (valueId == 0) {
                    if (valueView != null) {
                        valueView.setText("---");
                    }
                }
                titleView.setText(getTitle());
            }
        }
    }

    /**
     * Implementalo nelle sottoclassi, in base a come viene gestito visualmente il parametro valore
     */
    protected void updateValueView() {
        if (valueView != null) {
            // Info text wins over data; when there is neither, the view keeps its current text.
            if (infoText != null && infoText.length() != 0 && !infoText.equalsIgnoreCase("")) {
                valueView.setText(infoText);
            } else if (data != null && data.length > 0) {

                // Example: rawValue 1234, unitFactor 0.1 and unit "bar" give 123.4. DEZ0 shows
                // "123 bar" (the int cast truncates), and DEZ1 shows "123.4 bar" with the default
                // locale's decimal separator.
                float value = rawValue * unitFactor;
                String unitString = "";
                if (unit != null && unit.length() > 0) {
                    unitString = " " + unit;
                }
                int whole = (int) value;
                valueString = String.valueOf(whole) + unitString;

                switch (dataShow) {
                    case BIN: //binär
                        byte[] binByteArr = new byte[dataLength];
                        // Copies the last dataLength bytes, so dataLength must not exceed
                        // data.length or arraycopy throws; no unit is appended.
                        System.arraycopy(data, data.length - dataLength, binByteArr, 0, dataLength);
                        valueString = "0b" + DataTypeOperations.bytesToBin(binByteArr);
                        break;
                    case DEZ0: //dezimal
                        valueString = String.valueOf(whole) + unitString;
                        break;
                    case DEZ1: //dezimal1stellig
                        valueString = String.format(Locale.getDefault(), "%.1f", value) + unitString;
                        break;
                    case DEZ2: //dezimal2stellig
                        valueString = String.format(Locale.getDefault(), "%.2f", value) + unitString;
                        break;
                    case DEZ3: //dezimal3stellig
                        valueString = String.format(Locale.getDefault(), "%.3f", value) + unitString;
                        break;
                    case HEX: //hex
                        byte[] hexByteArr = new byte[dataLength];
                        System.arraycopy(data, data.length - dataLength, hexByteArr, 0, dataLength);
                        valueString = "0x" + DataTypeOperations.bytesToHex(hexByteArr);
                        break;
                    case HEXA: //hexascii
                        try {
                            // Decodes the whole array and ignores dataLength, unitFactor and unit.
                            valueString = new String(data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                }

                valueView.setText(valueString);
            }
        }
    }

    /**
     * Empty here; OutBitFieldView overrides it to tint its button.
     */
    protected void updateColors() {
    }

    @Override
    public void onDataChanged(short dataId, byte idSub, byte dataLength, byte[] dataArr, float unitFactor, long rawValue) {
        if (dataId != this.visuStateId && dataId != this.textId) {
            // Without a visu-state ID nothing else clears "---" or "###", so each data update
            // resets the text and color.
            if (this.visuStateId == 0) {
                resetInfoText();
                setTextColor(COLOR_DEFAULT);
            }
            // These fields must be set before setData, because setData triggers the formatting
            // that reads them.
            this.dataLength = dataLength;
            this.unitFactor = unitFactor;
            this.rawValue = rawValue;
            setData(dataArr);
        }
    }

    @Override
    public void onValueChanged(short id, byte idSub, float value) {
        if (id == visuStateId) {
            resetInfoText();

            // Visibility, default color and a transparent background are restored first, so each
            // state starts from the same base. For example, 3 gives yellow, 5 or more gives red, 0
            // hides the view, and 2 and 4 stay plain.
            this.setVisibility(VISIBLE);
            setTextColor(COLOR_DEFAULT);
            valueView.setBackgroundColor(Color.TRANSPARENT);
            int visuState = (int) value;
            switch (visuState) {
                case 0: //off
                    setVisibility(GONE);
                    break;
                case 1: //nessuno sfondo
                    valueView.setBackgroundColor(Color.TRANSPARENT);
                    break;
                case 3: //valore che fa diventare giallo
                    valueView.setBackgroundColor(yellowColor);
                    break;
                default:
                    if (visuState >= 5) { //valore che fa diventare rosso
                        valueView.setBackgroundColor(redColor);
                    }
            }
        } else if (id == textId) {
            // The float is truncated to an int code, and setTextCode then refreshes the title.
            setTextCode((int) value);
        }
    }

    @Override
    public void onIdAvailabilityChanged(short id, byte idSub, boolean available) {
        // Only the loss of an ID is handled; "###" stays until resetInfoText runs on a later data
        // update (with no visu-state ID) or on a visu-state value.
        if (!available) {
            setInfoText("###");
            setEnabled(false);
        }
    }

    @Override
    public boolean isListening(short dataId, byte idSub) {
        // Returns the flag set by setIsVisible for every ID; filtering by ID happens in
        // onDataChanged and onValueChanged.
        return isVisible();
    }
}
