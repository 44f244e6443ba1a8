/*
 * Holds start-screen settings read from XML and turns them into Android values. The title and logo
 * resource are looked up by UID through the AppStart instance, and the logo's Base64 content is
 * decoded into a Bitmap. Alignment text becomes a scale type and the HTML colour texts become
 * colour ints, each with a fallback when missing or invalid.
 */
package de.lantatia.ic_sds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.ImageView;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Welcome extends Base {
    @Element(required=false)
    private String Revision;
    @Element(required=false)
    private String TitleUID;
    @Element(required=false)
    private String LogoUID;
    @Element(required=false)
    private String LogoAlignment;
    @Element(required=false)
    private String LogoBackColorHTML;
    @Element(required=false)
    private String AppColorHTML;

    public String getTitle() {
        return AppStart.getStaticInstance().getTitleByUID(TitleUID);
    }
    public Bitmap getLogo() {
        // Any exception in the lookup or decoding is logged and yields null; BitmapFactory also
        // returns null for bytes it cannot decode.
        try {
            byte[] decodedBytes = Base64.decode(AppStart.getStaticInstance().getResourceByUID(LogoUID).getContentB64(), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public ImageView.ScaleType getLogoAlignment() {
        // Case-insensitive "Left" or "Right" pick start or end fitting; anything else, including
        // null, centres the logo.
        if (LogoAlignment != null && LogoAlignment.equalsIgnoreCase("Left")) {return ImageView.ScaleType.FIT_START;}
        else {
            if (LogoAlignment != null && LogoAlignment.equalsIgnoreCase("Right")) {return ImageView.ScaleType.FIT_END;} else {return ImageView.ScaleType.FIT_CENTER;}
        }
    }
    public int getLogoBackColor() {
        // A null or malformed colour text makes parseColor throw; it falls back to transparent
        // here and to white in getAppColor.
        try {
            return Color.parseColor(LogoBackColorHTML);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.TRANSPARENT;
    }
    public int getAppColor() {
        try {
            return Color.parseColor(AppColorHTML);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.WHITE;
    }
    public String getRevision() {return Revision;}
}
