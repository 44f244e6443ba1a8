/*
 * Binds one title entry from XML carrying an optional LanguageUID, null when absent.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class TitleLanguage extends Base {
    @Element(required=false)
    private String LanguageUID;
    public String getLanguageUID() {return LanguageUID;}
}
