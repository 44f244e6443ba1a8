/*
 * Maps fault data from XML into two required Parameter header lists, a required history list of
 * ParameterCouple entries and two optional title UIDs. The save and send title getters resolve
 * those UIDs through AppStart on each call, and the lists are returned as the reader built them.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementFAULTSDATA
{
    @Element(required = false)
    private String SendTitleUID;

    @Element(required = false)
    private String SaveTitleUID;

    @ElementList
    private List<Parameter> Header1;

    @ElementList
    private List<Parameter> Header2;

    @ElementList
    private List<ParameterCouple> History;

    public String getSaveTitle()
    {
        return AppStart.getStaticInstance().getTitleByUID(SaveTitleUID);
    }

    public String getSendTitle()
    {
        return AppStart.getStaticInstance().getTitleByUID(SendTitleUID);
    }

    public List<Parameter> getHeader1()
    {
        return Header1;
    }

    public List<Parameter> getHeader2()
    {
        return Header2;
    }

    public List<ParameterCouple> getHistory()
    {
        return History;
    }
}
