/*
 * Reads a failure list from XML, keeping a required list of Failure entries and an optional UID
 * that getFailureCountBP resolves through AppStart into a BluetoothParameter each time it is
 * called.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementFAILURELIST
{
    @Element(required = false)
    private String FailureCount_BluetoothParameterUID;

    @ElementList
    private List<Failure> Failures;

    public BluetoothParameter getFailureCountBP()
    {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(FailureCount_BluetoothParameterUID);
    }

    public List<Failure> getFailures()
    {
        return Failures;
    }
}
