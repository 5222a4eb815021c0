// Small stand-in for the ksoap2 client library, written for this project
// (only the members the app calls).
package org.ksoap2;

/** A SOAP envelope: what goes out in the request body and what came back. */
public class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    /** The object written into the request Body. */
    public Object bodyOut;
    /** The parsed first element of the reply Body (a SoapFault when the reply is a fault). */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
