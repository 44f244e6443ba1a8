/*
 * Password element settings parsed from XML. Its getters turn stored UIDs into live objects
 * through the shared AppStart instance: two parameters for the password and its level, four title
 * texts, and a symbol resource decoded from Base64 into a Bitmap.
 */
package de.lantatia.ic_sds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementPASSWORD {

    @Element(required = false)
    private String ResetPasswordLevel_TitleUID;
    @Element(required = false)
    private String EnterPassword_TitleUID;
    @Element(required = false)
    private String LinkSymbolUID;
    @Element(required = false)
    private String Password_BluetoothParameterUID;
    @Element(required = false)
    private String PasswordLevel_BluetoothParameterUID;
    @Element(required = false)
    private String WarningText1_TitleUID;
    @Element(required = false)
    private String WarningText2_TitleUID;
    /**
     * Required, unlike the other fields here, so a missing TextRefValue element makes
     * deserialization fail.
     */
    @Element
    private int TextRefValue;

    /**
     * Looks up the resource, decodes its Base64 content and builds a Bitmap from the bytes. Any
     * exception thrown during lookup or decoding, such as malformed Base64, is printed and turns
     * into null. BitmapFactory also returns null when the bytes are not a supported image.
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

    public BluetoothParameter getPasswordBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Password_BluetoothParameterUID);
    }

    public BluetoothParameter getPasswordLevelBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(PasswordLevel_BluetoothParameterUID);
    }

    public String getWarningText1() {
        return AppStart.getStaticInstance().getTitleByUID(WarningText1_TitleUID);
    }

    public String getWarningText2() {
        return AppStart.getStaticInstance().getTitleByUID(WarningText2_TitleUID);
    }

    public String getResetPasswordLevelText() {
        return AppStart.getStaticInstance().getTitleByUID(ResetPasswordLevel_TitleUID);
    }

    public String getEnterPasswordText() {
        return AppStart.getStaticInstance().getTitleByUID(EnterPassword_TitleUID);
    }

    public int getTextRefValue() {
        return TextRefValue;
    }
}
