/*
 * Binds a device parameter from XML, namely its id pair, data type and display format, and adds
 * run-time state for the reply bytes. updateData stores an accepted reply and sets the requested
 * flag. The two string methods then render those bytes by display format. Before a reply, or after
 * clearData, they show a placeholder instead.
 */
package de.lantatia.ic_sds;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Parameter extends Base {
    @Element
    private int Id;
    @Element
    private int IdSub;
    @Element(required=false)
    private String DataType;
    @Element(required=false)
    private String DataShow;

    /**
     * Raw reply bytes, set by updateData or setRawData and nulled by clearData; formatting reads
     * them only while successfullyRequested is true.
     */
    private byte[] data;
    /**
     * True only after an accepted updateData; both string methods test it first.
     */
    private boolean successfullyRequested = false;
    /**
     * When false, an unrequested parameter shows "###" instead of "Data not available".
     */
    private boolean idAvailable = true;
    
    public int getId() {return DataTypeOperations.getUnsignedShort(Id);}
    public int getIdSub() {return DataTypeOperations.getUnsignedByte(IdSub);}
    /**
     * The narrowing casts drop upper bits, so an id of 200 read as a byte gives -56.
     */
    public short getIdAsShort() {return (short)getId();}
    public byte getIdSubAsByte() {return (byte)getIdSub();}
    /**
     * Exact, case-sensitive match of the XML text; a missing or unrecognised type yields null.
     */
    public BluetoothParameter.DataTypeEnum getDataType() {
        if (DataType != null) {
            switch (DataType) {
                case "UNS08":
                    return BluetoothParameter.DataTypeEnum.UNS08;
                case "SGN08":
                    return BluetoothParameter.DataTypeEnum.SGN08;
                case "UNS16":
                    return BluetoothParameter.DataTypeEnum.UNS16;
                case "SGN16":
                    return BluetoothParameter.DataTypeEnum.SGN16;
                case "UNS32":
                    return BluetoothParameter.DataTypeEnum.UNS32;
                case "SGN32":
                    return BluetoothParameter.DataTypeEnum.SGN32;
                case "FLOAT":
                    return BluetoothParameter.DataTypeEnum.FLOAT;
            }
        }
        return null;
    }
    /**
     * Returns null for a missing or unknown DataShow; getFormattedDataString then shows the raw
     * data.
     */
    public Menuelement.DataShowEnum getDataShow() {
        if (DataShow != null) {
            switch (DataShow) {
                case "BIN":
                    return Menuelement.DataShowEnum.BIN;
                case "HEX":
                    return Menuelement.DataShowEnum.HEX;
                case "DEZ0":
                    return Menuelement.DataShowEnum.DEZ0;
                case "DEZ1":
                    return Menuelement.DataShowEnum.DEZ1;
                case "DEZ2":
                    return Menuelement.DataShowEnum.DEZ2;
                case "DEZ3":
                    return Menuelement.DataShowEnum.DEZ3;
                case "HEXA":
                    return Menuelement.DataShowEnum.HEXA;
            }
        }
        return null;
    }

    public byte[] getRawData() {return data;}
    public void setRawData(byte[] d) {data = d;}
    public boolean isSuccessfullyRequested() {return successfullyRequested;}
    public boolean isIdAvailable() {return idAvailable;}
    public void setIdAvailable(boolean available) {idAvailable = available;}
    public void updateData(byte dataLength, byte[] bytes) {
        // A reply is accepted only when its stated length equals the declared type's byte length;
        // otherwise data and flag stay unchanged. Four bytes are always copied, so bytes must hold
        // at least four.
        if (dataLength == getDataType().getByteLength()) {
            byte[] data = new byte[4];
            System.arraycopy(bytes, 0, data, 0, data.length);
            setRawData(data);
            successfullyRequested = true;
        }
    }
    /**
     * Leaves idAvailable as it is, so an unavailable parameter still shows "###" afterwards.
     */
    public void clearData() {
        data = null;
        successfullyRequested = false;
    }
    public String getRawDataString() {
        if (isSuccessfullyRequested()) {
            return "0x" + DataTypeOperations.bytesToHex(getRawData());
        } else {
            if (!isIdAvailable()) {return "###";} else {return "Data not available";}   
        }
    }
    public String getFormattedDataString() {
        if (isSuccessfullyRequested()) {
            // The DEZ cases divide the integer value by 10, 100 or 1000 and format it with the
            // default locale. For example, DEZ2 with value 1234 gives "12.34", or "12,34" under a
            // German locale.
            if (getDataShow() != null) switch (getDataShow()) {
                case BIN:
                    return "0b" + DataTypeOperations.bytesToBin(getRawData());
                case HEX:
                    return getRawDataString();
                case DEZ0:
                    return String.valueOf(getValueFromByteArray());
                case DEZ1:
                    return String.format(Locale.getDefault(), "%.1f", ((float)getValueFromByteArray()) / 10);
                case DEZ2:
                    return String.format(Locale.getDefault(), "%.2f", ((float)getValueFromByteArray()) / 100);
                case DEZ3:
                    return String.format(Locale.getDefault(), "%.3f", ((float)getValueFromByteArray()) / 1000);
                case HEXA:
                    try {
                        // A zero value shows as "---"; otherwise the raw bytes are decoded as
                        // UTF-8 text.
                        if (getValueFromByteArray() == 0) {return "---";}
                        return new String(getRawData(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
            }
            // Reached when the UTF-8 decoding throws, no case returned or DataShow is missing.
            return getRawDataString();
        } else {
            if (!isIdAvailable()) {return "###";} else {return "Data not available";}   
        }   
    }
    /**
     * Returns long so unsigned 32-bit values fit; FLOAT yields 0.
     */
    public long getValueFromByteArray() {
        // The 8-bit types read only the last raw byte; for example, SGN08 with last byte 0xFF
        // returns -1 by byte widening. The wider types pass the whole array to the
        // DataTypeOperations converters.
        switch (getDataType()) {
            case UNS08:
                return DataTypeOperations.getUnsignedByte(getRawData()[getRawData().length -1]);
            case SGN08:
                return getRawData()[getRawData().length - 1];
            case UNS16:
                return DataTypeOperations.getUnsignedShort(DataTypeOperations.byteArrayToShort(getRawData()));
            case SGN16:
                return DataTypeOperations.byteArrayToShort(getRawData());
            case UNS32:
                return DataTypeOperations.getUnsignedInt(DataTypeOperations.byteArrayToInt(getRawData()));
            case SGN32:
                return DataTypeOperations.byteArrayToInt(getRawData());
        }
        return 0;
    }
}
