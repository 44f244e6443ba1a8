/*
 * Binds an XML list of TextRef entries together with its pump family UID; extra unknown elements
 * are ignored because strict is off.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class PumpTextRefsList extends Base {
    @Element
    private String PumpFamilyUID;
    @ElementList
    private List<TextRef> TextRefs;
    public String getPumpFamilyUID() {return PumpFamilyUID;}
    public List<TextRef> getTextRefs() {return TextRefs;}
}
