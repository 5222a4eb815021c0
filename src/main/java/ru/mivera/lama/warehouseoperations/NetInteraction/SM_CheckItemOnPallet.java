/*
 * Sends the pallet barcode and the item id, in that order, to the CheckItemOnPallet method. The
 * reply is reported through the callback, which must be set before the call. On success the
 * listener gets a date interval built from the production dates in the reply. The boolean passed
 * with each report is false only on success and true on every failure path.
 */
package ru.mivera.lama.warehouseoperations.NetInteraction;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.R;

/**
 * Asks the server whether the item, sent by its code, is on the pallet with the given barcode and
 * reports the production date range.
 */
public class SM_CheckItemOnPallet {
    private Context curCtx;
    private ComplexTypes.OnCheckItemOnPallet mOnCheckItemOnPallet;
    public SM_CheckItemOnPallet(Context context){
        curCtx = context;
    }
    public void setOnConnectionCheckItemOnPallet(ComplexTypes.OnCheckItemOnPallet callback){
        mOnCheckItemOnPallet = callback;
    } // обработчик событий
    public void checkItemOnPallet(String palletBarcode, String itemId){
        SOAPCall call = new SOAPCall(curCtx);
        call.setDialogMessage(curCtx.getString(R.string.load_message_check_item_on_pallet));
        call.setOnSOAPMethodCall(new ComplexTypes.OnSOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject ws) {
                if (Boolean.valueOf(ws.getProperty("Result").toString())){
                    // A missing date property becomes an empty string, so transformToDateInterval
                    // always receives two strings.
                    String prodDateBegin = ws.hasProperty("ProdDateBegin") ? ws.getProperty("ProdDateBegin").toString() : "";
                    String prodDateEnd = ws.hasProperty("ProdDateEnd") ? ws.getProperty("ProdDateEnd").toString() : "";
                    mOnCheckItemOnPallet.onSuccess(CommonFunc.transformToDateInterval(prodDateBegin, prodDateEnd), false);
                }
                else{
                    // A Result other than "true" is reported as a failure that carries the
                    // server's ErrorMessage text.
                    mOnCheckItemOnPallet.onFailure(new Exception(ws.getProperty("ErrorMessage").toString()), true);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Transport errors use the same true flag as a server refusal, so the listener
                // handles both in the same way.
                mOnCheckItemOnPallet.onFailure(e, true);
            }
        });
        // парамтеры метода
        call.callWSMethod(new ComplexTypes.SOAPCallData(curCtx, ComplexTypes.soapMethod.CheckItemOnPallet, new ArrayList<>(Arrays.asList(palletBarcode, itemId))), true);
    }
}
