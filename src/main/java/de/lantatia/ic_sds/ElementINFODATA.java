/*
 * Maps an XML element with optional send and save title UIDs and a parameter list, and turns each
 * UID into a title through AppStart's static instance.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * With strict false, Simple XML ignores unknown child elements instead of failing.
 */
@Root(strict = false)
public class ElementINFODATA
{
    @Element(required = false)
    private String SendTitleUID;

    @Element(required = false)
    private String SaveTitleUID;

    @ElementList
    private List<Parameter> Parameters;

    public String getSaveTitle()
    {
        return AppStart.getStaticInstance().getTitleByUID(SaveTitleUID);
    }

    public String getSendTitle()
    {
        return AppStart.getStaticInstance().getTitleByUID(SendTitleUID);
    }

    public List<Parameter> getParameters()
    {
        return Parameters;
    }
}
