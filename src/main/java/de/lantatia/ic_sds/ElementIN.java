/*
 * Describes an input element read from XML. It has optional UIDs for the value and disable
 * parameters, resolved through AppStart on each call, an optional display-format code, an optional
 * numeric range and an optional list of allowed values. The range getters treat an unset range as
 * a special case.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementIN
{
    /**
     * Returned by both range getters when InMin and InMax are both zero.
     */
    public static final int NO_BORDER = -1;

    @Element(required = false)
    private String Value_BluetoothParameterUID;

    @Element(required = false)
    private String Disable_BluetoothParameterUID;

    @Element(required = false)
    private int DisableMinValue;

    @Element(required = false)
    private String DataShow;

    /**
     * Optional int elements keep Java's default of 0 when they are absent, and that zero is what
     * the range getters test for.
     */
    @Element(required = false)
    private int InMin;

    @Element(required = false)
    private int InMax;

    /**
     * Each list item is an XML element named int; the list stays null when the container element
     * is absent.
     */
    @ElementList(required = false, entry = "int")
    private List<Integer> InValues;

    public BluetoothParameter getDisableBP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Disable_BluetoothParameterUID);
    }

    public int getDisableMinValue()
    {
        return DisableMinValue;
    }

    public BluetoothParameter getValueBP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Value_BluetoothParameterUID);
    }

    public Menuelement.DataShowEnum getDataShow()
    {
        if (DataShow != null)
        {
            // Uses the same exact, case-sensitive mapping as ElementGRAPH, and codes that are
            // unknown or absent return null.
            switch (DataShow)
            {
                case "BIN":
                {
                    return Menuelement.DataShowEnum.BIN;
                }

                case "HEX":
                {
                    return Menuelement.DataShowEnum.HEX;
                }

                case "HEXA":
                {
                    return Menuelement.DataShowEnum.HEXA;
                }

                case "DEZ0":
                {
                    return Menuelement.DataShowEnum.DEZ0;
                }

                case "DEZ1":
                {
                    return Menuelement.DataShowEnum.DEZ1;
                }

                case "DEZ2":
                {
                    return Menuelement.DataShowEnum.DEZ2;
                }

                case "DEZ3":
                {
                    return Menuelement.DataShowEnum.DEZ3;
                }
            }
        }

        return null;
    }

    public int getMinValue()
    {
        // Both borders at 0 means no border is set
        if (InMin == 0 && InMax == 0)
        {
            return NO_BORDER;
        }

        return InMin;
    }

    public int getMaxValue()
    {
        // A single zero border still counts as set. InMin 0 with InMax 50 yields 0 and 50, while
        // both at zero yields -1 from each getter.
        if (InMin == 0 && InMax == 0)
        {
            return NO_BORDER;
        }

        return InMax;
    }

    public List<Integer> getInValues()
    {
        return InValues;
    }
}
