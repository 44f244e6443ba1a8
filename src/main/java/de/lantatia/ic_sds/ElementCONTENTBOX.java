/*
 * Maps a content box from XML: a required list of ContentBoxItem entries and a required integer
 * TextRefValue, both returned unchanged by the getters.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementCONTENTBOX
{
    @ElementList
    private List<ContentBoxItem> ContentBoxItems;

    @Element
    private int TextRefValue;

    public int getTextRefValue()
    {
        return TextRefValue;
    }

    public List<ContentBoxItem> getContentBoxItems()
    {
        return ContentBoxItems;
    }
}
