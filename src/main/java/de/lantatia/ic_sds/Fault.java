/*
 * A fault definition parsed from XML, holding a numeric code and its titles in several languages.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Fault extends Base {

    @Element
    private int FaultCode;

    /**
     * Required list, so parsing fails without it.
     */
    @ElementList
    private List<TitleLanguage> TitleLanguages;

    public Fault() {
    }

    public int getFaultCode() {
        return FaultCode;
    }

    public List<TitleLanguage> getTitleLanguages() {
        return TitleLanguages;
    }
}
