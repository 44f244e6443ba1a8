/*
 * Write element settings parsed from XML. Parameters for reading a value, writing a value and an
 * active condition are resolved via the shared AppStart instance, and the value tied to the active
 * parameter is kept as parsed.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementWRITE {

    @Element(required = false)
    private String ReadValue_BluetoothParameterUID;
    @Element(required = false)
    private String WriteValue_BluetoothParameterUID;
    @Element(required = false)
    private String Active_BluetoothParameterUID;
    /**
     * Required element, so its absence makes parsing fail.
     */
    @Element
    private int ActiveValue;


    public BluetoothParameter getReadValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(ReadValue_BluetoothParameterUID);
    }

    public BluetoothParameter getWriteValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(WriteValue_BluetoothParameterUID);
    }

    public BluetoothParameter getActiveBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Active_BluetoothParameterUID);
    }

    public int getActiveValue() {
        return ActiveValue;
    }
}
