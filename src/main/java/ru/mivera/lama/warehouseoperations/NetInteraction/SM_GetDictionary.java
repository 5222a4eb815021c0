/*
 * Fetches a named dictionary through the GetDictionary method. When Result is true, the local
 * dictionaries are rewritten from the DictionaryList property, and then "OK" is reported.
 * Otherwise the server's ErrorMessage, or the transport exception, is passed to the callback. That
 * callback must be set first, since it is called without a check.
 */
package ru.mivera.lama.warehouseoperations.NetInteraction;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

public class SM_GetDictionary {
    private Context curCtx;
    private ComplexTypes.OnGetDictionary mOnGetDictionary;
    public SM_GetDictionary(Context context){
        curCtx = context;
    }
    public void setOnConnectionGetDictionary(ComplexTypes.OnGetDictionary callback){
        mOnGetDictionary = callback;
    } // обработчик событий
    public void getDictionary(String dictionaryName){
        SOAPCall call = new SOAPCall(curCtx);
        call.setDialogMessage(curCtx.getString(R.string.load_message_get_dictionary));
        call.setOnSOAPMethodCall(new ComplexTypes.OnSOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject ws) {
                if (Boolean.valueOf(ws.getProperty("Result").toString())){ // выполнение запроса
                    // перезаписываем справочники полученными данными
                     DBHandler.getInstance(curCtx).rewriteDictionaries((SoapObject)ws.getProperty("DictionaryList"));
                     mOnGetDictionary.onSuccess("OK");
                }
                else
                    mOnGetDictionary.onFailure(new Exception(ws.getProperty("ErrorMessage").toString()));
            }

            @Override
            public void onFailure(Exception e) {
                mOnGetDictionary.onFailure(e);
            }
        });
        // парамтеры метода
        call.callWSMethod(new ComplexTypes.SOAPCallData(curCtx, ComplexTypes.soapMethod.GetDictionary, new ArrayList<>(Arrays.asList(dictionaryName))), true);
    }
}
