/*
 * Looks up an item by barcode through the GetItemByBarcode method. When Result is true, the
 * returned ItemByBarCode object is added at once to the local task before "OK" is reported.
 * Otherwise the server message or the transport exception goes to the callback, which must be set
 * before the call.
 */
package ru.mivera.lama.warehouseoperations.NetInteraction;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

public class SM_GetItemByBarcode {
    private Context curCtx;
    private ComplexTypes.OnGetItemByBarcode mOnGetItemByBarcode;
    public SM_GetItemByBarcode(Context context){
        curCtx = context;
    }
    public void setOnConnectionGetItemByBarcode(ComplexTypes.OnGetItemByBarcode callback){
        mOnGetItemByBarcode = callback;
    } // обработчик событий
    /**
     * Only the barcode is sent to the server; _taskId is used locally to choose which task
     * receives the new item.
     */
    public void getItemByBarcode(final String _taskId, String barcode){
        SOAPCall call = new SOAPCall(curCtx);
        call.setDialogMessage(curCtx.getString(R.string.load_message_get_item_by_barcode));
        call.setOnSOAPMethodCall(new ComplexTypes.OnSOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject ws) {
                 if (Boolean.valueOf(ws.getProperty("Result").toString())){ // выполнение запроса
                     // сразу добавим новую запись в перемещение
                     DBHandler.getInstance(curCtx).addTaskItem(_taskId, (SoapObject)ws.getProperty("ItemByBarCode"));
                     mOnGetItemByBarcode.onSuccess("OK");
                }
                else
                    mOnGetItemByBarcode.onFailure(new Exception(ws.getProperty("ErrorMessage").toString()));
            }

            @Override
            public void onFailure(Exception e) {
                mOnGetItemByBarcode.onFailure(e);
            }
        });
        // парамтеры метода
        call.callWSMethod(new ComplexTypes.SOAPCallData(curCtx, ComplexTypes.soapMethod.GetItemByBarcode, new ArrayList<>(Arrays.asList(barcode))), true);
    }
}
