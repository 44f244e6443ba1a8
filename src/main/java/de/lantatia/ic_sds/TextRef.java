/*
 * Binds a text reference from XML: its integer TextRefValue and the required list of Text entries
 * grouped under it.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class TextRef extends Base {
    @Element
    private int TextRefValue;
    @ElementList
    private List<Text> Texts;
    public int getTextRefValue() {return TextRefValue;}
    public List<Text> getTexts() {return Texts;}
}
