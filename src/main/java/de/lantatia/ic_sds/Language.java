/*
 * A language entry parsed from XML with its native name and code. Both are optional and stay null
 * when absent.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Language extends Base {

    @Element(required = false)
    private String NativeName;
    @Element(required = false)
    private String Code;

    public Language() {
    }

    public String getNativeName() {
        return NativeName;
    }

    public String getCode() {
        return Code;
    }
}
