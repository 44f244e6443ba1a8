/*
 * Describes one pump found over Bluetooth by its hex name and MAC address. Everything after the
 * first five characters of the hex name is read as a hexadecimal number. Its decimal digits are
 * split into a type and three serial parts, and getType, getTypeString, getNameDec and isValid all
 * build on that split. Only types 3 and 10 are valid, and setAvailable cannot mark an invalid pump
 * available. The BluetoothDevice is transient, so it is lost when the object is serialized.
 */
package com.selverel.pumpcontrolapp;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;
import java.math.BigInteger;

public class Pump implements Serializable {

    private static final long serialVersionUID = 7428047113172513287L;

    private String mNameHex;
    private String mMac;
    private String mAlias;
    private String mIconString = "ic_wifi";
    private String mNameDec;

    private boolean mAvailable = false;
    private boolean mPaired = false;

    private transient BluetoothDevice mDevice;

    public Pump(String nameHex, String mac) {
        this(nameHex, mac, null);
    }

    public Pump(String nameHex, String mac, BluetoothDevice device) {
        this.mNameHex = nameHex;
        this.mMac = mac;
        // The alias defaults to the decoded name, so mNameHex must be set before this call.
        this.mAlias = getNameDec();
        this.mDevice = device;
    }

    public String getNameHex() {
        return mNameHex;
    }

    /**
     * Splits the decimal string from the right: the last 2 digits, the 6 before them, the 2 before
     * those, and the rest as the type. Example: "31234567890" gives {"3","12","345678","90"}. A
     * null, short or non-hex name, or one with fewer than ten decimal digits, yields the zero
     * placeholder.
     */
    private String[] getDecodedHexArray() {
        try {
            String value = mNameHex.substring(5);
            value = String.valueOf(new BigInteger(value, 16));
            return new String[] { value.substring(0, value.length() - 10),
                                  value.substring(value.length() - 10, value.length() - 8),
                                  value.substring(value.length() - 8, value.length() - 2),
                                  value.substring(value.length() - 2) };
        } catch (Exception ex) {
            return new String[] { "0", "00", "000000", "00" };
        }
    }

    public int getType() {
        String[] decodedArray = getDecodedHexArray();

        try {
            // An empty type part, from exactly ten digits, fails to parse and gives 0.
            return Integer.parseInt(decodedArray[0]);
        } catch (Exception ex) {
            return 0;
        }
    }

    public String getTypeString() {
        switch (getType()) {
            case 3: return "PCX";
            case 10: return "DRY";
            // Any other type, including the 0 from a failed decode, gets the generic label.
            default: return "SIHI xxxx";
        }
    }

    public String getNameDec() {
        // Computed once and cached; the field is not transient, so the cached name is serialized
        // with the object.
        if (mNameDec == null) {
            String[] decodedArray = getDecodedHexArray();
            mNameDec = getTypeString() + " SN " + decodedArray[1] + "-" + decodedArray[2] + "-" + decodedArray[3];
        }
        return mNameDec;
    }

    public String getMac() {
        return mMac;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getIconString() {
        return mIconString;
    }

    public int getIcon() {
        // Looks up the drawable resource id by name at run time; getIdentifier returns 0 when
        // there is no drawable with that name.
        return App.getContext().getResources().getIdentifier(mIconString, "drawable", App.getContext().getPackageName());
    }

    public boolean isValid() {
        return getType() == 3 || getType() == 10;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public boolean isPaired() {
        return mPaired;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public Pump setAlias(String alias) {
        this.mAlias = alias;
        return this;
    }

    public Pump setIconString(String iconString) {
        this.mIconString = iconString;
        return this;
    }

    public Pump setAvailable(boolean available) {
        mAvailable = isValid() && available;
        return this;
    }

    public Pump setPaired(boolean paired) {
        this.mPaired = paired;
        return this;
    }

    public Pump setDevice(BluetoothDevice device) {
        this.mDevice = device;
        return this;
    }
}
