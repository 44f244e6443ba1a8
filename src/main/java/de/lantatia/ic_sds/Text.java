/*
 * Binds a text entry from XML: a required integer TextCode and the required list of its
 * TitleLanguage entries.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Text extends Base {
    @Element
    private int TextCode;
    @ElementList
    private List<TitleLanguage> TitleLanguages;
    public int getTextCode() {return TextCode;}
    public List<TitleLanguage> getTitleLanguages() {return TitleLanguages;}
}
