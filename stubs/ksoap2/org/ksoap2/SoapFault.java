// Small stand-in for the ksoap2 client library, written for this project
// (only the members the app calls).
package org.ksoap2;

import java.io.IOException;

/** A SOAP 1.1 Fault returned by the server. */
public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    private static final long serialVersionUID = 1L;

    public SoapFault(String faultcode, String faultstring) {
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }
}
