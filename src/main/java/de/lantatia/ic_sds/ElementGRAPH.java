/*
 * Describes a graph element read from XML. Three optional UIDs are resolved through AppStart into
 * BluetoothParameter objects for the value, minimum and maximum. It also holds three required
 * threshold integers and an optional display-format string that getDataShow maps to
 * Menuelement.DataShowEnum.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementGRAPH
{
    @Element(required = false)
    private String Value_BluetoothParameterUID;

    @Element(required = false)
    private String Min_BluetoothParameterUID;

    @Element(required = false)
    private String Max_BluetoothParameterUID;

    @Element(required = false)
    private String DataShow;

    /**
     * Required, so reading fails when the element is missing; a zero here turns off all thresholds
     * in getThresholds.
     */
    @Element
    private int ThresholdValue1;

    @Element
    private int ThresholdValue2;

    @Element
    private int ThresholdValue3;

    public BluetoothParameter getValueBP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Value_BluetoothParameterUID);
    }

    public BluetoothParameter getMinBP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Min_BluetoothParameterUID);
    }

    public BluetoothParameter getMaxBP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Max_BluetoothParameterUID);
    }

    /**
     * Thresholds count as set only when all three are non-zero. For example, 10, 20, 30 gives {10,
     * 20, 30}, while 10, 20, 0 gives null, so callers must treat null as no thresholds.
     */
    public int[] getThresholds()
    {
        if (ThresholdValue1 != 0 && ThresholdValue2 != 0 && ThresholdValue3 != 0)
        {
            return new int[] { ThresholdValue1, ThresholdValue2, ThresholdValue3 };
        }

        return null;
    }

    public Menuelement.DataShowEnum getDataShow()
    {
        // The null check is needed because switching on a null String throws a
        // NullPointerException.
        if (DataShow != null)
        {
            // Matching is exact and case-sensitive, so "hex" or any code not listed falls through
            // to null.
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
}
