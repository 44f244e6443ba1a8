/*
 * One failure entry parsed from XML. It holds the UIDs of a code parameter and an operation-hour
 * parameter, both resolved through the shared AppStart instance when requested.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Failure {

    @Element(required = false)
    private String FailureCode_BluetoothParameterUID;
    @Element(required = false)
    private String FailureOperationHour_BluetoothParameterUID;

    /**
     * No-argument constructor the XML parser uses to create instances.
     */
    public Failure() {
    }

    public BluetoothParameter getFailureCodeBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(FailureCode_BluetoothParameterUID);
    }

    public BluetoothParameter getFailureHourBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(FailureOperationHour_BluetoothParameterUID);
    }
}
