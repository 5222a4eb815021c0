// Small stand-in for the ksoap2 client library, written for this project
// (only the members the app calls).
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/** Sends a SoapSerializationEnvelope by HTTP POST and parses the reply into it. */
public class HttpTransportSE {
    public String url;
    /** Connect and read timeout in milliseconds. */
    protected int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        call(soapAction, envelope, null);
    }

    /**
     * Posts the envelope with the extra request headers (may be null) and parses the reply into
     * envelope.bodyIn. A read or connect timeout surfaces as java.net.SocketTimeoutException.
     */
    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
            throws IOException {
        SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
        byte[] request = env.createRequestBody();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            if (headers != null) {
                for (HeaderProperty h : headers) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            conn.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request);
            }

            int code = conn.getResponseCode();
            InputStream in;
            if (code >= 200 && code < 300) {
                in = conn.getInputStream();
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR && conn.getErrorStream() != null) {
                in = conn.getErrorStream(); // a SOAP Fault travels with status 500
            } else {
                throw new IOException("HTTP request failed, HTTP status: " + code);
            }
            byte[] reply = readAll(in);
            try {
                env.parseResponseBody(reply);
            } catch (IOException e) {
                if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    throw new IOException("HTTP request failed, HTTP status: " + code, e);
                }
                throw e;
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = is.read(chunk)) != -1; ) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        }
    }
}
