package de.lantatia.ic_sds;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A value of the pump, addressed by Bluetooth id and sub id. It keeps the last value received and
 * hands it to its listeners. Decimals scales the raw value by 10^-Decimals; a UnitType of PRESSURE,
 * TEMPERATURE or FLOW_RATE shows the value in the unit chosen in the settings, whose base units are
 * mbar, °C and l/min.
 */
@Root(strict=false)
public class BluetoothParameter extends Base {
    @Element
    private int BluetoothId;
    @Element(required=false)
    private int BluetoothIdSub;
    @Element
    private String DataType;
    @Element(required=false)
    private boolean Static;
    @Element(required=false)
    private String UnitName;
    @Element(required=false)
    private String UnitType;
    @Element(required=false)
    private int Decimals;

    private final List<OnBTValueChangedListener> listeners = new ArrayList<>();
    private byte dataLength;
    private byte[] data;
    private long rawValue;
    private boolean hasValue = false;

    public interface OnBTValueChangedListener {
        boolean isListening(short id, byte idSub);
        void onIdAvailabilityChanged(short id, byte idSub, boolean available);
        boolean isDestroyed();
        void onValueChanged(short id, byte idSub, float value);
        void onDataChanged(short id, byte idSub, byte dataLength, byte[] data, float factor, long rawValue);
    }

    public enum DataTypeEnum {
        UNS08(1), SGN08(1), UNS16(2), SGN16(2), UNS32(4), SGN32(4), FLOAT(4);
        private final int byteLength;
        DataTypeEnum(int byteLength) {this.byteLength = byteLength;}
        public int getByteLength() {return byteLength;}
    }

    /** A unit shown for a value of its kind: value in the base unit times factor plus offset. */
    private interface Unit {
        float convert(float value);
    }

    public enum Pressure implements Unit {
        MILLIBAR("mbar", 1f), BAR("bar", 0.001f), TORR("Torr", 0.750062f), PSI("psi", 0.0145038f);
        private final String text;
        private final float factor;
        Pressure(String text, float factor) {this.text = text; this.factor = factor;}
        public float convert(float value) {return value * factor;}
        @Override public String toString() {return text;}
    }

    public enum Temperature implements Unit {
        CELSIUS("°C", 1f, 0f), FAHRENHEIT("°F", 1.8f, 32f), KELVIN("K", 1f, 273.15f);
        private final String text;
        private final float factor, offset;
        Temperature(String text, float factor, float offset) {this.text = text; this.factor = factor; this.offset = offset;}
        public float convert(float value) {return value * factor + offset;}
        @Override public String toString() {return text;}
    }

    public enum FlowRate implements Unit {
        LITER_PER_MIN("l/min", 1f), CUBIC_METER_PER_HOUR("m³/h", 0.06f), GALLON_PER_MIN("gal/min", 0.264172f);
        private final String text;
        private final float factor;
        FlowRate(String text, float factor) {this.text = text; this.factor = factor;}
        public float convert(float value) {return value * factor;}
        @Override public String toString() {return text;}
    }

    public short getBluetoothId() {return (short) BluetoothId;}
    public byte getBluetoothIdSub() {return (byte) BluetoothIdSub;}
    public boolean isStatic() {return Static;}
    public boolean hasValue() {return hasValue;}
    public void resetValue() {hasValue = false; data = null; rawValue = 0;}
    public void clearListeners() {listeners.clear();}

    public void addOnChangeListener(OnBTValueChangedListener listener) {
        if (!listeners.contains(listener)) {listeners.add(listener);}
    }

    /** Only listeners that are not destroyed and listen to this id count; destroyed ones are dropped. */
    public boolean hasListeners() {
        return !activeListeners().isEmpty();
    }

    private List<OnBTValueChangedListener> activeListeners() {
        List<OnBTValueChangedListener> active = new ArrayList<>();
        for (OnBTValueChangedListener listener : new ArrayList<>(listeners)) {
            if (listener.isDestroyed()) {listeners.remove(listener);}
            else if (listener.isListening(getBluetoothId(), getBluetoothIdSub())) {active.add(listener);}
        }
        return active;
    }

    public boolean isBitSet(int bit) {return ((rawValue >> bit) & 1) == 1;}

    /**
     * Takes the four data bytes (MSB first) only when dataLength equals the type's length, and
     * notifies the listeners.
     */
    public void updateData(byte dataLength, byte[] data) {
        DataTypeEnum type = DataTypeEnum.valueOf(DataType);
        if (dataLength != type.getByteLength()) {return;}
        this.dataLength = dataLength;
        this.data = data.clone();
        switch (type) {
            case UNS08: rawValue = DataTypeOperations.getUnsignedByte(data[3]); break;
            case SGN08: rawValue = data[3]; break;
            case UNS16: rawValue = DataTypeOperations.getUnsignedShort(DataTypeOperations.byteArrayToShort(data)); break;
            case SGN16: rawValue = DataTypeOperations.byteArrayToShort(data); break;
            case UNS32: rawValue = DataTypeOperations.byteArrayToLong(data); break;
            case SGN32: rawValue = DataTypeOperations.byteArrayToInt(data); break;
            case FLOAT: rawValue = (long) Float.intBitsToFloat(DataTypeOperations.byteArrayToInt(data)); break;
        }
        hasValue = true;
        renotifyListeners();
    }

    public void renotifyListeners() {
        if (!hasValue) {return;}
        float factor = getFactor();
        for (OnBTValueChangedListener listener : activeListeners()) {
            listener.onDataChanged(getBluetoothId(), getBluetoothIdSub(), dataLength, data, factor, rawValue);
            listener.onValueChanged(getBluetoothId(), getBluetoothIdSub(), rawValue);
        }
    }

    public void setIdAvailable(boolean available) {
        for (OnBTValueChangedListener listener : activeListeners()) {
            listener.onIdAvailabilityChanged(getBluetoothId(), getBluetoothIdSub(), available);
        }
    }

    /**
     * The views show rawValue * factor, so the factor holds the decimals and the unit conversion.
     * A unit with an offset (°F, K) gets the factor of the current value; a raw 0 shows as 0.
     */
    private float getFactor() {
        float scale = (float) Math.pow(10, -Decimals);
        Unit unit = getUnit();
        if (unit == null) {return scale;}
        return rawValue == 0 ? unit.convert(scale) - unit.convert(0) : unit.convert(rawValue * scale) / rawValue;
    }

    public String getUnitName() {
        Unit unit = getUnit();
        if (unit != null) {return unit.toString();}
        return UnitName == null ? "" : UnitName;
    }

    /** The unit chosen in the settings for this parameter's kind; null without a kind or context. */
    private Unit getUnit() {
        AppStart appStart = AppStart.getStaticInstance();
        if (UnitType == null || appStart == null || appStart.context == null) {return null;}
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appStart.context);
        switch (UnitType) {
            case "PRESSURE": return Pressure.valueOf(prefs.getString("unitPressure", Pressure.MILLIBAR.name()));
            case "TEMPERATURE": return Temperature.valueOf(prefs.getString("unitTemperature", Temperature.CELSIUS.name()));
            case "FLOW_RATE": return FlowRate.valueOf(prefs.getString("unitFlowRate", FlowRate.LITER_PER_MIN.name()));
        }
        return null;
    }
}
