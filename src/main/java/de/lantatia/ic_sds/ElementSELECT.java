/*
 * Selection element settings parsed from XML: a list of selectable items, a value parameter, an
 * enable parameter with a bit number, confirmation texts and a symbol image. Each getter resolves
 * its UID through the shared AppStart instance at call time, so nothing is cached here.
 */
package de.lantatia.ic_sds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementSELECT {

    @Element(required = false)
    private String SelectableItemsUID;
    @Element(required = false)
    private String Value_BluetoothParameterUID;
    /**
     * EnableBit and ConfirmIdx are required elements, so if either is absent the XML cannot be
     * deserialized into this class.
     */
    @Element
    private int EnableBit;
    @Element(required = false)
    private String Enable_BluetoothParameterUID;
    @Element
    private int ConfirmIdx;
    @Element(required = false)
    private String Confirm_TitleUID;
    @Element(required = false)
    private String Confirm_Subtitle1UID;
    @Element(required = false)
    private String Confirm_Subtitle2UID;
    @Element(required = false)
    private String LinkSymbolUID;

    /**
     * Follows the same path as the other symbol getters: lookup, Base64 decode, then bitmap build.
     * Any exception is printed and null comes back, and an unsupported image also yields null.
     */
    public Bitmap getLogo() {
        try {
            byte[] decodedBytes = Base64.decode(AppStart.getStaticInstance().getResourceByUID(LinkSymbolUID).getContentB64(), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public SelectableItemRef getSelectableItemRef() {
        return AppStart.getStaticInstance().getSelectableItemRefByUID(SelectableItemsUID);
    }

    public BluetoothParameter getValueBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Value_BluetoothParameterUID);
    }

    public BluetoothParameter getEnableBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Enable_BluetoothParameterUID);
    }

    public int getEnableBit() {
        return EnableBit;
    }

    /**
     * Returns the raw parsed index, with no range check against the selectable items.
     */
    public int getConfirmIndex() {
        return ConfirmIdx;
    }

    public String getConfirmTitle() {
        return AppStart.getStaticInstance().getTitleByUID(Confirm_TitleUID);
    }

    public String getConfirmSubtitle1() {
        return AppStart.getStaticInstance().getTitleByUID(Confirm_Subtitle1UID);
    }

    public String getConfirmSubtitle2() {
        return AppStart.getStaticInstance().getTitleByUID(Confirm_Subtitle2UID);
    }
}
