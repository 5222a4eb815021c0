/*
 * Lets the user pick one task when a barcode matches more than one. It reads the barcode extra,
 * queries the matching tasks again and shows a list dialog that can't be dismissed, labelling each
 * row with its pickup number and, for ShipRC tasks, the inventory location in parentheses. Picking
 * a row opens that task's screen by its type string, and this activity then finishes.
 */
package ru.mivera.lama.warehouseoperations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;

public class TaskSelectionActivity extends AppCompatActivity {
    private Context curCtx;
    private String taskBarcode;
    private TaskObject task;
    private Cursor tasks;
    /**
     * Filled in onCreate and then passed to selectTask, whose click handler indexes it by the
     * chosen row.
     */
    ArrayList<TaskObject> tasksList = new ArrayList<>();

    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_selection);

        curCtx = getApplicationContext();
        Intent intent = getIntent();
        taskBarcode = intent.getStringExtra(getString(R.string.extra_task_barcode));

        //Если ШК не пуст
        if (!taskBarcode.equals("")) {
            //Создаем список из найденных заданий для формирования диалога
            tasks = DBHandler.getInstance(curCtx).getTasksByTaskBarcode(taskBarcode);
            // The cursor starts before the first row, so moveToNext visits every matching task in
            // query order.
            while (tasks.moveToNext()) {
                task = TaskObject.fromCursor(tasks);
                tasksList.add(task);
            }
            tasks.close();

            selectTask(tasksList);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /* Выбор задания по номеру, если по штрихкоду найдено больше одного задания */
    public void selectTask(final ArrayList<TaskObject> taskList) {
        // The label array is filled in the same order as taskList, so the row index passed to
        // onClick picks out the matching task.
        String[] tasks = new String[taskList.size()];

        for (int i = 0; i < taskList.size(); i++) {
            // For example, a ShipRC task with pickup number 123 and location A gets the label "123
            // (A)", while any other type shows just "123".
            tasks[i] = taskList.get(i).getPickupNumber() + (taskList.get(i).getType().equals("ShipRC") ?
                    String.format(" (%s)", taskList.get(i).getInventLocation()) : "");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(TaskSelectionActivity.this);
        builder.setTitle("Выберите задание");
        builder.setItems(tasks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {    //Выбрана строка
                String task_id = taskList.get(which).getTaskId();       //Определяемся в типом задания и его идентификатором
                String type = taskList.get(which).getType();
                startActivityByTaskType(task_id, type);
            }
        });
        // A non-cancelable dialog can't be dismissed with back or a tap outside, so the user has
        // to choose a task.
        builder.setCancelable(false);
        builder.create();
        // show builds the dialog from the builder and displays it.
        builder.show();
    }

    //------------------------------------------------------------------------------------------------------------------------------
    public void startActivityByTaskType(String task_id, String type) {
        switch (type) {
            case "ShipRC":
                Intent intent = new Intent(curCtx, ShipmentRCActivity.class);
                intent.putExtra(curCtx.getString(R.string.extra_task_id), task_id);
                // The activity is started from the application context, so the new-task flag is
                // needed here and in the other branches.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                curCtx.startActivity(intent);
                break;
            case "ShipPK":
                intent = new Intent(curCtx, ShipmentPKActivity.class);
                intent.putExtra(curCtx.getString(R.string.extra_task_id), task_id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                curCtx.startActivity(intent);
                break;
            case "AccRC":
                Intent accRcIntent = new Intent(curCtx, AcceptanceRCActivity.class);
                accRcIntent.putExtra(curCtx.getString(R.string.extra_task_id), task_id);
                accRcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                curCtx.startActivity(accRcIntent);
                break;
            case "TransRawProd":
            case "TransRawWH":
                intent = new Intent(curCtx, TransferRawActivity.class);
                intent.putExtra(curCtx.getString(R.string.extra_task_id), task_id);
                // Both raw-transfer types open the same screen, which is given the type converted
                // by string1C2type.
                intent.putExtra(curCtx.getString(R.string.extra_task_type), CommonFunc.string1C2type(type));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                curCtx.startActivity(intent);
                break;
            case "AccRaw":
                Intent accRawIntent = new Intent(curCtx, AcceptanceRawActivity.class);
                accRawIntent.putExtra(curCtx.getString(R.string.extra_task_id), task_id);
                accRawIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                curCtx.startActivity(accRawIntent);
                break;
            default:
                Toast.makeText(curCtx, R.string.err_task_not_allowed, Toast.LENGTH_LONG).show();
                // An unknown type gets an error toast and a back press instead of opening any
                // screen.
                onBackPressed();
                break;
        }
        // Runs after every branch, so this selection screen never stays open once the user has
        // chosen a row.
        finish();
    }
}
