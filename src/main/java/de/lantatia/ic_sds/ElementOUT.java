/*
 * Holds the settings of an output element read from XML by the Simple framework and resolves them
 * on demand. Each stored UID is looked up through the shared AppStart instance when its getter is
 * called, so the result reflects what that instance holds at call time, not at parse time. The
 * display format text is mapped to Menuelement.DataShowEnum only when asked for.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the parser skip XML elements that have no matching field.
 */
@Root(strict = false)
public class ElementOUT {

    @Element(required = false)
    private String Value_BluetoothParameterUID;
    @Element(required = false)
    private String VisualState_BluetoothParameterUID;
    @Element(required = false)
    private String Text_BluetoothParameterUID;
    @Element(required = false)
    private String DataShow;
    /**
     * Optional, so when the element is absent the int stays 0.
     */
    @Element(required = false)
    private int TextRefValue;

    public BluetoothParameter getValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Value_BluetoothParameterUID);
    }

    public BluetoothParameter getVisualStateBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(VisualState_BluetoothParameterUID);
    }

    public BluetoothParameter getTextBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Text_BluetoothParameterUID);
    }

    /**
     * Matches exact, case-sensitive strings. Null, an unknown code such as "dez0", or a missing
     * element all give null, so callers must handle a null format.
     */
    public Menuelement.DataShowEnum getDataShow() {
        if (DataShow == null)
            return null;

        if (DataShow.equals("DEZ0")) {
            return Menuelement.DataShowEnum.DEZ0;
        } else if (DataShow.equals("BIN")) {
            return Menuelement.DataShowEnum.BIN;
        } else if (DataShow.equals("HEX")) {
            return Menuelement.DataShowEnum.HEX;
        } else if (DataShow.equals("DEZ1")) {
            return Menuelement.DataShowEnum.DEZ1;
        } else if (DataShow.equals("DEZ2")) {
            return Menuelement.DataShowEnum.DEZ2;
        } else if (DataShow.equals("DEZ3")) {
            return Menuelement.DataShowEnum.DEZ3;
        } else if (DataShow.equals("HEXA")) {
            return Menuelement.DataShowEnum.HEXA;
        } else {
            return null;
        }
    }

    public int getTextRefValue() {
        return TextRefValue;
    }
}
