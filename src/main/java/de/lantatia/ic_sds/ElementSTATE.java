/*
 * State element settings parsed from XML. An error parameter, a state parameter and an error text
 * are resolved through the shared AppStart instance on each call.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementSTATE {

    @Element(required = false)
    private String Error_BluetoothParameterUID;
    @Element(required = false)
    private String State_BluetoothParameterUID;
    @Element(required = false)
    private String ErrorTextUID;
    /**
     * Required element, so parsing fails if the XML omits it.
     */
    @Element
    private int TextRefValue;

    public BluetoothParameter getErrorBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Error_BluetoothParameterUID);
    }

    public BluetoothParameter getStateBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(State_BluetoothParameterUID);
    }

    public int getTextRefValue() {
        return TextRefValue;
    }

    /**
     * The UID passed to AppStart may be null if the element was absent.
     */
    public String getErrorText() {
        return AppStart.getStaticInstance().getTitleByUID(ErrorTextUID);
    }
}
