/*
 * Start screen that sends the user to a task list for one of six task types and starts server
 * loads of tasks or dictionaries from the options menu. Both loads take their filters from
 * preference string sets. Every onResume fetches tasks and resumes the shared BarCodeHandler with
 * this activity, and onPause pauses it. A scanned barcode is looked up in the local database. If
 * exactly one task matches, its work screen opens directly; if several match, a selection screen
 * opens.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.mivera.lama.warehouseoperations.CommonClasses.BarCodeHandler;
import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_GetDictionary;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_GetTasks;

/**
 * Основная (стартовая) форма приложения
 * Обеспечивает переход на формы списков заданий по их типам
 */
public class MainActivity extends AppCompatActivity
        implements
        View.OnClickListener {

    /**
     * Assigned at the end of onCreate; getTasksByType first runs from onResume, which comes after
     * onCreate, so the field is set by then.
     */
    SharedPreferences sharedPreferences;

    /**
     * Application context, used for strings, toasts, the database and starting activities.
     */
    private Context curCtx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.tb_ma_action_bar);
        setSupportActionBar(toolbar);
        // The title combines the task name and the app version string.
        Objects.requireNonNull(getSupportActionBar()).setTitle(String.format("%s (%s)", getString(R.string.task_name), getString(R.string.app_version)));

        curCtx = getApplicationContext();

        findViewById(R.id.btn_ma_ship_pk).setOnClickListener(this);
        findViewById(R.id.btn_ma_acc_rc).setOnClickListener(this);
        findViewById(R.id.btn_ma_ship_rc).setOnClickListener(this);
        findViewById(R.id.btn_ma_acc_raw).setOnClickListener(this);
        findViewById(R.id.btn_ma_trans_raw_prod).setOnClickListener(this);
        findViewById(R.id.btn_ma_trans_raw_wh).setOnClickListener(this);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Every button passes its enum under the literal key "taskType", so TaskListActivity
            // has to read that same key.
            case R.id.btn_ma_acc_raw:
                intent = new Intent(this, TaskListActivity.class);
                intent.putExtra("taskType", ComplexTypes.taskType.AccRaw);
                startActivity(intent);
                break;
            case R.id.btn_ma_acc_rc:
                intent = new Intent(this, TaskListActivity.class);
                intent.putExtra("taskType", ComplexTypes.taskType.AccRC);
                startActivity(intent);
                break;
            case R.id.btn_ma_ship_pk:
                intent = new Intent(this, TaskListActivity.class);
                intent.putExtra("taskType", ComplexTypes.taskType.ShipPK);
                startActivity(intent);
                break;
            case R.id.btn_ma_ship_rc:
                intent = new Intent(this, TaskListActivity.class);
                intent.putExtra("taskType", ComplexTypes.taskType.ShipRC);
                startActivity(intent);
                break;
            case R.id.btn_ma_trans_raw_prod:
                intent = new Intent(this, TaskListActivity.class);
                intent.putExtra("taskType", ComplexTypes.taskType.TransRawProd);
                startActivity(intent);
                break;
            case R.id.btn_ma_trans_raw_wh:
                intent = new Intent(this, TaskListActivity.class);
                intent.putExtra("taskType", ComplexTypes.taskType.TransRawWH);
                startActivity(intent);
                break;
        }
    }

    //Выбор с сервера данных
    void getTasksByType() {
        // A preference that was never saved yields null, and that case sends an empty filter.
        // Otherwise CommonFunc turns the set into the request parameter string for tasks.
        Set<String> taskTypes = sharedPreferences.getStringSet(
                getString(R.string.pref_key_task_types), null);
        String tasks;

        if (taskTypes != null) {
            tasks = CommonFunc.getArrayParamString(taskTypes, false, ComplexTypes.loadDataType.Tasks);
        } else {
            tasks = "";
        }
        get_tasks(tasks);
    }

    void get_tasks(String filter) {
        SM_GetTasks smGetTasks = new SM_GetTasks(this);
        smGetTasks.setOnConnectionGetTasks(new ComplexTypes.OnGetTasks() {
            @Override
            public void onSuccess(String okMessage) {

            }

            @Override
            public void onFailure(Exception exception) {

            }
        });
        // The listener is registered before the request is started.
        smGetTasks.getTasks(filter);
    }

    void getDictionatiesByType() {
        // Same pattern as getTasksByType, but using the dictionary-type preference and the
        // Dictionaries load type.
        Set<String> dictTypes = sharedPreferences.getStringSet(
                getString(R.string.pref_key_dict_types), null);
        String dictionaries;

        if (dictTypes != null) {
            dictionaries = CommonFunc.getArrayParamString(dictTypes, false, ComplexTypes.loadDataType.Dictionaries);
        } else {
            dictionaries = "";
        }
        getDictionaties(dictionaries);
    }

    void getDictionaties(String filter) {
        SM_GetDictionary smGetDictionary = new SM_GetDictionary(this);
        smGetDictionary.setOnConnectionGetDictionary(new ComplexTypes.OnGetDictionary() {
            @Override
            public void onSuccess(String okMessage) {
            }

            @Override
            public void onFailure(Exception exception) {
            }
        });
        // The listener is set before the request starts, as in get_tasks.
        smGetDictionary.getDictionary(filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlisted menu ids fall through with no action. The super result is returned in every
        // case.
        switch (item.getItemId()) {
            case R.id.item_mm_getTasks:
                getTasksByType();
                break;
            case R.id.item_mm_clear_db:
                askClearDataBase();
                break;
            case R.id.item_mm_getDitionaries:
                getDictionatiesByType();
                break;
            case R.id.item_mm_params:
                // Opens the settings screen whose values feed the two preference sets read above.
                Intent intent = new Intent(this, PrefActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Clears the database at once, with no confirmation; the menu path goes through
     * askClearDataBase instead.
     */
    public void clearDataBase() {
        DBHandler.getInstance(curCtx).clearDB();
    }

    public void askClearDataBase() {
        ComplexTypes.AskingDialog askingDialog = new ComplexTypes.AskingDialog();
        // The dialog is given the ClearDB type and this activity along with its title and message,
        // and is shown under the tag "ClearDB".
        askingDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.ClearDB,
                this, curCtx.getString(R.string.alert_dialog_confirmation),
                curCtx.getString(R.string.alert_dialog_clear_db)));
        askingDialog.show(getSupportFragmentManager(), "ClearDB");
    }

    /**
     * The empty body means the back key does nothing on this start screen.
     */
    @Override
    public void onBackPressed() {
        // Запрет кнопки назад
    }

    /**
     * Обрабатывает штрихкод. Проверяются задания в программе с таким штрихкодом, если они
     * найдены, то открывается форма выбора задания или форма работы с заданием
     *
     * @param barcode - сканируемый штрихкод
     */
    public void processBarcode(final String barcode) {

        // curTaskObject ends up as the last task read. When the list has exactly one entry, that
        // is the single match used below.
        Cursor cursor;
        List<TaskObject> curTaskList = new ArrayList<>();
        TaskObject curTaskObject = null;
        DBHandler inst = DBHandler.getInstance(curCtx);
        cursor = inst.getTasksByTaskBarcode(barcode);
        while (cursor.moveToNext()) {
            curTaskObject = TaskObject.fromCursor(cursor);
            curTaskList.add(curTaskObject);
        }
        cursor.close();

        // With no match the barcode is ignored without any message.
        if (curTaskList.size() == 0) {
            return;
        } else if (curTaskList.size() > 1) {
            Intent curIntent = new Intent(curCtx, TaskSelectionActivity.class);
            curIntent.putExtra(curCtx.getString(R.string.extra_task_barcode), barcode);
            // NEW_TASK is set because the start goes through the application context rather than
            // the activity.
            curIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            curCtx.startActivity(curIntent);
        } else {
            startActivityByTaskType(curTaskObject.getTaskId(), curTaskObject.getType());
        }
    }

    /**
     * Chooses the work screen from the task's type string. Every branch passes the task id. Only
     * the two transfer types also pass the enum type, and an unknown string only shows a toast.
     */
    public void startActivityByTaskType(String taskId, String typeString) {
        Intent curIntent;
        switch (typeString) {
            // The cases match the enum constant names, the same names MainActivity passes when
            // opening the task lists.
            case "AccRaw":
                curIntent = new Intent(curCtx, AcceptanceRawActivity.class);
                curIntent.putExtra(curCtx.getString(R.string.extra_task_id), taskId);
                curIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                curCtx.startActivity(curIntent);
                break;
            case "AccRC":
                curIntent = new Intent(curCtx, AcceptanceRCActivity.class);
                curIntent.putExtra(curCtx.getString(R.string.extra_task_id), taskId);
                curIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                curCtx.startActivity(curIntent);
                break;
            case "TransRawProd":
            case "TransRawWH":
                curIntent = new Intent(curCtx, TransferRawActivity.class);
                curIntent.putExtra(curCtx.getString(R.string.extra_task_id), taskId);
                // The task type goes as the enum, as CreateTaskParamActivity sends it.
                curIntent.putExtra(curCtx.getString(R.string.extra_task_type), CommonFunc.string1C2type(typeString));
                curIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                curCtx.startActivity(curIntent);
                break;
            case "ShipRC":
                curIntent = new Intent(curCtx, ShipmentRCActivity.class);
                curIntent.putExtra(curCtx.getString(R.string.extra_task_id), taskId);
                curIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                curCtx.startActivity(curIntent);
                break;
            case "ShipPK":
                curIntent = new Intent(curCtx, ShipmentPKActivity.class);
                curIntent.putExtra(curCtx.getString(R.string.extra_task_id), taskId);
                curIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                curCtx.startActivity(curIntent);
                break;
            default:
                Toast.makeText(curCtx, R.string.err_task_not_allowed,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to this screen, so the task list is requested from the server every
        // time, including the first start.
        getTasksByType();
        // The barcode handler is resumed with this activity, which is where scans reach
        // processBarcode.
        BarCodeHandler.getInstance(this, curCtx).resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the handler here pairs with the resume in onResume.
        BarCodeHandler.getInstance(this, curCtx).pause();
    }

}
