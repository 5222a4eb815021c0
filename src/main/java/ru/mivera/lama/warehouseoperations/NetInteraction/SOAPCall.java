/*
 * Runs one SOAP web-service call off the main thread and hands the outcome to a listener. The
 * constructor reads the namespace, address, credentials and timeout from default shared
 * preferences. Callers then set the dialog text and the OnSOAPMethodCall listener and call
 * callWSMethod, which may first establish a connection before starting a SOAPAsyncTask. That task
 * shows a progress dialog, runs getData in the background, then dismisses the dialog and calls
 * onSuccess or onFailure on the main thread.
 */
package ru.mivera.lama.warehouseoperations.NetInteraction;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import ru.mivera.lama.warehouseoperations.AuthActivity;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.R;

public class SOAPCall {
    /**
     * Must be set before callWSMethod, because onPostExecute calls it without a null check.
     */
    private ComplexTypes.OnSOAPMethodCall mOnSOAPMethodCall;

    private Context curCtx;
    private String NAMESPACE;
    private String URL;
    private String server_login;
    private String server_password;
    private Integer server_timeout;
    /**
     * False by default, so the user cannot dismiss the progress dialog unless setCancelable(true)
     * is called before the task starts.
     */
    private boolean cancelable = false;
    private String dialogMessage;

    public SOAPCall(Context curCtx) {
        this.curCtx = curCtx;
        this.dialogMessage = curCtx.getString(R.string.load_message_default);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.curCtx);
        NAMESPACE = prefs.getString(this.curCtx.getString(R.string.pref_key_server_namespace), "");
        URL = prefs.getString(this.curCtx.getString(R.string.pref_key_server_address), "");
        server_login = prefs.getString(this.curCtx.getString(R.string.pref_key_server_login), "");
        server_password = prefs.getString(this.curCtx.getString(R.string.pref_key_server_password), "");
        // The preference holds seconds as text and is scaled to milliseconds, so the default "10"
        // becomes 10000. Text that is not an integer makes Integer.valueOf throw
        // NumberFormatException here in the constructor.
        server_timeout = Integer.valueOf(prefs.getString(this.curCtx.getString(R.string.pref_key_server_timeout), "10")) * 1000;
    }

    public void setDialogMessage(String message) {
        this.dialogMessage = message;
    }

    public void setCancelable(boolean isCancelable) {
        this.cancelable = isCancelable;
    }

    public void setOnSOAPMethodCall(ComplexTypes.OnSOAPMethodCall onSOAPMethodCall) {
        this.mOnSOAPMethodCall = onSOAPMethodCall;
    }

    public void callWSMethod(final ComplexTypes.SOAPCallData callData, boolean connectionNeeded) {
        // When connectionNeeded is false, or Connection already reports a connection, the request
        // starts at once; otherwise it waits for establishConnection to succeed.
        if (connectionNeeded && !Connection.isConnected()) {
            Connection mConnection = new Connection(curCtx);
            mConnection.setOnConnectionEstabilish(new ComplexTypes.OnConnectionEstabilish() {
                @Override
                public void onSuccess(String login) {
                    callTask(callData);
                }

                @Override
                public void onFailure(Exception ex) {
                    // If the connection cannot be set up, the request is dropped and the login
                    // screen opens; the listener receives no callback.
                    Intent curIntent = new Intent(curCtx, AuthActivity.class);
                    curCtx.startActivity(curIntent);
                }
            });
            mConnection.establishConnection();
        } else {
            callTask(callData);
        }
    }

    private void callTask(ComplexTypes.SOAPCallData callData) {
        // Without an active user, every method except LogIn is skipped silently: no dialog, no
        // request and no listener call.
        if (Connection.getActiveUser().isEmpty() && !callData.getMethod_name().equals("LogIn")) {
            return;
        } else {
            new SOAPAsyncTask().execute(callData);
        }
    }

    ComplexTypes.SOAPCallResult getData(ComplexTypes.SOAPCallData callData) {
        ComplexTypes.SOAPCallResult result = new ComplexTypes.SOAPCallResult(null, null);
        SoapObject request = new SoapObject(NAMESPACE, callData.getMethod_name());
        for (PropertyInfo p : callData.getPropertyInfoList()) {
            request.addProperty(p);
        }

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportBasicAuthSE androidHttpTransport = new HttpTransportBasicAuthSE(URL, server_timeout, server_login, server_password);
        try {
            // The SOAPAction is the address and method name joined by '#', so method GetTasks at
            // address A gives "A#GetTasks".
            androidHttpTransport.call(String.format("%s#%s", URL, callData.getMethod_name()), envelope);
            SoapObject responseBody = (SoapObject) envelope.getResponse();
            // A reply carrying both Result and ErrorMessage, with a Result that does not read
            // "true", becomes an exception holding the ErrorMessage text. The body is still
            // stored, but onPostExecute takes the failure path because an exception is present.
            if (responseBody.hasProperty("Result") && responseBody.hasProperty("ErrorMessage")) {
                Boolean Result = Boolean.valueOf(responseBody.getProperty("Result").toString());
                if (!Result)
                    result.setEx(new Exception(responseBody.getProperty("ErrorMessage").toString()));
            }
            result.setResponseData(responseBody);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result.setEx(e);
        } catch (Exception e) {
            e.printStackTrace();
            result.setEx(e);
        }
        return result;
    }

    class SOAPAsyncTask extends AsyncTask<ComplexTypes.SOAPCallData, Void, ComplexTypes.SOAPCallResult> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(curCtx);
            progressDialog.setMessage(dialogMessage);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }

        @Override
        protected ComplexTypes.SOAPCallResult doInBackground(ComplexTypes.SOAPCallData... params) {
            // Only the first SOAPCallData passed to execute is used.
            return getData(params[0]);
        }

        @Override
        protected void onPostExecute(ComplexTypes.SOAPCallResult result) {
            super.onPostExecute(result);

            if (progressDialog != null)
                progressDialog.dismiss();

            // The presence of an exception alone picks the callback: onSuccess gets the response
            // body, onFailure gets the stored exception.
            if (result.getEx() == null)
                mOnSOAPMethodCall.onSuccess(result.getResponseData());
            else
                mOnSOAPMethodCall.onFailure(result.getEx());
        }
    }
}
