// Small stand-in replacement for the ksoap2 library, written for this project (not the library's code).
package org.ksoap2;

import java.io.IOException;

/** A soap:Fault reply; getMessage() returns its faultstring. */
public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;

    SoapFault(String faultstring) {
        super(faultstring);
    }
}
