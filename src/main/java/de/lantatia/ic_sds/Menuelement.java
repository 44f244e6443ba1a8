/*
 * One menu entry parsed from XML, with a title UID, a color, a type name and one optional slot for
 * each element kind. The type name picks which slot getElementObject returns, so callers read the
 * type and cast the returned object to the matching Element class. The title is resolved through
 * the shared AppStart instance. A color that cannot be parsed falls back to that instance's
 * primary color.
 */
package de.lantatia.ic_sds;

import android.graphics.Color;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Menuelement extends Base {

    @Element(required = false)
    private String TitleUID;
    @Element(required = false)
    private String ColorHTML;
    /**
     * Decides which slot getElementObject returns.
     */
    @Element(required = false)
    private String ElementType;
    /**
     * Each slot stays null unless the XML holds an element of that name. The XML may fill several
     * slots, but only the one named by ElementType is returned.
     */
    @Element(required = false)
    private ElementTEXT E_TEXT;
    @Element(required = false)
    private ElementINFODATA E_INFODATA;
    @Element(required = false)
    private ElementFAULTSDATA E_FAULTSDATA;
    @Element(required = false)
    private ElementFAILURELIST E_FAILURELIST;
    @Element(required = false)
    private ElementGRAPH E_GRAPH;
    @Element(required = false)
    private ElementCONTENTBOX E_CONTENTBOX;
    @Element(required = false)
    private ElementCOLUMNEND E_COLUMNEND;
    @Element(required = false)
    private ElementOUT E_OUT;
    @Element(required = false)
    private ElementOUTBITFIELD E_OUTBITFIELD;
    @Element(required = false)
    private ElementIN E_IN;
    @Element(required = false)
    private ElementBIT E_BIT;
    @Element(required = false)
    private ElementBITFIELD E_BITFIELD;
    @Element(required = false)
    private ElementBITSET E_BITSET;
    @Element(required = false)
    private ElementBITSETFIELD E_BITSETFIELD;
    @Element(required = false)
    private ElementTRIPLEIN E_TRIPLEIN;
    @Element(required = false)
    private ElementSETVAL E_SETVAL;
    @Element(required = false)
    private ElementSELECT E_SELECT;
    @Element(required = false)
    private ElementPASSWORD E_PASSWORD;
    @Element(required = false)
    private ElementSTATE E_STATE;
    @Element(required = false)
    private ElementLINK E_LINK;
    @Element(required = false)
    private ElementWRITE E_WRITE;

    public Menuelement() {
    }

    public String getTitle() {
        return AppStart.getStaticInstance().getTitleByUID(TitleUID);
    }

    /**
     * Color.parseColor accepts forms like #RRGGBB, #AARRGGBB or known color names, so "#FF0000"
     * gives 0xFFFF0000. A null or unrecognised string throws, and the catch substitutes the app
     * primary color instead of failing.
     */
    public int getColor() {
        try
        {
            return Color.parseColor(ColorHTML);
        }
        catch (Exception ex)
        {
            return AppStart.getStaticInstance().getPrimaryColor();
        }
    }

    public String getElementType() {
        return ElementType;
    }

    /**
     * Display formats for values. ElementOUT and ElementOUTBITFIELD map their DataShow text onto
     * these names with exact case.
     */
    public enum DataShowEnum {
        BIN, HEX, DEZ0, DEZ1, DEZ2, DEZ3, HEXA;
    }

    /**
     * Compares the type case-insensitively, so "e_out" and "E_OUT" both return E_OUT. A null or
     * unknown type gives null, as does a known type whose slot was not in the XML.
     */
    public Object getElementObject() {
        if (getElementType() == null)
            return null;

        if (getElementType().equalsIgnoreCase("E_TEXT")) {
            return E_TEXT;
        } else if (getElementType().equalsIgnoreCase("E_INFODATA")) {
            return E_INFODATA;
        } else if (getElementType().equalsIgnoreCase("E_FAULTSDATA")) {
            return E_FAULTSDATA;
        } else if (getElementType().equalsIgnoreCase("E_FAILURELIST")) {
            return E_FAILURELIST;
        } else if (getElementType().equalsIgnoreCase("E_GRAPH")) {
            return E_GRAPH;
        } else if (getElementType().equalsIgnoreCase("E_CONTENTBOX")) {
            return E_CONTENTBOX;
        } else if (getElementType().equalsIgnoreCase("E_COLUMNEND")) {
            return E_COLUMNEND;
        } else if (getElementType().equalsIgnoreCase("E_OUT")) {
            return E_OUT;
        } else if (getElementType().equalsIgnoreCase("E_OUTBITFIELD")) {
            return E_OUTBITFIELD;
        } else if (getElementType().equalsIgnoreCase("E_IN")) {
            return E_IN;
        } else if (getElementType().equalsIgnoreCase("E_BIT")) {
            return E_BIT;
        } else if (getElementType().equalsIgnoreCase("E_BITFIELD")) {
            return E_BITFIELD;
        } else if (getElementType().equalsIgnoreCase("E_BITSET")) {
            return E_BITSET;
        } else if (getElementType().equalsIgnoreCase("E_BITSETFIELD")) {
            return E_BITSETFIELD;
        } else if (getElementType().equalsIgnoreCase("E_TRIPLEIN")) {
            return E_TRIPLEIN;
        } else if (getElementType().equalsIgnoreCase("E_SETVAL")) {
            return E_SETVAL;
        } else if (getElementType().equalsIgnoreCase("E_SELECT")) {
            return E_SELECT;
        } else if (getElementType().equalsIgnoreCase("E_PASSWORD")) {
            return E_PASSWORD;
        } else if (getElementType().equalsIgnoreCase("E_STATE")) {
            return E_STATE;
        } else if (getElementType().equalsIgnoreCase("E_LINK")) {
            return E_LINK;
        } else if (getElementType().equalsIgnoreCase("E_WRITE")) {
            return E_WRITE;
        } else {
            return null;
        }
    }
}
