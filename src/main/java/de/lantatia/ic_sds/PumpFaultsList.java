/*
 * Binds an XML list of Fault entries together with the UID of the pump family they belong to, both
 * exposed through getters.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class PumpFaultsList extends Base {
    @Element
    private String PumpFamilyUID;
    @ElementList
    private List<Fault> Faults;
    public String getPumpFamilyUID() {return PumpFamilyUID;}
    public List<Fault> getFaults() {return Faults;}
}
