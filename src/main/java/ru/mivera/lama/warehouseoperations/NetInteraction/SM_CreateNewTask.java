/*
 * Uploads a locally stored task, together with a completion flag, through the CreateNewTask
 * method. The task is read from the database synchronously before the asynchronous call is made. A
 * clean server reply deletes the local task. Any other outcome keeps the task and stamps its last
 * exchange time. The callback is invoked without a null check, so it must be set before
 * createNewTask is called.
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

public class SM_CreateNewTask {
    private Context curCtx;
    private ComplexTypes.OnCreateNewTask mOnCreateNewTask;
    public SM_CreateNewTask(Context context){
        curCtx = context;
    }
    public void setOnConnectionCreateNewTask(ComplexTypes.OnCreateNewTask callback){
        mOnCreateNewTask = callback;
    } // обработчик событий
    public void createNewTask(final String _taskId, Boolean complete){
        SOAPCall call = new SOAPCall(curCtx);

        // получаем данные о перемещении
        Cursor taskInfo = DBHandler.getInstance(curCtx).getTasksInfo(_taskId);
        // Precondition: a task with _taskId must exist, because the first row is read without
        // checking the result of moveToFirst.
        taskInfo.moveToFirst();
        TaskObject task = TaskObject.fromCursor(taskInfo);
        // The cursor is closed as soon as its data is copied into TaskObject, before the network
        // call starts.
        taskInfo.close();

        call.setDialogMessage(curCtx.getString(R.string.load_message_create_new_task));
        call.setOnSOAPMethodCall(new ComplexTypes.OnSOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject ws) {
                if (Boolean.valueOf(ws.getProperty("Result").toString())) { // выполнение запроса
                    // An empty ErrorMessage counts as success whether it arrives as "" or as the
                    // "anyType{}" text that ksoap2 gives an empty element.
                    if (ws.getProperty("ErrorMessage").toString().equals("") || ws.getProperty("ErrorMessage").toString().equals("anyType{}")) {
                        // удаляем перемещение
                        DBHandler.getInstance(curCtx).deleteTask(_taskId);
                        mOnCreateNewTask.onSuccess("OK");
                    } else {
                        // обновляем метку последнего обмена для перемещения
                        DBHandler.getInstance(curCtx).updateLastTaskDoneDateTime(_taskId);
                        mOnCreateNewTask.onFailure(new Exception(ws.getProperty("ErrorMessage").toString()));
                    }
                }
                else {
                    // When Result is false, the task is also kept and stamped, and the server's
                    // message is passed on.
                    DBHandler.getInstance(curCtx).updateLastTaskDoneDateTime(_taskId);
                    mOnCreateNewTask.onFailure(new Exception(ws.getProperty("ErrorMessage").toString()));
                }
            }

            @Override
            public void onFailure(Exception e) {
                // SOAPCall sends a refusal (Result false) here too, as well as transport errors; both
                // stamp the task for the cooldown, as SM_TaskDone does.
                DBHandler.getInstance(curCtx).updateLastTaskDoneDateTime(_taskId);
                mOnCreateNewTask.onFailure(e);
            }
        });
        // передаем все параметры для вставки в бд
        call.callWSMethod(new ComplexTypes.SOAPCallData(curCtx, ComplexTypes.soapMethod.CreateNewTask, new ArrayList<>(Arrays.asList(task, complete))), true);
    }
}
