/*
 * Describes a two-state set control read from XML. It stores UID strings and plain integers, and
 * its getters resolve the UIDs through the shared AppStart instance into a bitmap, title texts or
 * BluetoothParameter objects each time they are called. The four integer elements are required, so
 * a node missing WriteValue1, WriteValue2, Enable2Value or Enable1Bit fails to read. Every UID
 * element may be absent.
 */
package de.lantatia.ic_sds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict off, XML elements that have no matching field are ignored instead of failing the
 * read.
 */
@Root(strict = false)
public class ElementBITSET
{
    @Element(required = false)
    private String LinkSymbolUID;

    @Element(required = false)
    private String Title1_TitleUID;

    @Element(required = false)
    private String Title2_TitleUID;

    @Element
    private int WriteValue1;

    @Element
    private int WriteValue2;

    @Element(required = false)
    private String WarningText1_TitleUID;

    @Element(required = false)
    private String WarningText2_TitleUID;

    @Element(required = false)
    private String WriteValue_BluetoothParameterUID;

    @Element
    private int Enable2Value;

    @Element(required = false)
    private String Enable2_BluetoothParameterUID;

    @Element(required = false)
    private String Enable1_BluetoothParameterUID;

    @Element
    private int Enable1Bit;

    @Element(required = false)
    private String TextChange_BluetoothParameterUID;

    public Bitmap getLogo()
    {
        try
        {
            // Looks up the resource named by LinkSymbolUID, Base64-decodes its content and decodes
            // that into a bitmap. Any exception on the way is logged and gives null, and
            // BitmapFactory also returns null for bytes it cannot decode.
            Resource resourceImage = AppStart.getStaticInstance().getResourceByUID(LinkSymbolUID);
            byte[] decodedBytes = Base64.decode(resourceImage.getContentB64(), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each title and warning getter passes its stored UID to AppStart, so the text reflects
     * AppStart's state when the getter is called, not when the XML was read.
     */
    public String getTitle1()
    {
        return AppStart.getStaticInstance().getTitleByUID(Title1_TitleUID);
    }

    public String getTitle2()
    {
        return AppStart.getStaticInstance().getTitleByUID(Title2_TitleUID);
    }

    public String getWarningText1()
    {
        return AppStart.getStaticInstance().getTitleByUID(WarningText1_TitleUID);
    }

    public String getWarningText2()
    {
        return AppStart.getStaticInstance().getTitleByUID(WarningText2_TitleUID);
    }

    public BluetoothParameter getTextChangeBP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(TextChange_BluetoothParameterUID);
    }

    public BluetoothParameter getWriteValueBP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(WriteValue_BluetoothParameterUID);
    }

    public int getWriteValue1()
    {
        return WriteValue1;
    }

    public int getWriteValue2()
    {
        return WriteValue2;
    }

    public BluetoothParameter getEnable1BP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Enable1_BluetoothParameterUID);
    }

    public int getEnable1Bit()
    {
        return Enable1Bit;
    }

    public BluetoothParameter getEnable2BP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Enable2_BluetoothParameterUID);
    }

    public int getEnable2Value()
    {
        return Enable2Value;
    }
}
