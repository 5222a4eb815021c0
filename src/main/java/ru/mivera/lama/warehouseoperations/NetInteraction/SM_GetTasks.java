/*
 * Fetches the task list from the web service and stores it locally. getTasks sends a GetTasks SOAP
 * call whose only parameter is the task-type string. When the reply's Result reads true, the
 * ListTaskInfo block is written through DBHandler.fillTasks and the listener then receives "OK";
 * every other outcome goes to the listener's onFailure. setOnConnectionGetTasks must therefore run
 * before getTasks.
 */
package ru.mivera.lama.warehouseoperations.NetInteraction;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

public class SM_GetTasks {
    private Context curCtx;

    private ComplexTypes.OnGetTasks mOnGetTasks;

    public SM_GetTasks(Context curCtx) {
        this.curCtx = curCtx;
    }

    public void setOnConnectionGetTasks(ComplexTypes.OnGetTasks onGetTasks) {
        this.mOnGetTasks = onGetTasks;
    }

    public void getTasks(String taskTypes) {
        final SOAPCall soapCall = new SOAPCall(curCtx);
        soapCall.setDialogMessage(curCtx.getString(R.string.load_message_get_tasks));
        soapCall.setOnSOAPMethodCall(new ComplexTypes.OnSOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject responseData) {
                // Boolean.valueOf gives true only for "true" in any letter case, so "True" passes
                // while "1" or "yes" counts as a failure.
                Boolean result = Boolean.valueOf(responseData.getProperty("Result").toString());
                if (result) {
                    DBHandler.getInstance(curCtx).fillTasks((SoapObject) responseData.getProperty("ListTaskInfo"));
                    mOnGetTasks.onSuccess("OK");
                } else {
                    mOnGetTasks.onFailure(new Exception(responseData.getProperty("ErrorMessage").toString()));
                }
            }

            @Override
            public void onFailure(Exception ex) {
                mOnGetTasks.onFailure(ex);
            }
        });
        ArrayList<Object> params = new ArrayList<>(Arrays.asList(taskTypes));
        ComplexTypes.SOAPCallData callData = new ComplexTypes.SOAPCallData(
                curCtx, ComplexTypes.soapMethod.GetTasks, params);
        // The true flag makes SOAPCall establish a connection first when none is active.
        soapCall.callWSMethod(callData, true);
    }

}
