/*
 * Describes a link element read from XML. The target UID is returned as stored, the symbol UID is
 * turned into a bitmap, and three optional UIDs are resolved through AppStart into
 * BluetoothParameter objects. Each of these is paired with a required integer bit or minimum
 * value.
 */
package de.lantatia.ic_sds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementLINK
{
    @Element(required = false)
    private String LinkUID;

    @Element(required = false)
    private String LinkSymbolUID;

    @Element(required = false)
    private String Show_BluetoothParameterUID;

    @Element(required = false)
    private String Enable1_BluetoothParameterUID;

    /**
     * Enable1Bit, Enable2MinValue and ShowMinValue are required, so an XML node missing any of
     * them fails to read.
     */
    @Element
    private int Enable1Bit;

    @Element(required = false)
    private String Enable2_BluetoothParameterUID;

    @Element
    private int Enable2MinValue;

    @Element
    private int ShowMinValue;

    public String getLinkUID()
    {
        return LinkUID;
    }

    public Bitmap getLogo()
    {
        try
        {
            // Any exception while looking up or decoding the symbol resource is logged and gives
            // null. BitmapFactory also returns null for bytes it cannot decode.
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

    public BluetoothParameter getShowBP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Show_BluetoothParameterUID);
    }

    public BluetoothParameter getEnable1BP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Enable1_BluetoothParameterUID);
    }

    public BluetoothParameter getEnable2BP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Enable2_BluetoothParameterUID);
    }

    public int getShowMinValue()
    {
        return ShowMinValue;
    }

    public int getEnable1Bit()
    {
        return Enable1Bit;
    }

    public int getEnable2MinValue()
    {
        return Enable2MinValue;
    }
}
