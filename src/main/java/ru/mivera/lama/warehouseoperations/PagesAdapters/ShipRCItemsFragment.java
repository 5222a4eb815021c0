/*
 * Drives a shipment task screen that walks through the task's items one at a time and records
 * picked quantities against a scanned pallet. A CursorLoader reads the task items from DBHandler.
 * onLoadFinished keeps that cursor and shows the item at curPosition, and the prev/next buttons
 * move the position and redraw. Scans arrive through processBarcode: a pallet code is checked on
 * the server and, if accepted, fills the pallet and date fields, and later scans of the selected
 * item fill the quantity. addResult validates the fields, writes the result through DBHandler and
 * hands the loader a fresh cursor so the remaining amounts update.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.text.DecimalFormat;
import java.util.Locale;

import ru.mivera.lama.warehouseoperations.CommonClasses.BarCodeHandler;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskItemObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskItemShipRCObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_CheckItemOnPallet;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_GetTaskInfo;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.ShipmentRCActivity;

public class ShipRCItemsFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, ComplexTypes.ViewPagerFragmentManagement {

    private Context curCtx;
    private String taskId;
    private TaskObject task;
    private View curView;
    private TextView tv_src_section_name;
    private TextView tv_src_section_priority;
    private TextView tv_src_item_counter;
    private TextView tv_src_item;
    private EditText et_src_consignee;
    private EditText et_src_pallet;
    private EditText et_src_pallet_date;
    private EditText et_src_qty;
    private EditText et_src_qty_need;
    private Button btn_src_add;
    private Button btn_src_prev;
    private Button btn_src_next;
    /**
     * Index into taskItemsCursor of the item on screen. It is kept across reloads so a fresh
     * cursor reopens at the same item, and it is reset to 0 in onAttach and cancelTask.
     */
    private int curPosition;
    /**
     * Cursor that belongs to the loader; this fragment only moves it and never closes it.
     */
    private Cursor taskItemsCursor;
    /**
     * Row at curPosition as an object, rebuilt by reloadGUI and read by addResult and the barcode
     * checks.
     */
    private TaskItemShipRCObject taskItem;
    /**
     * Id of the one loader in this fragment's LoaderManager, used by initLoader, destroyLoader and
     * every deliverResult call.
     */
    final int LOADER_ID = 1;

    private boolean isFirstPick; //при первом сканировании весового товара в поле количества ставится вес из штрихкода,
                                 //при втором и последующих по данному товару - вес суммируется к уже введенному

    private String curPalletBarcode;
    /**
     * Item id of the row on screen, compared with the item that a scanned barcode resolves to.
     */
    private String curItemId;

    @Override
    public void onAttach(@NonNull Activity curCtx) {
        super.onAttach(curCtx);
        this.curCtx = curCtx;
        // getTaskId casts the host activity, so this fragment only works inside
        // ShipmentRCActivity. The id must be known before onCreateView queries the database.
        this.taskId = getTaskId();
        // Each attach starts again from the first item.
        curPosition = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_ship_rc_items, container, false);

        DBHandler dbHandler = DBHandler.getInstance(curCtx);
        Cursor c = dbHandler.getTasksInfo(taskId);
        // The task row is read once here, and its consignee fills the consignee field for every
        // item.
        c.moveToFirst();
        task = TaskObject.fromCursor(c);

        tv_src_section_name = curView.findViewById(R.id.tv_src_section_name);
        tv_src_section_priority = curView.findViewById(R.id.tv_src_section_priority);
        tv_src_item_counter = curView.findViewById(R.id.tv_src_item_counter);
        tv_src_item = curView.findViewById(R.id.tv_src_item);
        et_src_consignee = curView.findViewById(R.id.et_src_consignee);
        et_src_pallet = curView.findViewById(R.id.et_src_pallet);
        et_src_qty_need = curView.findViewById(R.id.et_src_qty_need);
        et_src_pallet_date = curView.findViewById(R.id.et_src_pallet_date);
        et_src_qty = curView.findViewById(R.id.et_src_qty);
        btn_src_add = curView.findViewById(R.id.btn_src_add);
        btn_src_prev = curView.findViewById(R.id.btn_src_prev);
        btn_src_next = curView.findViewById(R.id.btn_src_next);

        // The soft keyboard stays hidden while the quantity field has focus. Its value comes from
        // the prefill in reloadGUI and from scans.
        et_src_qty.setShowSoftInputOnFocus(false);
        et_src_qty.requestFocus();

        btn_src_add.setOnClickListener(this);
        btn_src_prev.setOnClickListener(this);
        btn_src_next.setOnClickListener(this);

        // With status 1 the task is first fetched from the server, and the loader starts when that
        // call answers. Any other status reads the local database straight away.
        if (dbHandler.getTaskStatus(taskId) == 1)
            getTaskData();
        else
            getLoaderManager().initLoader(LOADER_ID, null, this);

        return curView;
    }

    @Override
    public void onDetach() {
        // Destroying the loader lets it close the cursor it holds, which is the same cursor
        // taskItemsCursor points to.
        getLoaderManager().destroyLoader(LOADER_ID);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands this fragment to the shared BarCodeHandler while it is in the foreground; onPause
        // stops that handling.
        BarCodeHandler.getInstance(this, curCtx).resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BarCodeHandler.getInstance(this, curCtx).pause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_src_add:
                addResult();
                break;
            case R.id.btn_src_next:
                nextTaskItem();
                break;
            case R.id.btn_src_prev:
                prevTaskItem();
                break;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The loader runs the items query on a background thread, so the database read does not
        // block the screen.
        return new TaskItemsLoader(curCtx, taskId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        taskItemsCursor = data;
        // If the new cursor has no row at curPosition, the previous item stays on screen, but the
        // buttons are still recalculated from the new cursor.
        if (taskItemsCursor.moveToPosition(curPosition)) {
            reloadGUI(taskItemsCursor);
        }
        correctButtonEnabled();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Both callbacks start the same loader, so the item list appears only after the server call
     * has answered one way or the other.
     */
    void getTaskData() {
        SM_GetTaskInfo sm_get_task_info = new SM_GetTaskInfo(curCtx);
        sm_get_task_info.setOnConnectionGetTaskInfo(new ComplexTypes.OnGetTaskInfo() {
            @Override
            public void onSuccess(String description) {
                getLoaderManager().initLoader(LOADER_ID, null, ShipRCItemsFragment.this);
            }

            @Override
            public void onFailure(Exception e) {
                // The error is shown and the screen reads what the database holds, so the buttons
                // have a cursor to work on.
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.error), e.getMessage()), Toast.LENGTH_LONG).show();
                getLoaderManager().initLoader(LOADER_ID, null, ShipRCItemsFragment.this);
            }
        });
        sm_get_task_info.getTaskInfo(taskId, ComplexTypes.taskType.ShipRC);
    }

    @Override
    public void onSwithOn() {
        // Queries again on every page switch, so quantities changed elsewhere show up. The current
        // position is kept. The loader takes the new cursor: it shows it through onLoadFinished,
        // closes the one it replaces and gives the new one again when the screen restarts.
        getLoaderManager().<Cursor>getLoader(LOADER_ID).deliverResult(DBHandler.getInstance(curCtx).getTaskItemsShipRC(taskId));
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps only the task id for the query in
     * loadInBackground.
     */
    static class TaskItemsLoader extends CursorLoader {
        String taskId;
        TaskItemsLoader(Context context, String taskId) {
            super(context);
            this.taskId = taskId;
        }

        @Override
        public Cursor loadInBackground() {
            return DBHandler.getInstance(getContext()).getTaskItemsShipRC(taskId);
        }
    }

    /**
     * Reads the id from the host activity once and caches it, so it must first run while the
     * fragment is attached.
     */
    String getTaskId() {
        if (taskId == null)
            taskId = ((ShipmentRCActivity) getActivity()).getTask_id();
        return taskId;
    }

    /**
     * Resets to the first item with a fresh query, which the loader takes as in onSwithOn. The
     * buttons are fixed after the GUI reloads.
     */
    public void cancelTask() {
        curPosition = 0;
        getLoaderManager().<Cursor>getLoader(LOADER_ID).deliverResult(DBHandler.getInstance(curCtx).getTaskItemsShipRC(taskId));
    }

    /**
     * Sets the prev/next buttons from the cursor position, with later checks overriding earlier
     * ones. For a single row at position 0, the first check turns next off and prev on, the
     * position-0 check flips both, and the count check turns next off again, leaving both off. For
     * three rows, position 2 gives next off and prev on, and position 1 turns both on. A middle
     * position in a longer list matches no check and keeps the state set by the previous one-step
     * move.
     */
    public void correctButtonEnabled() {

        if (taskItemsCursor.getPosition() == taskItemsCursor.getCount() - 1) {
            btn_src_next.setEnabled(false);
            btn_src_prev.setEnabled(true);
        }
        if (taskItemsCursor.getPosition() == taskItemsCursor.getCount() - 2) {
            btn_src_next.setEnabled(true);
        }
        if (taskItemsCursor.getPosition() == 1) {
            btn_src_prev.setEnabled(true);
        }
        if (taskItemsCursor.getPosition() == 0) {
            btn_src_prev.setEnabled(false);
            btn_src_next.setEnabled(true);
        }
        if (taskItemsCursor.getCount() == 1) {
            btn_src_next.setEnabled(false);
        }
        if (taskItemsCursor.getCount() == 0) {
            btn_src_prev.setEnabled(false);
            btn_src_next.setEnabled(false);
        }
    }

    public void prevTaskItem() {

        // At the first item nothing moves, which keeps the cursor and the screen in step with
        // curPosition.
        if (curPosition == 0)
            return;
        taskItemsCursor.moveToPosition(--curPosition);
        reloadGUI(taskItemsCursor);
        correctButtonEnabled();
    }

    public void nextTaskItem() {
        // At the last item nothing moves.
        if (curPosition == taskItemsCursor.getCount() - 1)
            return;
        taskItemsCursor.moveToPosition(++curPosition);
        reloadGUI(taskItemsCursor);
        correctButtonEnabled();
    }

    /**
     * Checks in order that a pallet is set, that a quantity is present, that it parses as a number
     * and that it is not zero. The first failure shows a message and stops, and only a parse
     * failure also clears the field.
     */
    public void addResult() {

        Double qty = 0.0;

        if (et_src_pallet.getText().toString().isEmpty()) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_sell), Toast.LENGTH_LONG).show();
            return;
        }

        if (et_src_qty.getText().toString().isEmpty()) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_qty), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            qty = Double.valueOf(et_src_qty.getText().toString());
        } catch (Exception e) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_number), Toast.LENGTH_LONG).show();
            et_src_qty.setText("");
            return;
        }

        if (qty == 0) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_null_qty), Toast.LENGTH_LONG).show();
            return;
        }

        String roundingNotice = "";
        DBHandler dbHandler = DBHandler.getInstance(curCtx);

        // For items not sold by weight, a fractional quantity adds a rounding notice to the
        // success message. DecimalFormat("##") formats to a whole number, so 3.0 gives "3" and
        // matches, while 2.5 gives "2" under half-even rounding and does not match. The quantity
        // passed on below is not changed here.
        if (!DBHandler.getInstance(curCtx).isWeightByItemId(taskId, taskItem.getItemId())) {
            String qtyFormat = new DecimalFormat("##").format(qty);
            boolean itIsInt = Double.valueOf(qtyFormat).equals(qty);
            if (!itIsInt)
                roundingNotice = curCtx.getString(R.string.info_qty_rounded);
        }


        // addTaskResult returns an empty string on success and a message to show otherwise.
        String error = dbHandler.addTaskResult(taskId, taskItem.getItemId(), et_src_pallet.getText().toString(),
                et_src_pallet_date.getText().toString(), qty, ComplexTypes.taskType.ShipRC);

        if (!error.equals("")) {
            Toast.makeText(curCtx, error, Toast.LENGTH_LONG).show();
            et_src_qty.setText("");
        } else {
            Toast.makeText(curCtx, this.curCtx.getString(R.string.add_position) + ". "
                    + roundingNotice, Toast.LENGTH_LONG).show();
            BarCodeHandler.getInstance(this, curCtx).playMusicOk();
            et_src_qty.setText("");

            // Queries again so the fact quantity and remaining amount are current. The position
            // stays the same, and the loader takes the new cursor as in onSwithOn.
            getLoaderManager().<Cursor>getLoader(LOADER_ID).deliverResult(DBHandler.getInstance(curCtx).getTaskItemsShipRC(taskId));
        }
    }

    /**
     * Shows the row the cursor is on and resets the per-item scan state. isFirstPick is set so
     * that the next weight scan replaces the quantity, and the activity is told the new item id.
     * The date and pallet fields are cleared, so a pallet must be scanned again for each item.
     */
    public void reloadGUI(Cursor curCursor) {
        taskItem = TaskItemShipRCObject.fromCursor(curCursor);
        isFirstPick = true;
        curItemId = taskItem.getItemId();

        ((ShipmentRCActivity) getActivity()).setItemId(taskItem.getItemId());

        tv_src_section_name.setText(taskItem.getSectionName());
        tv_src_section_priority.setText(String.format(Locale.US, "%d", taskItem.getSectionPriority()));
        tv_src_item_counter.setText(String.format(Locale.US, "%d / %d", curPosition+1,
                taskItemsCursor.getCount()));
        et_src_consignee.setText(task.getConsignee());
        et_src_pallet_date.setText("");
        tv_src_item.setText(String.format("%s. %s", taskItem.getItemId(), taskItem.getItemName()));
        // The remaining amount is plan minus fact and can go negative, while the quantity prefill
        // is clamped to 0. With plan 10 and fact 12, the need field shows -2.000 and the quantity
        // field 0.000.
        et_src_qty_need.setText(String.format(Locale.US, "%.3f %s", (taskItem.getQtyPlan() - taskItem.getQtyFact()),
                taskItem.getUnit()));
        et_src_qty.setText(String.format(Locale.US, "%.3f", ((taskItem.getQtyPlan() - taskItem.getQtyFact()) > 0 ?
                (taskItem.getQtyPlan() - taskItem.getQtyFact() ) : 0)));
        // The whole prefill is selected so that a typed value replaces it.
        et_src_qty.setSelection(0, et_src_qty.length());
        et_src_pallet.setText("");
    }

    /**
     * A barcode whose first two characters are "25" goes to the server pallet check. Any other
     * barcode is taken as an item barcode and must match the item on screen.
     */
    public void processBarcode(String barcode) {
        if (barcode.substring(0, 2).equals("25")) {
            // A task that could not be fetched has no item on screen to check the pallet for.
            if (taskItem == null) return;
            curPalletBarcode = barcode;
            checkItemOnPallet(barcode, taskItem.getItemId());
        } else {
            // The pallet field is filled only by an accepted pallet check, so items have to be
            // scanned after their pallet.
            if (et_src_pallet.getText().toString().isEmpty()) {
                Toast.makeText(curCtx, R.string.err_first_scan_cell, Toast.LENGTH_LONG).show();
                return;
            }

            if (BarCodeHandler.isWeightBC(barcode)) {
                // The item id is taken from the weight barcode and looked up within this task, so
                // a weight barcode of any other item is rejected.
                TaskItemObject task_item = TaskItemObject.fromCursor(DBHandler.getInstance(curCtx)
                        .getItemInfoByAXCode(taskId, BarCodeHandler.getItemIdByWeightBC(barcode)));
                if (task_item == null || !task_item.getItemId().equals(curItemId)) {
                    Toast.makeText(curCtx, R.string.err_scan_not_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                // With a prefill of 5.000, a first scan of 1.2 gives 1.200, and a second scan of
                // 0.8 gives 2.000. A quantity field emptied by a failed Add starts again from the
                // scanned weight.
                Double qty = BarCodeHandler.getWeightByWeightBC(barcode);
                et_src_qty.setText(String.format(Locale.US, "%.3f",
                        isFirstPick || et_src_qty.getText().toString().isEmpty() ? qty : (Double.parseDouble(et_src_qty.getText().toString()) + qty)));
                et_src_qty.setSelection(0, et_src_qty.length());
            } else {
                // A plain barcode is looked up within this task. On a match the quantity is reset
                // to the remaining amount rather than counted up per scan.
                TaskItemObject task_item = TaskItemObject.fromCursor(DBHandler.getInstance(curCtx)
                        .getTasksItemByBC(taskId, barcode));
                if (task_item == null || !task_item.getItemId().equals(curItemId)) {
                    Toast.makeText(curCtx, R.string.err_scan_not_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                et_src_qty.setText(String.format(Locale.US, "%.3f", ((taskItem.getQtyPlan() - taskItem.getQtyFact()) > 0 ?
                        (taskItem.getQtyPlan() - taskItem.getQtyFact() ) : 0)));
                et_src_qty.setSelection(0, et_src_qty.length());
            }
            // Cleared after any accepted item scan, so a later weight scan of the same item adds
            // to the field.
            isFirstPick = false;
        }
    }

    public void checkItemOnPallet(String palletCode, String curItemId) {
        // Each call creates its own request object. The callbacks capture palletCode so they can
        // compare it with the newest scan.
        SM_CheckItemOnPallet sm_checkItemOnPallet = new SM_CheckItemOnPallet(curCtx);
        sm_checkItemOnPallet.setOnConnectionCheckItemOnPallet(new ComplexTypes.OnCheckItemOnPallet() {
            @Override
            public void onSuccess(String description, boolean isError) {
                // An answer for a pallet scanned before the last one is dropped.
                if (palletCode.equals(curPalletBarcode)) postProcessBarcode(description, isError);
            }

            @Override
            public void onFailure(Exception e, boolean isError) {
                if (palletCode.equals(curPalletBarcode)) postProcessBarcode(e.getMessage(), isError);
            }
        });

        sm_checkItemOnPallet.checkItemOnPallet(palletCode, curItemId);
    }

    /**
     * On error the message is shown with the pallet code and both pallet fields are cleared, which
     * blocks item scans until a pallet passes the check.
     */
    public void postProcessBarcode(String response, boolean isError) {
        if (!isError) {
            // Uses the last scanned pallet code; checkItemOnPallet passes on only the answer for
            // that pallet. An empty date shows a placeholder text.
            et_src_pallet.setText(curPalletBarcode);
            et_src_pallet_date.setText(response.equals("") ? "Не указана" : response);
        } else {
            Toast.makeText(curCtx, String.format("%s %s", response, curPalletBarcode), Toast.LENGTH_LONG).show();
            et_src_pallet.setText("");
            et_src_pallet_date.setText("");
        }
    }
}
