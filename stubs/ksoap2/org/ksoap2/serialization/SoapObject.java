// Small stand-in replacement for the ksoap2 library, written for this project (not the library's code).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** A named XML element with ordered properties (String leaves or nested SoapObjects). */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    void add(String propertyName, Object value) {
        names.add(propertyName);
        values.add(value);
    }

    public Object getProperty(String propertyName) {
        int i = names.indexOf(propertyName);
        if (i < 0) throw new RuntimeException("illegal property: " + propertyName);
        return values.get(i);
    }

    public String getPropertyAsString(String propertyName) {
        return String.valueOf(getProperty(propertyName));
    }
}
