/*
 * Keeps the Bluetooth parameter UIDs named by one content-box row and resolves each to its
 * BluetoothParameter through AppStart's UID lookup. Nothing is cached, so a newly read document
 * takes effect on the next call.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One row of a content box. Every UID is optional and is resolved through the app-wide instance
 * on each call. The items of a box share their Bluetooth ids and differ in the sub id.
 */
@Root(strict = false)
public class ContentBoxItem {

    /**
     * Filled by Simple XML from the child element of the same name; an absent element leaves null,
     * and a null UID makes its getter return null since the lookup skips null keys.
     */
    @Element(required = false)
    private String ActualValue_BluetoothParameterUID;
    @Element(required = false)
    private String MinValue_BluetoothParameterUID;
    @Element(required = false)
    private String MaxValue_BluetoothParameterUID;
    @Element(required = false)
    private String Text_BluetoothParameterUID;
    @Element(required = false)
    private String State_BluetoothParameterUID;
    @Element(required = false)
    private String Scale_BluetoothParameterUID;
    @Element(required = false)
    private String AddMenu_BluetoothParameterUID;

    public BluetoothParameter getActualValueBP() {
        // Requires a document read to completion first: before that getStaticInstance returns null
        // and this call throws a NullPointerException. An unknown UID also gives null.
        return AppStart.getStaticInstance().getBluetoothParameterByUID(ActualValue_BluetoothParameterUID);
    }

    public BluetoothParameter getMinValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(MinValue_BluetoothParameterUID);
    }

    public BluetoothParameter getMaxValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(MaxValue_BluetoothParameterUID);
    }

    public BluetoothParameter getTextBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Text_BluetoothParameterUID);
    }

    public BluetoothParameter getStateBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(State_BluetoothParameterUID);
    }

    public BluetoothParameter getScaleBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Scale_BluetoothParameterUID);
    }

    public BluetoothParameter getAddMenuBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(AddMenu_BluetoothParameterUID);
    }
}
