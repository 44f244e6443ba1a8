/*
 * Pairs two required Parameter elements read from XML, a failure code and a failure operation
 * hour, exposed through getters.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class ParameterCouple {
    @Element
    private Parameter FailureCode;
    @Element
    private Parameter FailureOperationHour;
    public Parameter getFailureCode() {return FailureCode;}
    public Parameter getFailureOperationHour() {return FailureOperationHour;}
}
