/*
 * Bit-field variant of the output element settings, parsed from XML. It holds one value parameter
 * UID resolved through the shared AppStart instance, a display format code turned into
 * Menuelement.DataShowEnum, and a text reference number.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementOUTBITFIELD {

    @Element(required = false)
    private String Value_BluetoothParameterUID;
    @Element(required = false)
    private String DataShow;
    /**
     * Stays 0 when the element is missing from the XML.
     */
    @Element(required = false)
    private int TextRefValue;

    public BluetoothParameter getValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Value_BluetoothParameterUID);
    }

    /**
     * Compares against the seven enum names with exact case. Anything else, including null, gives
     * null.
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
