/*
 * Reports a finished task to the web service and settles its local copy. taskDone reads the task
 * row from the local database into a TaskObject and sends it in a TaskDone SOAP call, together
 * with the two flags and the input-document strings. On a true Result the local task is deleted;
 * on any failure its last-attempt time is stamped. The listener is notified in both cases, so
 * setOnConnectionTaskDone must come first.
 */
package ru.mivera.lama.warehouseoperations.NetInteraction;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

public class SM_TaskDone {
    private Context curCtx;

    private ComplexTypes.OnTaskDone mOnTaskDone;
    private String inputDocNum = "";
    private String inputDocDate = "";

    public SM_TaskDone(Context curCtx) {
        this.curCtx = curCtx;
    }

    public void setOnConnectionTaskDone(ComplexTypes.OnTaskDone onTaskDone) {
        this.mOnTaskDone = onTaskDone;
    }

    /**
     * Optional input document data. If this is not called, both values stay empty and are left
     * out of the request.
     */
    public void setInputDocData(String inputDocNum, String inputDocDate) {
        this.inputDocNum = inputDocNum;
        this.inputDocDate = inputDocDate;
    }

    public void taskDone(final String taskId, ComplexTypes.taskType taskType, boolean checkSum, boolean complete) {
        final SOAPCall soapCall = new SOAPCall(curCtx);
        // Only the first row for taskId is used, and the cursor is closed as soon as the
        // TaskObject is built, before any network work starts.
        Cursor cursor = DBHandler.getInstance(curCtx).getTasksInfo(taskId);
        cursor.moveToFirst();
        TaskObject taskObject = TaskObject.fromCursor(cursor);
        cursor.close();
        soapCall.setDialogMessage(curCtx.getString(R.string.load_message_task_done));
        soapCall.setOnSOAPMethodCall(new ComplexTypes.OnSOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject responseData) {
                Boolean result = Boolean.valueOf(responseData.getProperty("Result").toString());
                if (result) {
                    // The task is deleted locally only after the server confirms it, so a failed
                    // call leaves it stored.
                    DBHandler.getInstance(curCtx).deleteTask(taskId);
                    mOnTaskDone.onSuccess("OK");
                } else {
                    // Rejected reports and failed calls alike keep the task and record when this
                    // attempt happened.
                    DBHandler.getInstance(curCtx).updateLastTaskDoneDateTime(taskId);
                    mOnTaskDone.onFailure(new Exception(responseData.getProperty("ErrorMessage").toString()));
                }
            }

            @Override
            public void onFailure(Exception ex) {
                DBHandler.getInstance(curCtx).updateLastTaskDoneDateTime(taskId);
                mOnTaskDone.onFailure(ex);
            }
        });
        // The parameter order is fixed: task, checkSum, complete, then the document number and
        // date. The last two keep their initial values unless setInputDocData ran before this
        // call.
        ArrayList<Object> params = new ArrayList<>(Arrays.asList(taskObject, checkSum, complete, inputDocNum, inputDocDate));
        ComplexTypes.SOAPCallData callData = new ComplexTypes.SOAPCallData(
                curCtx, ComplexTypes.soapMethod.TaskDone, params);
        soapCall.callWSMethod(callData, true);
    }

}
