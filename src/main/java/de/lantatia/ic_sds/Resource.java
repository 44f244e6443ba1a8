/*
 * Holds a resource read from XML as Base64 text plus its content type; both elements are optional
 * and stay null when absent.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Resource extends Base {
    @Element(required=false)
    private String ContentB64;
    @Element(required=false)
    private String ContentType;
    public String getContentB64() {return ContentB64;}
    public String getContentType() {return ContentType;}
}
