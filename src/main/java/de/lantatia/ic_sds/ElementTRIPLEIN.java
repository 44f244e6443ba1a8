/*
 * Settings for an element with three input values, parsed from XML: three value parameter UIDs, a
 * min and max pair for each, and an enable parameter with a flag and a threshold. The min and max
 * getters treat a pair of 0 and 0 as no limit, and a missing element also leaves that pair. For
 * such a pair both ends return ElementIN.NO_BORDER.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementTRIPLEIN {

    @Element(required = false)
    private String Value1_BluetoothParameterUID;
    @Element(required = false)
    private String Value2_BluetoothParameterUID;
    @Element(required = false)
    private String Value3_BluetoothParameterUID;
    @Element(required = false)
    private int InMin1;
    @Element(required = false)
    private int InMax1;
    @Element(required = false)
    private int InMin2;
    @Element(required = false)
    private int InMax2;
    @Element(required = false)
    private int InMin3;
    @Element(required = false)
    private int InMax3;
    @Element(required = false)
    private String Enable_BluetoothParameterUID;
    @Element(required = false)
    private boolean Enable;
    /**
     * EnableMinValue is the only required element here. The bounds and the flag are optional and
     * default to 0 or false.
     */
    @Element
    private int EnableMinValue;


    public BluetoothParameter getValue1BP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Value1_BluetoothParameterUID);
    }

    public BluetoothParameter getValue2BP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Value2_BluetoothParameterUID);
    }

    public BluetoothParameter getValue3BP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Value3_BluetoothParameterUID);
    }

    public BluetoothParameter getEnableBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Enable_BluetoothParameterUID);
    }

    /**
     * InMin1 = 0 with InMax1 = 0 gives NO_BORDER, but InMin1 = 0 with InMax1 = 100 gives 0. A real
     * range starting at zero therefore still works, and only the both-zero pair counts as unset.
     * The other five getters follow the same rule for their own pair.
     */
    public int getMinValue1() {
        if(InMin1 == 0 && InMax1 == 0) {
            return ElementIN.NO_BORDER;
        }

        return InMin1;
    }

    public int getMaxValue1() {
        if(InMin1 == 0 && InMax1 == 0) {
            return ElementIN.NO_BORDER;
        }

        return InMax1;
    }

    public int getMinValue2() {
        if(InMin2 == 0 && InMax2 == 0) {
            return ElementIN.NO_BORDER;
        }

        return InMin2;
    }

    public int getMaxValue2() {
        if(InMin2 == 0 && InMax2 == 0) {
            return ElementIN.NO_BORDER;
        }

        return InMax2;
    }

    public int getMinValue3() {
        if(InMin3 == 0 && InMax3 == 0) {
            return ElementIN.NO_BORDER;
        }

        return InMin3;
    }

    public int getMaxValue3() {
        if(InMin3 == 0 && InMax3 == 0) {
            return ElementIN.NO_BORDER;
        }

        return InMax3;
    }

    public int getEnableMinValue() {
        return EnableMinValue;
    }

    public boolean isEnable() {
        return Enable;
    }
}
