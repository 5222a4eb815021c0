/*
 * Collects the parameters for a new raw-material transfer task and creates it. The task type comes
 * from the launching intent and must be read before LoadData runs, because SetControls switches on
 * it to show only the relevant selector rows and fill their spinners. Each spinner list starts
 * with a placeholder row followed by dictionary rows. Selection listeners copy the chosen row's
 * guid1C into fields. On Create the activity checks that source and destination differ, writes the
 * task through DBHandler, opens TransferRawActivity with the new id and the type, and finishes.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;

public class CreateTaskParamActivity extends AppCompatActivity
        implements
        View.OnClickListener {

    /**
     * Application context, used for string lookups, toasts, adapters and DBHandler access; set in
     * onCreate before LoadData so every later use sees it.
     */
    private Context curCtx;
    /**
     * Decides which rows SetControls shows and which createTask branch runs; the value of the
     * intent extra is taken as is.
     */
    private ComplexTypes.taskType taskType;

    /**
     * The four guids below hold the guid1C of the current selection in each spinner; only the
     * selection listeners write them, and the placeholder row leaves them as an empty string.
     */
    private String whFromGuid;
    private String whToGuid;
    private String prodPlaceGuid;
    private String carGuid;

    private LinearLayout ll_ctp_from_wh;
    private LinearLayout ll_ctp_to_wh;
    private LinearLayout ll_ctp_prod_place;
    private LinearLayout ll_ctp_car;
    private TextView tv_ctp_task_type;
    private Spinner sp_ctp_from_wh;
    private Spinner sp_ctp_to_wh;
    private Spinner sp_ctp_prod_place;
    private Spinner sp_ctp_car;
    private Button btn_ctp_cancel;
    private Button btn_ctp_create;

    /**
     * The adapters are kept so reloadSpinner can check how many rows each has when it applies
     * default selections.
     */
    private SimpleCursorAdapter warehouseAdapter;
    private SimpleCursorAdapter carAdapter;
    private SimpleCursorAdapter prodPlaceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_task_param);

        curCtx = getApplicationContext();

        // Reads the enum under the same extra key that onClick later uses when it passes the type
        // on to TransferRawActivity.
        taskType = (ComplexTypes.taskType) getIntent().getSerializableExtra(curCtx.getString(R.string.extra_task_type));

        LoadData();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_ctp_cancel:
                onBackPressed();
                break;
            case R.id.btn_ctp_create:
                switch (taskType) {
                    case TransRawProd:
                    case TransRawWH:
                        // Compares the guids as plain strings, so two placeholder rows ("" and "")
                        // also count as identical and are rejected. The early return skips
                        // finish(), which leaves the user on this screen to correct the choice.
                        if (whFromGuid.equals(whToGuid)) {
                            Toast.makeText(curCtx, R.string.err_from_and_to_is_identical,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The id returned here is the one read back from the database row, not
                        // just the UUID generated locally.
                        String taskId = createTask();
                        intent = new Intent(this, TransferRawActivity.class);
                        intent.putExtra(curCtx.getString(R.string.extra_task_id), taskId);
                        intent.putExtra(curCtx.getString(R.string.extra_task_type), taskType);
                        startActivity(intent);
                        break;
                    default:
                        Toast.makeText(curCtx, R.string.err_task_not_allowed,
                                Toast.LENGTH_LONG).show();
                        break;
                }
                // Runs after both a successful start and the "task not allowed" toast, so this
                // screen closes in either case.
                finish();
                break;
        }
    }

    private void LoadData() {

        // Only delegates to SetControls.
        SetControls();
    }

    private void SetControls() {

        Toolbar tbActionBar = findViewById(R.id.tb_tcp_action_bar);
        setSupportActionBar(tbActionBar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(curCtx.getString(R.string.ctp_name));

        ll_ctp_from_wh = findViewById(R.id.ll_ctp_from_wh);
        ll_ctp_to_wh = findViewById(R.id.ll_ctp_to_wh);
        ll_ctp_prod_place = findViewById(R.id.ll_ctp_prod_place);
        ll_ctp_car = findViewById(R.id.ll_ctp_car);
        tv_ctp_task_type = findViewById(R.id.tv_ctp_task_type);
        sp_ctp_from_wh = findViewById(R.id.sp_ctp_from_wh);
        sp_ctp_to_wh = findViewById(R.id.sp_ctp_to_wh);
        sp_ctp_prod_place = findViewById(R.id.sp_ctp_prod_place);
        sp_ctp_car = findViewById(R.id.sp_ctp_car);
        btn_ctp_cancel = findViewById(R.id.btn_ctp_cancel);
        btn_ctp_create = findViewById(R.id.btn_ctp_create);

        // Shows the human-readable name of the task type above the selectors.
        tv_ctp_task_type.setText(CommonFunc.getTaskTypeRusName(taskType));

        btn_ctp_cancel.setOnClickListener(this);
        btn_ctp_create.setOnClickListener(this);

        // TransRawProd uses a source warehouse and a production place, which is filled from the
        // Division dictionary. TransRawWH uses both warehouses and a car. Any other type only
        // shows a toast and fills no spinner.
        switch (taskType) {
            case TransRawProd:
                ll_ctp_from_wh.setVisibility(View.VISIBLE);
                ll_ctp_prod_place.setVisibility(View.VISIBLE);
                reloadSpinner(ComplexTypes.dictType.Warehouse);
                reloadSpinner(ComplexTypes.dictType.Division);
                break;
            case TransRawWH:
                ll_ctp_from_wh.setVisibility(View.VISIBLE);
                ll_ctp_to_wh.setVisibility(View.VISIBLE);
                ll_ctp_car.setVisibility(View.VISIBLE);
                reloadSpinner(ComplexTypes.dictType.Warehouse);
                reloadSpinner(ComplexTypes.dictType.Car);
                break;
            default:
                Toast.makeText(curCtx, R.string.err_task_not_allowed,
                        Toast.LENGTH_LONG).show();
                break;
        }

        // Each listener reads guid1C from the merged cursor row at the selected position, so every
        // dictionary cursor must expose that column.
        sp_ctp_from_wh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                whFromGuid = cursor.getString(cursor.getColumnIndex("guid1C"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sp_ctp_to_wh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                whToGuid = cursor.getString(cursor.getColumnIndex("guid1C"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sp_ctp_prod_place.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                prodPlaceGuid = cursor.getString(cursor.getColumnIndex("guid1C"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sp_ctp_car.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                carGuid = cursor.getString(cursor.getColumnIndex("guid1C"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Builds a cursor made of one placeholder row (_id 0, empty guid1C) followed by the dictionary
     * rows for dictType. It binds that cursor's name column to a spinner adapter for the matching
     * spinner, then applies default selections.
     */
    public void reloadSpinner(ComplexTypes.dictType dictType) {

        Cursor curDictData = DBHandler.getInstance(curCtx).getDictionaryByType(dictType);
        String[] dictElemColumns = new String[]{"_id", "type", "name", "guid1C", "prop1"};

        MatrixCursor dictElemCursor = new MatrixCursor(dictElemColumns);
        // The placeholder always occupies position 0, so the real entries start at position 1.
        dictElemCursor.addRow(new String[]{"0", CommonFunc.dictType2string(dictType), "Не выбрано", "", ""});

        // Because of the placeholder, resultCursor has at least one row, so the count check below
        // always passes.
        MergeCursor resultCursor = new MergeCursor(new Cursor[]{dictElemCursor, curDictData});

        SimpleCursorAdapter curSpinnerAdapter;
        if (resultCursor.getCount() > 0) {
            String[] from = new String[]{"name"};
            int[] to = new int[]{android.R.id.text1};
            switch (dictType) {
                case Warehouse:
                    curSpinnerAdapter = new SimpleCursorAdapter(curCtx,
                            R.layout.spinner_item, resultCursor, from, to, 0);
                    curSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                    // One adapter serves both warehouse spinners, so the source and destination
                    // lists always contain the same entries in the same order.
                    warehouseAdapter = curSpinnerAdapter;
                    sp_ctp_from_wh.setAdapter(warehouseAdapter);
                    sp_ctp_to_wh.setAdapter(warehouseAdapter);
                    break;
                case Car:
                    curSpinnerAdapter = new SimpleCursorAdapter(curCtx,
                            R.layout.spinner_item, resultCursor, from, to, 0);
                    curSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                    carAdapter = curSpinnerAdapter;
                    sp_ctp_car.setAdapter(carAdapter);
                    break;
                case Division:
                    curSpinnerAdapter = new SimpleCursorAdapter(curCtx,
                            R.layout.spinner_item, resultCursor, from, to, 0);
                    curSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                    prodPlaceAdapter = curSpinnerAdapter;
                    sp_ctp_prod_place.setAdapter(prodPlaceAdapter);
                    break;
            }
        }

        /*
        Задаем значения по умолчанию
         */
        if (warehouseAdapter != null && warehouseAdapter.getCount() >= 2) {
            // Position 1 is the first real entry and is only chosen when at least one exists. With
            // 3 warehouses the count is 4, so both spinners start on the same warehouse and the
            // user must change one before Create passes the equality check. These checks run on
            // every call, so a later Car reload sets the warehouse defaults again.
            sp_ctp_from_wh.setSelection(1);
            sp_ctp_to_wh.setSelection(1);
        }
        if (prodPlaceAdapter != null && prodPlaceAdapter.getCount() >= 2) {
            sp_ctp_prod_place.setSelection(1);
        }
        if (carAdapter != null && carAdapter.getCount() >= 2) {
            sp_ctp_car.setSelection(1);
        }
    }

    /**
     * Inserts a task with a fresh random UUID, the current timestamp and today's date, filling the
     * location arguments according to taskType. It then reads the first returned row into a
     * TaskObject and returns its id.
     */
    public String createTask() {

        // Zero-padded patterns, so both strings sort in date order as text.
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String taskId = UUID.randomUUID().toString();
        String opDateTime = dateTimeFormat.format(new Date());
        String assignDate = dateFormat.format(new Date());
        Cursor cursor;
        switch (taskType) {
            case TransRawProd:
                // For TransRawProd the production place guid goes in the argument position that
                // TransRawWH uses for the destination warehouse, and no car is passed.
                cursor = DBHandler.getInstance(curCtx).createTask(
                        taskId, taskType, assignDate, opDateTime,
                        null, whFromGuid, prodPlaceGuid, null);
                break;
            case TransRawWH:
                cursor = DBHandler.getInstance(curCtx).createTask(
                        taskId, taskType, assignDate, opDateTime,
                        null, whFromGuid, whToGuid, carGuid);
                break;
            default:
                cursor = DBHandler.getInstance(curCtx).createTask(
                        taskId, taskType, assignDate, opDateTime,
                        null, null, null, null);
                break;
        }

        // The database call is expected to return the created row as the first row of the cursor;
        // the cursor is closed once the row has been converted.
        cursor.moveToFirst();
        TaskObject taskObject = TaskObject.fromCursor(cursor);
        cursor.close();

        return taskObject.getTaskId();
    }
}
