/*
 * Holds one bit definition read from XML by the Simple framework. It has a required bit number, an
 * optional data type and two optional HTML color strings, which the color getters turn into
 * Android color ints.
 */
package de.lantatia.ic_sds;

import android.graphics.Color;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementBIT
{
    @Element
    private int DataBit;

    @Element(required = false)
    private String DataType;

    @Element(required = false)
    private String BitColorOnHTML;

    @Element(required = false)
    private String BitColorOffHTML;

    public String getDataType()
    {
        return DataType;
    }

    public int getDataBit()
    {
        return DataBit;
    }

    public int getBitColorOn()
    {
        try
        {
            return Color.parseColor(BitColorOnHTML);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached when the on color is absent or cannot be parsed, since any exception from
        // parseColor is caught above; both color getters fall back to white.
        return Color.WHITE;
    }

    public int getBitColorOff()
    {
        try
        {
            return Color.parseColor(BitColorOffHTML);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return Color.WHITE;
    }
}
