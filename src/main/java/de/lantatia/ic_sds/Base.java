package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Common elements of the model classes. UID and Name identify an entry for the lookups in
 * AppStart; Text is the text that a TitleLanguage carries. All three are optional.
 */
@Root(strict=false)
public class Base {
    @Element(required=false)
    private String UID;
    @Element(required=false)
    private String Name;
    @Element(required=false)
    private String Text;
    public String getUID() {return UID;}
    public String getName() {return Name;}
    public String getText() {return Text;}
}
