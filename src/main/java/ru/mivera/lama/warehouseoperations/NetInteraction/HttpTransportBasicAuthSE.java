/*
 * Every SOAP call made through this transport carries the stored login and password in an
 * Authorization header. The two-argument call builds the header list and hands it, with the same
 * action and envelope, to the inherited three-argument call.
 */
package ru.mivera.lama.warehouseoperations.NetInteraction;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * HTTP transport that sends the web service login and password as HTTP Basic authorization with
 * every call.
 */
public class HttpTransportBasicAuthSE extends HttpTransportSE {
    private final String login;
    private final String password;

    public HttpTransportBasicAuthSE(String url, int timeout, String login, String password) {
        super(url, timeout);
        this.login = login;
        this.password = password;
    }

    @Override
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        List<HeaderProperty> headers = new ArrayList<>();
        // Login and password are joined with a colon, taken as UTF-8 bytes and Base64-encoded.
        // NO_WRAP keeps the value on one line, because a line break would split the header.
        String credentials = Base64.encodeToString((login + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
        headers.add(new HeaderProperty("Authorization", "Basic " + credentials));
        call(soapAction, envelope, headers);
    }
}
