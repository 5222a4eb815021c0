/*
 * Collects scanned pallets into one pending group for the task and saves that group as a batch
 * with a typed quantity. A scanned code passes the prefix checks in processBarcode and is looked
 * up asynchronously by SM_GetItemByTrayBarcode. The answer comes back through postProcessBarcode,
 * which compares it with the task's saved batches and with the pending pallets before adding it.
 * The fields taskItem, taskItemBatch, pallets and palletsCounter together hold the pending group;
 * a null taskItem means nothing is pending, and reloadGUI then empties the list and the counter.
 * acceptPallets writes the group through DBHandler.addTaskBatch and then clears it.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.mivera.lama.warehouseoperations.CommonClasses.BarCodeHandler;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.PalletObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskBatchObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskItemObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TransRawPalletListAdapter;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_GetItemByTrayBarcode;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.TransferRawActivity;

public class TransRawAddFragment extends Fragment implements View.OnClickListener, ComplexTypes.ViewPagerFragmentManagement {

    /**
     * Header row read from the database in onCreateView; it supplies the from and to names and the
     * transport number shown at the top.
     */
    private TaskObject task;
    /**
     * Item of the pending pallets, re-read from the database on each accepted scan; null means no
     * group is pending, and several branches test exactly that.
     */
    private TaskItemObject taskItem = null;
    /**
     * Batch of the last accepted scan: later scans must match its date interval, and acceptPallets
     * saves its production dates. It is non-null whenever taskItem is non-null, because
     * postProcessBarcode sets both together and clearCurrentResults clears both together.
     */
    private TaskBatchObject taskItemBatch = null;

    private View curView;
    private Context curCtx;

    private TextView tv_traw_from;
    private TextView tv_traw_to;
    private TextView tv_traw_car;
    private TextView tv_traw_item;
    private TextView tv_traw_pallet_counter;
    private TextView tv_traw_prod_date;
    private EditText et_traw_qty_on_pallets;
    private RecyclerView rv_traw_items_list;
    private Button btn_traw_accept;
    private Button btn_traw_clear;

    private LinearLayout ll_traw_car;

    private ComplexTypes.taskType taskType;
    private String taskId;

    private TransRawPalletListAdapter transRawPalletListAdapter;

    /**
     * Pending pallets in scan order. reloadGUI replaces it with a new list when nothing is
     * pending, and reloadPalletList hands it to each new adapter.
     */
    private List<PalletObject> pallets = new ArrayList<>();
    /**
     * Counted separately from pallets.size(). It stays in step by an increment on each add, a
     * decrement on each removal and a reset to 0 in reloadGUI.
     */
    private int palletsCounter = 0;


    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        curCtx = activity;
        // These are read here so that onCreateView can use taskId and taskType to load the task
        // and choose which header fields to show.
        taskId = getTaskId();
        taskType = getTaskType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_trans_raw_add, container, false);

        // Чтение задания
        DBHandler dbHandler = DBHandler.getInstance(curCtx);
        // Reads the task row for taskId, which onAttach must already have set; only the first row
        // is used.
        Cursor crs = dbHandler.getTasksInfo(taskId);
        crs.moveToFirst();
        task = TaskObject.fromCursor(crs);
        crs.close();

        // Элементы экрана
        tv_traw_from = curView.findViewById(R.id.tv_traw_from);
        tv_traw_to = curView.findViewById(R.id.tv_traw_to);
        tv_traw_car = curView.findViewById(R.id.tv_traw_car);
        tv_traw_item = curView.findViewById(R.id.tv_traw_item);
        tv_traw_pallet_counter = curView.findViewById(R.id.tv_traw_pallet_counter);
        tv_traw_prod_date = curView.findViewById(R.id.tv_traw_prod_date);
        et_traw_qty_on_pallets = curView.findViewById(R.id.et_traw_qty_on_pallets);
        rv_traw_items_list = curView.findViewById(R.id.rv_traw_items_list);
        btn_traw_accept = curView.findViewById(R.id.btn_traw_accept);
        btn_traw_clear = curView.findViewById(R.id.btn_traw_clear);

        ll_traw_car = curView.findViewById(R.id.ll_traw_car);

        // The on-screen keyboard is kept from opening for the quantity field, and the field takes
        // focus so that typed input goes there.
        et_traw_qty_on_pallets.setShowSoftInputOnFocus(false);
        et_traw_qty_on_pallets.requestFocus();

        // Обработчики событий
        btn_traw_accept.setOnClickListener(this);
        btn_traw_clear.setOnClickListener(this);

        // Вывод заголовочной информации
        tv_traw_from.setText(task.getFromName());
        tv_traw_to.setText(task.getToName());

        // Отображение поля автомобиль в зависимости от типа документа
        if (taskType == ComplexTypes.taskType.TransRawWH) {
            ll_traw_car.setVisibility(View.VISIBLE);
            tv_traw_car.setText(task.getTransportNumberName());
        }

        // GUI
        reloadGUI();

        LinearLayoutManager linearLayoutManagerVertical = new LinearLayoutManager(curCtx);
        rv_traw_items_list.setHasFixedSize(true);
        rv_traw_items_list.setLayoutManager(linearLayoutManagerVertical);
        rv_traw_items_list.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(curCtx, linearLayoutManagerVertical.getOrientation());
        rv_traw_items_list.addItemDecoration(dividerItemDecoration);

        return curView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scanner handler is given this fragment on every resume and paused on every pause, so
        // these two calls must stay paired.
        BarCodeHandler.getInstance(this, curCtx).resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BarCodeHandler.getInstance(this, curCtx).pause();
    }

    @Override
    public void onSwithOn() {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Index of the row that the latest adapter reports as selected; menu item id 1 removes
        // that pallet from the pending group.
        int palletIndex = transRawPalletListAdapter.getPalletIndex();

        switch (item.getItemId()) {
            case 1:
                // Example: with two pallets, removing one leaves the counter at 1 and redraws the
                // list. Removing the last one makes changePallets clear the whole group, which
                // resets the counter to 0 again.
                pallets.remove(palletIndex);
                palletsCounter--;
                tv_traw_pallet_counter.setText(String.format(curCtx.getString(R.string.pallets_counter_int), palletsCounter));
                changePallets(pallets);
                // Handled here, so the other pages do not get the same menu item.
                return true;
        }

        return super.onContextItemSelected(item);
    }

    // Обработка нажатий
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_traw_accept: {
                acceptPallets();
                break;
            }

            // Clear does nothing while no group is pending; otherwise it asks for confirmation
            // first.
            case R.id.btn_traw_clear:
                if (taskItem != null)
                    ackClearResults();
                break;
        }
    }

    String getTaskId() {
        // The id is cached after the first call. The host activity must be a TransferRawActivity,
        // or the cast throws.
        if (taskId == null) taskId = ((TransferRawActivity) getActivity()).getTask_id();
        return taskId;
    }

    ComplexTypes.taskType getTaskType() {
        // Not cached, so each call asks the activity again; the cast has the same requirement as
        // in getTaskId.
        return ((TransferRawActivity) (getActivity())).getTaskType();
    }

    // Получение информации о номенклатуре по паллете
    public void getItemByPalletBarcode(String barcode) {
        SM_GetItemByTrayBarcode sm_getItemByTrayBarcode = new SM_GetItemByTrayBarcode(curCtx);
        // All three outcomes meet in postProcessBarcode: a batch with empty text, or null with the
        // server's text, or null with the exception message.
        sm_getItemByTrayBarcode.setOnConnectionGetItemByTrayBarcode(new ComplexTypes.OnGetItemByTrayBarcode() {
            @Override
            public void onSuccess(TaskBatchObject t) {
                postProcessBarcode(t, "");
            }

            @Override
            public void onSuccess(String result) {
                postProcessBarcode(null, result);
            }

            @Override
            public void onFailure(Exception e) {
                postProcessBarcode(null, e.getMessage());
            }
        });
        // The result arrives later through the listener set above, so nothing after this call may
        // rely on it.
        sm_getItemByTrayBarcode.getItemByTrayBarcode(taskId, barcode);
    }

    // Диалог подтверждения
    public void ackClearResults() {
        // Only Yes clears the pending group; No just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(curCtx);
        builder.setTitle(curCtx.getString(R.string.alert_dialog_confirmation));
        builder.setMessage(curCtx.getString(R.string.alert_dialog_clear_results));
        builder.setPositiveButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                clearCurrentResults();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void clearCurrentResults() {
        // Setting taskItem to null is what sends reloadGUI into its reset branch, which empties
        // pallets and the counter.
        taskItem = null;
        taskItemBatch = null;
        reloadGUI();
    }

    // Обновление GUI
    public void reloadGUI() {
        if (taskItem != null) {
            tv_traw_pallet_counter.setText(String.format(curCtx.getString(R.string.pallets_counter_int), palletsCounter));
            // A batch with an empty production start date is shown with the without_prod_dates
            // text instead of its interval.
            tv_traw_prod_date.setText(!taskItemBatch.getProdDateBegin().equals("") ? taskItemBatch.getDateInterval() : curCtx.getString(R.string.without_prod_dates));
            tv_traw_item.setText(String.format("%s. %s", taskItem.getItemId(), taskItem.getItemName()));
        } else {
            // Nothing pending: the counter and the list are reset here, so every path that nulls
            // taskItem and then calls reloadGUI discards the scanned pallets.
            palletsCounter = 0;
            tv_traw_pallet_counter.setText(String.format(curCtx.getString(R.string.pallets_counter_int), palletsCounter));
            tv_traw_prod_date.setText("");
            tv_traw_item.setText("");
            pallets = new ArrayList<>();
        }
        // The quantity always restarts at 0 and is fully selected, so the first typed digit
        // replaces it; acceptPallets rejects the 0 if it is left unchanged.
        et_traw_qty_on_pallets.setText(String.format(Locale.US, "%d", 0));
        et_traw_qty_on_pallets.setSelection(0, et_traw_qty_on_pallets.length());

        reloadPalletList();
    }

    // Заполнение списка паллет
    public void reloadPalletList() {
        // A new adapter is built over the current list each time, and onContextItemSelected reads
        // the selected index from whichever adapter was built last.
        transRawPalletListAdapter = new TransRawPalletListAdapter(curCtx, pallets);
        rv_traw_items_list.setAdapter(transRawPalletListAdapter);
    }

    // Удаление паллеты
    public void changePallets(List<PalletObject> palletObjectList) {
        // An empty list ends the pending group, whose reset already rebuilds the list;
        // reloadPalletList then runs once more over the new empty list. The removal toast is shown
        // in both cases.
        if (palletObjectList.size() == 0) clearCurrentResults();

        reloadPalletList();
        Toast.makeText(curCtx, curCtx.getString(R.string.remove_pallet), Toast.LENGTH_LONG).show();
    }

    // Читаем все паллеты документа из базы данных
    public List<PalletObject> getAllTaskitemPallets() {
        // Gathers the pallet barcodes of every batch already saved for the task, so that a pallet
        // accepted earlier can be rejected.
        List<PalletObject> resList = new ArrayList<>();
        DBHandler dbHandler = DBHandler.getInstance(curCtx);

        Cursor batchCrs = dbHandler.getBatchesByItemId(taskId, "", false);

        while (batchCrs.moveToNext()) {
            TaskBatchObject taskBatch;
            taskBatch = TaskBatchObject.fromCursor(batchCrs);
            // Each batch stores its pallets as one comma-joined string, and empty pieces are
            // skipped. For example, "P1,P2" gives P1 and P2, while a batch with "" gives nothing.
            for (String pallet : taskBatch.getPallets().split(",")) {
                if (!pallet.equals(""))
                    resList.add(new PalletObject(pallet, "", "", ComplexTypes.qtyType.None, true));
            }
        }
        batchCrs.close();

        return resList;
    }

    // Обработка баркода
    public void processBarcode(String barcode) {
        // Only the first two characters decide the route: a code that starts with neither 25 nor
        // 26 is refused before any lookup.
        String barcodePrefix = barcode.substring(0, 2);

        if (!barcodePrefix.equals("25") && !barcodePrefix.equals("26")) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_pallet_or_group_barcode), Toast.LENGTH_LONG).show();
            return;
        }

        // групповой штрихкод уже добавлен в документ
        if (barcodePrefix.equals("26") && DBHandler.getInstance(curCtx).findGroupBarcodeInBatch(taskId, barcode)) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_group_barcode_already_add), Toast.LENGTH_LONG).show();
            return;
        }

        // Запрос информации по штрихкоду
        getItemByPalletBarcode(barcode);
    }

    public void postProcessBarcode(TaskBatchObject taskBatchResult, String result) {
        // Throughout this branch, the value of the batch's getPallets() is treated as the one
        // scanned pallet barcode.
        if (taskBatchResult != null) {
            boolean find = false;
            // проверка, что паллета еще не сканировалась в документе
            List<PalletObject> allTaskItemPallets = getAllTaskitemPallets();
            for (PalletObject pallet : allTaskItemPallets) {
                if (pallet.getBarcode().equals(taskBatchResult.getPallets())) {
                    find = true;
                }
            }
            if (find) {
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_pallet_already_scan_in_task), taskBatchResult.getPallets()), Toast.LENGTH_LONG).show();
                return;
            }

            // проверка, что паллета еще не сканировалась
            if (taskItem != null) {
                for (PalletObject pallet : pallets) {
                    if (pallet.getBarcode().equals(taskBatchResult.getPallets())) {
                        Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_pallet_already_scan), taskBatchResult.getPallets()), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                if (!taskItem.getItemId().equals(taskBatchResult.getItemId())) {
                    Toast.makeText(curCtx, curCtx.getString(R.string.err_item_not_match), Toast.LENGTH_LONG).show();
                    return;
                }

                // The batch of the pallets taken so far gives the date for this comparison; the
                // screen shows an undated batch with a text, not with its empty interval.
                if (!taskItemBatch.getDateInterval().equals(taskBatchResult.getDateInterval())) {
                    Toast.makeText(curCtx, curCtx.getString(R.string.err_prod_date_not_match), Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                // First pallet of a group: no comparison is made, and this batch sets the item and
                // date interval that later scans must match. The date text set here is overwritten
                // by reloadGUI below.
                tv_traw_prod_date.setText(taskBatchResult.getDateInterval().equals("") ? curCtx.getString(R.string.without_prod_dates) : taskBatchResult.getDateInterval());
            }

            // Replaced on every accepted scan; because the intervals had to match, the stored
            // dates stay the same within a group.
            taskItemBatch = taskBatchResult;

            // ДОбавим номенклатуру и партию
            DBHandler dbHandler = DBHandler.getInstance(curCtx);
            // The item is read using the batch's own task id and item id, and only the first row
            // of the cursor is used.
            Cursor crsItemInfo = dbHandler.getItemInfo(taskItemBatch.getTaskId(), taskItemBatch.getItemId());
            crsItemInfo.moveToFirst();

            taskItem = TaskItemObject.fromCursor(crsItemInfo);
            crsItemInfo.close();

            // И паллету
            PalletObject palletObject = new PalletObject(taskBatchResult.getPallets(), "", "", ComplexTypes.qtyType.None, false);
            pallets.add(palletObject);
            // The counter and the list grow together. reloadGUI then redraws the counter, the item
            // and the dates, resets the quantity to 0 and rebuilds the list adapter.
            palletsCounter++;
            tv_traw_pallet_counter.setText(String.format(curCtx.getString(R.string.pallets_counter_int), palletsCounter));

            // вывод информации на экран
            reloadGUI();

        } else {
            // Text results: exactly "OK" is reported as an addition by group barcode. Anything
            // else, including an exception message, is shown as an error.
            if (result.equals("OK"))
                Toast.makeText(curCtx, R.string.success_add_by_group_barcode, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.error), result), Toast.LENGTH_LONG).show();
        }
    }

    // Принять паллеты в результаты сканирования
    public void acceptPallets() {
        // The checks run in order: at least one pending pallet, a non-empty quantity, a parsable
        // number, then a non-zero value. Only a failed parse clears the field; the other failures
        // keep the typed text.
        Double qtyOnPallets = 0.0;

        if (pallets.size() == 0) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_batch_without_pallets), Toast.LENGTH_LONG).show();
            return;
        }

        if (et_traw_qty_on_pallets.getText().toString().isEmpty()) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_qty), Toast.LENGTH_LONG).show();
            return;
        } else {
            try {
                // Double.valueOf accepts text such as "12.5" or "-3", while "12,5" throws and
                // lands in the catch; a negative number passes, since only zero is rejected below.
                qtyOnPallets = Double.valueOf(et_traw_qty_on_pallets.getText().toString());
            } catch (Exception e) {
                Toast.makeText(curCtx, curCtx.getString(R.string.err_not_number), Toast.LENGTH_LONG).show();
                et_traw_qty_on_pallets.setText("");
                return;
            }

            if (qtyOnPallets == 0) {
                Toast.makeText(curCtx, curCtx.getString(R.string.err_not_null_qty), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Joins the barcodes in scan order with commas and no spaces, so P1, P2 and P3 give
        // "P1,P2,P3"; getAllTaskitemPallets splits this form apart again.
        String palletsCommaDelimited = "";
        for (int ii = 0; ii < pallets.size(); ii++) {
            palletsCommaDelimited += palletsCommaDelimited.equals("") ? pallets.get(ii).getBarcode() : "," + pallets.get(ii).getBarcode();
        }

        // Добавляем в базу
        DBHandler dbHandler = DBHandler.getInstance(curCtx);
        // The quantity is passed as the typed text; addTaskBatch adds it as a number to an
        // existing batch, and a new batch's double column stores it as one.
        dbHandler.addTaskBatch(taskId, taskItem.getItemId(), palletsCommaDelimited, taskItemBatch.getProdDateBegin(), taskItemBatch.getProdDateEnd(), et_traw_qty_on_pallets.getText().toString());

        // Clearing after the write starts a new group with the next scan; the pallets just saved
        // are then caught by the database duplicate check.
        clearCurrentResults();

        Toast.makeText(curCtx, curCtx.getString(R.string.add_pallets_list), Toast.LENGTH_LONG).show();
        BarCodeHandler.getInstance(this, curCtx).playMusicOk();
    }
}
