/*
 * Wraps the required XML list of TitleLanguage entries that make up one title.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Title extends Base {
    @ElementList
    private List<TitleLanguage> TitleLanguages;
    public List<TitleLanguage> getTitleLanguages() {return TitleLanguages;}
}
