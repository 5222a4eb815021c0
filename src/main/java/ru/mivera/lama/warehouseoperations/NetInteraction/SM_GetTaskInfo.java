/*
 * Loads the item list of one task through the GetTaskInfo method, sending the task id and the task
 * type. When Result is true, the local task items are filled from the reply before "OK" is
 * reported. Otherwise the server message or the transport exception goes to the callback, which
 * must be set first.
 */
package ru.mivera.lama.warehouseoperations.NetInteraction;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

public class SM_GetTaskInfo {
    private Context curCtx;
    private ComplexTypes.OnGetTaskInfo mOnGetTaskInfo;
    public SM_GetTaskInfo(Context context){
        curCtx = context;
    }
    public void setOnConnectionGetTaskInfo(ComplexTypes.OnGetTaskInfo callback){
        mOnGetTaskInfo = callback;
    } // обработчик событий
    /**
     * The id and the type are sent packed as Serializable values, because the String and the enum
     * have different types.
     */
    public void getTaskInfo(final String _taskId, ComplexTypes.taskType type){
        SOAPCall call = new SOAPCall(curCtx);
        call.setDialogMessage(curCtx.getString(R.string.load_message_get_task_info));
        call.setOnSOAPMethodCall(new ComplexTypes.OnSOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject ws) {
                if (Boolean.valueOf(ws.getProperty("Result").toString())){ // выполнение запроса
                     // запишем полученные данные о перемещении в бд
                     DBHandler.getInstance(curCtx).fillTaskItems(_taskId,
                                                                 (SoapObject) ((SoapObject)ws.getProperty("TaskInfo")).getProperty("ListItem"));
                     mOnGetTaskInfo.onSuccess("OK");
                }
                else
                    mOnGetTaskInfo.onFailure(new Exception(ws.getProperty("ErrorMessage").toString()));
            }

            @Override
            public void onFailure(Exception e) {
                mOnGetTaskInfo.onFailure(e);
            }
        });
        // парамтеры метода
        call.callWSMethod(new ComplexTypes.SOAPCallData(curCtx, ComplexTypes.soapMethod.GetTaskInfo, new ArrayList<>(Arrays.asList(new Serializable[]{_taskId, type}))), true);
    }
}
