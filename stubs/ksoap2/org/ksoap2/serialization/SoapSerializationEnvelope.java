// Small stand-in for the ksoap2 client library, written for this project
// (only the members the app calls).
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Writes a SoapObject as a SOAP 1.1 request and maps the reply XML back to SoapObjects. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Parsed reply elements carry this name. */
    public static final String PARSED_NAME = "anyType";

    /** The app sets it; the request is always written in that form, the method's namespace as default. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the reply Body's first element; throws the reply's Fault if there is one. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
            return ((SoapObject) bodyIn).getProperty(0);
        }
        return null;
    }

    // ---- request ----

    /** The UTF-8 request document for bodyOut. */
    public byte[] createRequestBody() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV_NS)
                .append("\" xmlns:i=\"").append(XSI_NS)
                .append("\" xmlns:d=\"").append(XSD_NS).append("\"><v:Body>");
        SoapObject method = (SoapObject) bodyOut;
        String ns = method.getNamespace() == null ? "" : method.getNamespace();
        sb.append('<').append(method.getName()).append(" xmlns=\"").append(escape(ns)).append("\">");
        writeProperties(sb, method);
        sb.append("</").append(method.getName()).append('>');
        sb.append("</v:Body></v:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void writeProperties(StringBuilder sb, SoapObject obj) {
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            PropertyInfo p = obj.getPropertyInfo(i);
            Object value = p.getValue();
            if (value == null) {
                sb.append('<').append(p.getName()).append(" i:nil=\"true\"/>");
                continue;
            }
            sb.append('<').append(p.getName()).append('>');
            if (value instanceof SoapObject) {
                writeProperties(sb, (SoapObject) value);
            } else {
                sb.append(escape(String.valueOf(value)));
            }
            sb.append("</").append(p.getName()).append('>');
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- reply ----

    /** Parses a reply document into bodyIn (a SoapFault, or the Body's first element as a SoapObject). */
    public void parseResponseBody(byte[] data) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot parse SOAP reply: " + e.getMessage(), e);
        }
        Element body = child(root, "Body");
        Element first = body == null ? null : firstElement(body);
        if (first == null) {
            bodyIn = null;
        } else if (ENV_NS.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName())) {
            bodyIn = new SoapFault(text(child(first, "faultcode")), text(child(first, "faultstring")));
        } else {
            bodyIn = map(first);
        }
    }

    /** Element children -> SoapObject; text -> SoapPrimitive; empty -> empty SoapObject; nil -> null. */
    private static Object map(Element e) {
        String nil = e.getAttributeNS(XSI_NS, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        SoapObject obj = new SoapObject(e.getNamespaceURI(), PARSED_NAME);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                obj.addProperty(localName(n), map((Element) n));
            }
        }
        if (obj.getPropertyCount() == 0 && !e.getTextContent().isEmpty()) {
            return new SoapPrimitive(e.getNamespaceURI(), localName(e), e.getTextContent());
        }
        return obj;
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(localName(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }
}
