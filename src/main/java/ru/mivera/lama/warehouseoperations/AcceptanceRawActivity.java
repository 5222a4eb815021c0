/*
 * Shows the items of one raw-material acceptance task, collects the incoming document number and
 * date, and routes scanned barcodes either to a group barcode for the task's batches or to pallet
 * acceptance for the matching item row. On creation it reads the task from the local database,
 * sets up the list and date picker, then asks the server for fresh task info. A successful reply,
 * every resume and a cancel restart the cursor loader, which rebuilds the list adapter from the
 * database. Finishing runs a chain of dialogs (field check, confirmation, completion type,
 * checksum) before the task-done request is sent.
 */
package ru.mivera.lama.warehouseoperations;

import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import ru.mivera.lama.warehouseoperations.CommonClasses.BarCodeHandler;
import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.AccRawTaskItemsAdapter;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_GetTaskInfo;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_TaskDone;

public class AcceptanceRawActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private Context curCtx;
    /**
     * The one loader id, restarted in onResume, after task info arrives and after cancel, and
     * destroyed in onDestroy.
     */
    final int LOADER_ID = 1;
    /**
     * Task key from the launching intent; the database queries and network requests in this
     * activity are all scoped by it.
     */
    private String taskId;

    private SimpleDateFormat showSdf;
    /**
     * Holds the chosen document date; it starts at the current moment and supplies the picker's
     * initial year, month and day.
     */
    private Calendar calendar = Calendar.getInstance();
    private RecyclerView rv_acc_raw_items;
    private EditText et_aa_input_doc_date, et_aa_input_doc_num;

    AccRawTaskItemsAdapter taskItemsAdapter;

    /**
     * Last scanned group barcode, kept between the scan in processBarcode and the later
     * assignGroupBarcode call that writes it.
     */
    private String curGroupBarcode;

    /**
     * Set by deleteTask and waitTask just before they call onBackPressed, so the wait question is
     * skipped.
     */
    private boolean bNotAskAtExit = false; //флаг не задавать вопрос при выходе из активити

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceptance_raw);
        curCtx = getApplicationContext();

        // The extra key comes from string resources; startPalletAcceptanceActivity passes the task
        // id on under the same key.
        taskId = getIntent().getStringExtra(getString(R.string.extra_task_id));

        //получение информации о текущей задаче
        DBHandler dbHandler = DBHandler.getInstance(this);

        Cursor curTaskInfo = dbHandler.getTasksInfo(taskId);
        // The cursor is positioned on its first row before the task object is built from it, and
        // closed right after because only that row is needed.
        curTaskInfo.moveToFirst();
        TaskObject task = TaskObject.fromCursor(curTaskInfo);
        curTaskInfo.close();

        //настройка ActionBar, присвоение ему имени
        Toolbar toolbar = findViewById(R.id.tb_acc_raw_action_bar);
        setSupportActionBar(toolbar);
        // The title puts the task number into the acc_raw_name format; requireNonNull throws at
        // once if no action bar was installed.
        Objects.requireNonNull(getSupportActionBar()).setTitle(String.format(getString(R.string.acc_raw_name), task.getNumber()));

        rv_acc_raw_items = findViewById(R.id.rv_acc_raw_items);

        et_aa_input_doc_date = findViewById(R.id.et_aa_input_doc_date);
        et_aa_input_doc_num = findViewById(R.id.et_aa_input_doc_num);

        showSdf = new SimpleDateFormat("dd.MM.yyyy");

        LinearLayoutManager manager = new LinearLayoutManager(this);

        rv_acc_raw_items.setHasFixedSize(true);
        rv_acc_raw_items.setLayoutManager(manager);
        rv_acc_raw_items.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                manager.getOrientation());
        rv_acc_raw_items.addItemDecoration(dividerItemDecoration);

        //Установка даты
        final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);
                // A picked date later than now is replaced by the current time and the user is
                // warned, so the document date cannot be in the future; picking tomorrow, for
                // example, resets it to now.
                if (calendar.getTime().after(new Date(System.currentTimeMillis()))) {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    Toast.makeText(curCtx, R.string.err_prod_date_more_this_date, Toast.LENGTH_LONG).show();
                }

                // Runs in both branches, so after any pick the field shows the calendar value,
                // clamped or not.
                setDate();
            }
        };

        et_aa_input_doc_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the calendar's current value, so it reopens at the last
                // accepted date.
                new DatePickerDialog(AcceptanceRawActivity.this, onDateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE))
                        .show();
            }
        });

        // Called after the list is set up, because its success callback restarts the loader whose
        // result is placed on rv_acc_raw_items.
        getTaskData();
    }

    void setDate() {
        // Formats from milliseconds; DateFormat.format(Object) accepts a Number and reads it as
        // epoch millis.
        et_aa_input_doc_date.setText(showSdf.format(calendar.getTimeInMillis()));
    }

    /**
     * Opens pallet acceptance for one item row with the task id and row id as extras; reached from
     * the context menu and from item barcode scans.
     */
    public void startPalletAcceptanceActivity(int curRowId) {
        Intent palletAccActivity = new Intent(this, AccRawAccPalletActivity.class);
        palletAccActivity.putExtra(curCtx.getString(R.string.extra_task_id), taskId);
        palletAccActivity.putExtra(curCtx.getString(R.string.extra_row_id), curRowId);
        startActivity(palletAccActivity);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only menu item id 1 is handled; the row id is read from the adapter's getLineId at this
        // moment.
        if (item.getItemId() == 1) {
            int curLineId = taskItemsAdapter.getLineId();
            startPalletAcceptanceActivity(curLineId);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting rather than initializing reloads the rows each time the screen returns to the
        // front.
        getLoaderManager().restartLoader(LOADER_ID, null, this);

        // The scanner handler is resumed here with this activity and paused in onPause, pairing
        // the two around the time the screen is in front.
        BarCodeHandler.getInstance(this, curCtx).resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BarCodeHandler.getInstance(this, curCtx).pause();
    }

    @Override
    protected void onDestroy() {
        // The loader is released before the activity's own teardown runs.
        getLoaderManager().destroyLoader(LOADER_ID);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back normally asks whether to postpone the task; only deleteTask and waitTask set the
        // flag that lets it close directly.
        if (bNotAskAtExit) {
            super.onBackPressed();
        } else {
            askExit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_options_task, menu);

        // The shared task menu is inflated and the clear-group-barcode entry is switched on for
        // this screen.
        menu.findItem(R.id.item_tm_clear_group_bc).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One dialog instance is created up front and configured only in the branch that needs it;
        // finish and wait leave it unused.
        ComplexTypes.AskingDialog askingDialog = new ComplexTypes.AskingDialog();

        switch (item.getItemId()) {
            case R.id.item_tm_finish:
                // Finish only starts the chain here: the field check leads to finishTaskDialog,
                // and the later steps are reached from the dialogs.
                finishTaskCheckInputFields();
                break;
            case R.id.item_tm_wait:
                askExit();
                break;
            case R.id.item_tm_cancel:
                askingDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.CancelTask, this,
                        curCtx.getString(R.string.alert_dialog_confirmation),
                        curCtx.getString(R.string.alert_dialog_cancel_task)));
                askingDialog.show(getSupportFragmentManager(), "task_acc_raw_cancel");
                break;
            case R.id.item_tm_delete:
                askingDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.DeleteTask, this,
                        curCtx.getString(R.string.alert_dialog_confirmation),
                        curCtx.getString(R.string.alert_dialog_delete_task_recovery)));
                askingDialog.show(getSupportFragmentManager(), "task_acc_raw_delete");
                break;
            case R.id.item_tm_clear_group_bc:
                askingDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.ClearGroupBC, this,
                        curCtx.getString(R.string.alert_dialog_confirmation),
                        curCtx.getString(R.string.alert_dialog_clear_group_bc)));
                askingDialog.show(getSupportFragmentManager(), "task_acc_raw_clear_group_bc");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears group barcodes on the task's batches in the database and reports the boolean result
     * as a toast.
     */
    public void clearGroupBarcodes() {
        boolean result = DBHandler.getInstance(curCtx).clearGroupBarcodeInBatch(taskId);

        if (result) {
            Toast.makeText(curCtx, R.string.acc_raw_clear_group_barcode, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(curCtx, R.string.acc_raw_not_clear_group_barcode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes curGroupBarcode to the task's batches, so processBarcode must have stored a value
     * first.
     */
    public void assignGroupBarcode() {
        boolean result = DBHandler.getInstance(curCtx).assignGroupBarcodeInBatch(taskId, curGroupBarcode);

        if (result) {
            Toast.makeText(curCtx, R.string.acc_raw_assign_group_barcode, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(curCtx, R.string.acc_raw_not_assign_group_barcode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The AssignGroupBC type ties this confirmation to the group barcode just stored by
     * processBarcode.
     */
    void askAssignGroupBarcode() {
        ComplexTypes.AskingDialog askingDialog = new ComplexTypes.AskingDialog();
        askingDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.AssignGroupBC, this,
                curCtx.getString(R.string.alert_dialog_confirmation),
                curCtx.getString(R.string.alert_dialog_assign_group_bc)));
        askingDialog.show(getSupportFragmentManager(), "task_acc_raw_assign_group_bc");
    }

    /**
     * Wait-task confirmation, shown from back press while the flag is unset and from the wait menu
     * item.
     */
    void askExit() {
        ComplexTypes.AskingDialog askingDialog = new ComplexTypes.AskingDialog();
        askingDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.WaitTask, this,
                curCtx.getString(R.string.alert_dialog_confirmation),
                curCtx.getString(R.string.alert_dialog_await_task)));
        askingDialog.show(getSupportFragmentManager(), "task_acc_raw_wait");
    }

    //запрос на подтверждение завершения задания
    public void finishTaskDialog() {
        ComplexTypes.AskingDialog askingDialog = new ComplexTypes.AskingDialog();
        askingDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.FinishTask, this,
                curCtx.getString(R.string.alert_dialog_confirmation),
                curCtx.getString(R.string.alert_dialog_done_task)));
        askingDialog.show(getSupportFragmentManager(), "task_acc_raw_finish");
    }

    //окно выбора признака завершения задания
    public void finishTaskTypeDialog() {
        // The chosen index sets completeness: index 0 passes false and index 1 passes true to the
        // checksum dialog.
        final CharSequence[] items = {"Частично", "Полностью"};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case 0:
                        finishTackCheckSumDialog(false);
                        break;
                    case 1:
                        finishTackCheckSumDialog(true);
                        break;
                }
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    //проверка заполнения полей с данными входящего документа
    public void finishTaskCheckInputFields() {
        // If either the document number or the date is empty, a CheckFields dialog replaces the
        // finish confirmation; otherwise the flow goes straight to finishTaskDialog.
        if (et_aa_input_doc_num.getText().toString().isEmpty() || et_aa_input_doc_date.getText().toString().isEmpty()) {
            ComplexTypes.AskingDialog askingDialog = new ComplexTypes.AskingDialog();
            askingDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.CheckFields, this,
                    curCtx.getString(R.string.alert_dialog_confirmation),
                    curCtx.getString(R.string.alert_dialog_input_fields_not_fill)));
            askingDialog.show(getSupportFragmentManager(), "task_acc_raw_check_fields");
        } else {
            finishTaskDialog();
        }
    }

    //окно контрольной суммы
    public void finishTackCheckSumDialog(final boolean _complete) {
        final CharSequence[] items = {"Сошлось", "Не сошлось"};
        // The sum of fact quantities for the task is read from the database each time the dialog
        // opens and shown in the title through the acc_raw_sum_by_task format.
        double sum = DBHandler.getInstance(curCtx).getSumByFactQtyFromTask(taskId);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(String.format(curCtx.getString(R.string.acc_raw_sum_by_task), sum));
        // Index 0 calls finishTask with checkSum false, index 1 with checkSum true; the
        // completeness flag from the previous dialog is passed through unchanged.
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case 0:
                        finishTask(_complete, false);
                        break;
                    case 1:
                        finishTask(_complete, true);
                        break;
                }
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    //завершение задачи
    public void finishTask(boolean complete, boolean checkSum) {
        //проверка на правила завершения задачи
        if (!CommonFunc.checkTaskDoneCooldown(curCtx, taskId)) {
            // When the cooldown check fails, nothing is sent and the activity stays open.
            Toast.makeText(this, curCtx.getString(R.string.err_task_done_cooldown), Toast.LENGTH_LONG).show();
            return;
        }

        // Success closes the activity; failure only shows the exception message, leaving the user
        // here to try again.
        SM_TaskDone sm_taskDone = new SM_TaskDone(this);
        sm_taskDone.setOnConnectionTaskDone(new ComplexTypes.OnTaskDone() {
            @Override
            public void onSuccess(String result) {
                finish(); //закрытие активити
            }

            @Override
            public void onFailure(Exception exception) {
                Toast.makeText(AcceptanceRawActivity.this, String.format("Ошибка:\n %s", exception.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
        // Document data is attached only when both fields are filled; the date goes as the
        // displayed dd.MM.yyyy text.
        if (!et_aa_input_doc_num.getText().toString().isEmpty() && !et_aa_input_doc_date.getText().toString().isEmpty())
            sm_taskDone.setInputDocData(et_aa_input_doc_num.getText().toString(), et_aa_input_doc_date.getText().toString());

        // The AccRaw task type and both flags from the dialogs make up the request.
        sm_taskDone.taskDone(taskId, ComplexTypes.taskType.AccRaw, checkSum, complete);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader gets the application context and the current taskId.
        return new TaskItemsLoader(curCtx, taskId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A new adapter is built on every load instead of swapping the cursor, so
        // taskItemsAdapter, and with it getLineId, always refers to the latest one.
        taskItemsAdapter = new AccRawTaskItemsAdapter(this, data);
        rv_acc_raw_items.setAdapter(taskItemsAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Static nested loader, so it holds no reference to the activity; loadInBackground runs off
     * the main thread and returns the task's item rows from the database.
     */
    static class TaskItemsLoader extends CursorLoader {
        String taskId;

        TaskItemsLoader(Context context, String _taskId) {
            super(context);
            taskId = _taskId;
        }

        @Override
        public Cursor loadInBackground() {
            DBHandler myDB = DBHandler.getInstance(getContext());

            return myDB.getTaskItemFromTaskByBatches(taskId);
        }
    }

    //запрос на получение информации о задаче
    void getTaskData() {
        SM_GetTaskInfo sm_getTaskInfo = new SM_GetTaskInfo(this);
        sm_getTaskInfo.setOnConnectionGetTaskInfo(new ComplexTypes.OnGetTaskInfo() {
            @Override
            public void onSuccess(String result) {
                // On success the local rows are reloaded; on failure nothing happens and the list
                // keeps what the database already held.
                getLoaderManager().restartLoader(LOADER_ID, null, AcceptanceRawActivity.this);
            }

            @Override
            public void onFailure(Exception exception) {
            }
        });
        sm_getTaskInfo.getTaskInfo(taskId, ComplexTypes.taskType.AccRaw);
    }

    public void cancelTask() {
        //очистка таблицы с партиями принятого товара
        DBHandler myDB = DBHandler.getInstance(this);
        // Removes the task's batch records, then the loader restarts so the list reflects the
        // change.
        myDB.clearBatches(taskId);

        //обновление списка из БД
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    public void deleteTask() {
        DBHandler myDB = DBHandler.getInstance(this);
        // After deletion the flag is set so the following onBackPressed closes the screen without
        // the wait question.
        myDB.deleteTask(taskId);

        bNotAskAtExit = true;
        onBackPressed();
    }

    //отложить задачу и выйти без вопроса
    public void waitTask() {
        bNotAskAtExit = true;
        onBackPressed();
    }


    //обработка событий сканирования штрихкода
    public void processBarcode(String barcodeData) {
        // Barcodes whose first two characters are 26 are stored and confirmed as group barcodes;
        // anything else is looked up as an item of this task.
        if (barcodeData.substring(0, 2).equals("26")) { //это групповой штрихкод
            curGroupBarcode = barcodeData;
            askAssignGroupBarcode();
        } else { //иначе, это штрихкод элемента
            DBHandler myDB = DBHandler.getInstance(this);
            int curRowId;

            // For a weight barcode an item code is extracted and matched by
            // getTaskItemRowIdByAxItemCode; other barcodes are matched as whole item barcodes.
            if (BarCodeHandler.isWeightBC(barcodeData)) {
                String curItemId = BarCodeHandler.getItemIdByWeightBC(barcodeData);
                curRowId = myDB.getTaskItemRowIdByAxItemCode(taskId, curItemId);
            } else {
                curRowId = myDB.getTaskItemRowIdByItemBarcode(taskId, barcodeData);
            }

            // A row id of 0 is taken as not found, so only a non-zero id opens pallet acceptance.
            if (curRowId != 0) {
                startPalletAcceptanceActivity(curRowId);
            } else {
                Toast.makeText(curCtx, R.string.err_barcode_not_found_in_task, Toast.LENGTH_LONG).show();
            }
        }
    }
}
