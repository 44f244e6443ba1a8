/*
 * Settings for an element that sets a value, parsed from XML. They cover parameter UIDs for a
 * start value, the written value and min and max bounds, a step, and two enabling conditions, one
 * given by a bit and one by a value. Each parameter getter resolves its UID through the shared
 * AppStart instance when called.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementSETVAL {

    @Element(required = false)
    private String StartValue_BluetoothParameterUID;
    @Element(required = false)
    private String WriteValue_BluetoothParameterUID;
    @Element(required = false)
    private String MinValue_BluetoothParameterUID;
    @Element(required = false)
    private String MaxValue_BluetoothParameterUID;
    /**
     * StepValue, Enable1Bit and Enable2Value are required elements, so missing any of them makes
     * parsing fail. The UID strings are optional and may stay null.
     */
    @Element
    private int StepValue;
    @Element(required = false)
    private String Enable1_BluetoothParameterUID;
    @Element
    private int Enable1Bit;
    @Element(required = false)
    private String Enable2_BluetoothParameterUID;
    @Element
    private int Enable2Value;


    public BluetoothParameter getStartValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(StartValue_BluetoothParameterUID);
    }

    public BluetoothParameter getWriteValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(WriteValue_BluetoothParameterUID);
    }

    public BluetoothParameter getMinValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(MinValue_BluetoothParameterUID);
    }

    public BluetoothParameter getMaxValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(MaxValue_BluetoothParameterUID);
    }

    /**
     * Returned as parsed; a zero or negative step is not rejected here.
     */
    public int getStep() {
        return StepValue;
    }

    public BluetoothParameter getEnable1BP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Enable1_BluetoothParameterUID);
    }

    public int getEnable1Bit() {
        return Enable1Bit;
    }

    public BluetoothParameter getEnable2BP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Enable2_BluetoothParameterUID);
    }

    public int getEnable2Value() {
        return Enable2Value;
    }
}
