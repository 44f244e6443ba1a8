/*
 * Binds a pump family element from XML with its required integer ReferenceCode.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class PumpFamily extends Base {
    @Element
    private int ReferenceCode;
    public int getReferenceCode() {return ReferenceCode;}
}
