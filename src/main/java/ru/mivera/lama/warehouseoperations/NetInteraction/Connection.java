/*
 * Logs in to the SOAP service with the login and password stored in default shared preferences.
 * The user and the connected flag are static, so every Connection instance and every static caller
 * share one login state. establishConnection reports only through the callback given to
 * setOnConnectionEstabilish, and it calls that callback without a null check. That callback must
 * therefore be set before establishConnection is called.
 */
package ru.mivera.lama.warehouseoperations.NetInteraction;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.R;

public class Connection {
    private Context curCtx;
    private ComplexTypes.OnConnectionEstabilish mOnConnectionEstabilish;
    /**
     * An empty string means no user is logged in; the field is set only on a successful login or
     * through setActiveUser.
     */
    private static String user = "";
    private static boolean is_connected = false;

    public Connection(Context context){
        curCtx = context;
    }
    public void setOnConnectionEstabilish(ComplexTypes.OnConnectionEstabilish callback){
        mOnConnectionEstabilish = callback;
    } // обработчик событий

    public void establishConnection(){
        // если подключение уже произведено
        if (!getActiveUser().isEmpty() && isConnected()) {
            mOnConnectionEstabilish.onSuccess(getActiveUser());
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(curCtx);
        // A missing login or password falls back to an empty string, and the request is still sent
        // with it.
        final String userId = prefs.getString(curCtx.getString(R.string.pref_key_user_login), "");
        String password = prefs.getString(curCtx.getString(R.string.pref_key_user_password), "");

        SOAPCall call = new SOAPCall(curCtx);
        call.setDialogMessage(curCtx.getString(R.string.auth_connect_wait));
        call.setOnSOAPMethodCall(new ComplexTypes.OnSOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject ws) {
                // Boolean.valueOf gives true only for "true", in any case, so "True" counts as
                // true while "1" or "yes" counts as false.
                is_connected = Boolean.valueOf(ws.getProperty("Result").toString());
                // A refused login still goes to onSuccess, but with an empty user, so the caller
                // must check for an empty string.
                user = is_connected ? userId : "";
                mOnConnectionEstabilish.onSuccess(getActiveUser());
            }

            @Override
            public void onFailure(Exception e) {
                // A transport failure clears both static fields, so the next call logs in again.
                is_connected = false;
                user = "";
                mOnConnectionEstabilish.onFailure(e);
            }
        });
        // параметры метода
        call.callWSMethod(new ComplexTypes.SOAPCallData(curCtx, ComplexTypes.soapMethod.LogIn,
                new ArrayList<>(Arrays.asList(userId, password))), false);
    }

    public static String getActiveUser() {
        return user;
    }
    /**
     * Changes the user without touching is_connected, so the shortcut in establishConnection also
     * depends on that flag.
     */
    public static void setActiveUser(String activeUser) {
        user = activeUser;
    }
    static boolean isConnected(){
        return is_connected;
    }
}
