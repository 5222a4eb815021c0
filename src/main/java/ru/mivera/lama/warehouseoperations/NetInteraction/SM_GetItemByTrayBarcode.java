/*
 * Resolves a tray barcode through the GetItemByTrayBarcode method and adds the returned
 * ListItemInTray contents to the local task. The way the contents are added depends on the first
 * two characters of the barcode. The "25" branch passes a TaskBatchObject to onSuccess, while the
 * "26" branch passes "OK", so the listener has to tell these two results apart. The callback must
 * be set before the call.
 */
package ru.mivera.lama.warehouseoperations.NetInteraction;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskBatchObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

public class SM_GetItemByTrayBarcode {
    private Context curCtx;
    private ComplexTypes.OnGetItemByTrayBarcode mOnGetItemByTrayBarcode;
    public SM_GetItemByTrayBarcode(Context context){
        curCtx = context;
    }
    public void setOnConnectionGetItemByTrayBarcode(ComplexTypes.OnGetItemByTrayBarcode callback){
        mOnGetItemByTrayBarcode = callback;
    } // обработчик событий
    /**
     * The barcode must have at least two characters, because substring(0, 2) is applied to it when
     * the reply arrives.
     */
    public void getItemByTrayBarcode(final String _taskId, final String _trayBarcode){
        SOAPCall call = new SOAPCall(curCtx);
        call.setDialogMessage(curCtx.getString(R.string.load_message_get_item_by_tray_barcode));
        call.setOnSOAPMethodCall(new ComplexTypes.OnSOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject ws) {
                if (Boolean.valueOf(ws.getProperty("Result").toString())){ // выполнение запроса
                    // для паллета 25
                    // для гр. штрихкода 26
                    TaskBatchObject taskBatch;
                    // A barcode with any prefix other than "25" or "26" matches no case, so
                    // nothing is written and no callback is made.
                    switch (_trayBarcode.substring(0, 2)){
                        
                        // Pallet barcode, for example "2500012345": the database call returns the
                        // added batch, and that batch is handed to the listener.
                        case "25":
                            // сразу добавим новую запись в перемещение
                            taskBatch = DBHandler.getInstance(curCtx).addTaskItemByPalletBarcode(_taskId, (SoapObject)ws.getProperty("ListItemInTray"));
                            mOnGetItemByTrayBarcode.onSuccess(taskBatch);
                            break;
                        // Group barcode, for example "2600012345": the items are added, and only
                        // "OK" is reported.
                        case "26":
                            // сразу добавим новую запись в перемещение
                            DBHandler.getInstance(curCtx).addByGroupBarcode(_taskId, (SoapObject)ws.getProperty("ListItemInTray"));
                            mOnGetItemByTrayBarcode.onSuccess("OK");
                            break;

                    }
                }
                else
                    mOnGetItemByTrayBarcode.onFailure(new Exception(ws.getProperty("ErrorMessage").toString()));
            }

            @Override
            public void onFailure(Exception e) {
                mOnGetItemByTrayBarcode.onFailure(e);
            }
        });
        // парамтеры метода
        call.callWSMethod(new ComplexTypes.SOAPCallData(curCtx, ComplexTypes.soapMethod.GetItemByTrayBarcode, new ArrayList<>(Arrays.asList(_trayBarcode))), true);
    }
}
