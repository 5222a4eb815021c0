/*
 * Shows the production-date batches of one task item as a list loaded from the local database. It
 * also lets the user change a batch's quantity, delete a batch or clear its pallets from a context
 * menu. The task id and item row id come from the host activity on attach, and onCreateView reads
 * that item's row. The cursor loader uses the item's id to query its batches, and every finished
 * load builds a fresh adapter. The loader is restarted on resume, on a page switch and after each
 * database change made here. Context menu handling reads the selected batch from the current
 * adapter, so a load must have finished first.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.mivera.lama.warehouseoperations.AccRawAccPalletActivity;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.AccRawItemBatchesAdapter;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskBatchObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskItemObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskItemTotalObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

public class AccRawAccPalletTotalsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ComplexTypes.ViewPagerFragmentManagement {

    private View curView;
    private Context curCtx;
    /**
     * Read once in onCreateView and shared by the loader, which takes its item id for the query,
     * and by every adapter built in onLoadFinished.
     */
    private TaskItemTotalObject taskItem;
    /**
     * Replaced on every finished load; the context menu handler reads the selected batch from
     * whichever adapter is current.
     */
    private AccRawItemBatchesAdapter accRawItemBatchesAdapter;
    final int LOADER_ID = 2;
    private String taskId;
    /**
     * Zero means not yet read from the activity (see getItemRowId).
     */
    private int itemRowId;

    private RecyclerView rv_acc_raw_total_items;

    public AccRawAccPalletTotalsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.curCtx = activity;
        taskId = getTaskId();
        itemRowId = getItemRowId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        curView = inflater.inflate(R.layout.fragment_acc_raw_totals, container, false);

        // The item must be read before initLoader below, because onCreateLoader hands taskItem to
        // the loader and loadInBackground calls taskItem.getItemId().
        Cursor c = DBHandler.getInstance(curCtx).getTaskItemByRowId(taskId, itemRowId);
        c.moveToFirst();
        taskItem = TaskItemTotalObject.fromCursor(c);
        c.close();

        rv_acc_raw_total_items = (RecyclerView) curView.findViewById(R.id.rv_acc_raw_total_items);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(curCtx);
        rv_acc_raw_total_items.setHasFixedSize(true);
        rv_acc_raw_total_items.setLayoutManager(linearLayoutManager);
        rv_acc_raw_total_items.setNestedScrollingEnabled(false);
        //разделитель списка (черта)
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(curCtx, linearLayoutManager.getOrientation());
        rv_acc_raw_total_items.addItemDecoration(dividerItemDecoration);

        //loader for data
        getLoaderManager().initLoader(LOADER_ID, null, this);

        return curView;
    }

    @Override
    public void onSwithOn() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Called after each database change made from the context menu or the quantity dialog, so the
     * list reflects it.
     */
    public void reloadAdapter() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so on first show the loader is both initialised and
        // then restarted.
        reloadAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter remembers the batch row the context menu was opened on; these three values
        // all describe that batch.
        int batchRowId = accRawItemBatchesAdapter.getLineId();
        boolean isMercuri = accRawItemBatchesAdapter.getIsMercury();
        boolean allowDeleteBatch = accRawItemBatchesAdapter.getAllowDeleteBatch();
        // Item ids 2, 3 and 4 are handled here; any other id goes to the base Fragment, which
        // returns false so other handlers can take it.
        switch (item.getItemId()) {
            case 2:
                //change Qty
                changeQtyDialog(batchRowId);
                // Handled here, so the other pages do not get the same menu item.
                return true;
            case 3:
                //remove Partion Date from position
                if (isMercuri) {
                    Toast.makeText(curCtx, R.string.err_mercury_not_allowed_remove, Toast.LENGTH_LONG).show();
                } else {
                    if (allowDeleteBatch) {
                        //удалить всю строку из БД
                        DBHandler.getInstance(curCtx).removeItemBatch(batchRowId);
                        reloadAdapter();
                        Toast.makeText(curCtx, R.string.acc_raw_partion_date_remove, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(curCtx, R.string.err_batch_without_prod_date_not_allow_delete, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 4:
                //remove all pallets
                DBHandler.getInstance(curCtx).updateTaskItemBatch(batchRowId, "", "", 0.0, isMercuri);
                reloadAdapter();
                Toast.makeText(curCtx, R.string.acc_raw_all_pallets_remove, Toast.LENGTH_LONG).show();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Loads the batch and then its item, refuses when the item forbids acceptance without pallets
     * and the batch has none, and otherwise asks for a new quantity prefilled with the batch's
     * current fact quantity.
     */
    void changeQtyDialog(final int batchRowId) {
        Cursor c = DBHandler.getInstance(curCtx).getBatchByRowId(batchRowId);
        // On a freshly opened cursor moveToNext lands on the first row, the same as moveToFirst.
        c.moveToNext();
        final TaskBatchObject batch = TaskBatchObject.fromCursor(c);
        c.close();
        //проверяем, если у ТМЦ нельзя заводить ТО-ШНИКИ, то также нельзя и менять количество.
        c = DBHandler.getInstance(curCtx).getItemInfo(batch.getTaskId(), batch.getItemId());
        c.moveToNext();
        TaskItemObject item = TaskItemObject.fromCursor(c);
        c.close();
        // Example: accWithoutPallets 0 and pallets "" gives the toast and no dialog; a nonzero
        // flag or any pallet text lets the dialog open.
        if (item.getAccWithoutPallets() == 0 && batch.getPallets().equals("")) {
            Toast.makeText(curCtx, R.string.err_change_qty_without_pallets_deny, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(curCtx);
        dialog.setTitle(curCtx.getString(R.string.change_qty_title));
        // The interval is shown only when the batch has a begin production date; otherwise the
        // "without production dates" text is used.
        dialog.setMessage(String.format("Дата выработки: %s", (!batch.getProdDateBegin().equals("")) ? batch.getDateInterval() : curCtx.getString(R.string.without_prod_dates)));
        final EditText input = new EditText(curCtx);
        // The soft keyboard stays hidden on focus; the input type accepts signed decimal numbers.
        input.setShowSoftInputOnFocus(false);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(String.valueOf(batch.getQtyFact()));
        input.setGravity(Gravity.CENTER);
        // Selecting the whole prefilled value makes the first keystroke replace it rather than
        // append to it.
        input.setSelection(0, input.length());
        dialog.setView(input);
        dialog.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String qty = input.getText().toString();
                // The text is passed unparsed; changeBatchQty binds it as is to the double columns.
                DBHandler.getInstance(curCtx).changeBatchQty(batchRowId, qty, ComplexTypes.taskType.AccRaw);
                reloadAdapter();
                Toast.makeText(curCtx, R.string.qty_changed, Toast.LENGTH_LONG).show();
            }
        });
        dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        dialog.show();
    }

    /**
     * Lazily fetches the id from the host activity; null means not fetched yet. Used from onAttach
     * and onCreateLoader.
     */
    String getTaskId() {
        if (taskId == null) {
            taskId = ((AccRawAccPalletActivity) getActivity()).getTask_id();
        }
        return taskId;
    }

    int getItemRowId() {
        // Zero serves as "not fetched", so a real row id of 0 would be fetched from the activity
        // on every call.
        if (itemRowId == 0) {
            itemRowId = ((AccRawAccPalletActivity) getActivity()).getItemRowId();
        }
        return itemRowId;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        // The loader keeps a reference to taskItem, so onCreateView must have run before any load
        // is created.
        return new AccRawAccPalletTotalsFragment.TaskBatchesCursorLoader(curCtx, getTaskId(), taskItem);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor c) {
        // Each result gets a new adapter instead of swapping the cursor into the old one; the
        // previous adapter is simply dropped.
        accRawItemBatchesAdapter = new AccRawItemBatchesAdapter(curCtx, c, taskItem);
        rv_acc_raw_total_items.setAdapter(accRawItemBatchesAdapter);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The loader closes its cursor now, so the adapter lets go of it.
        accRawItemBatchesAdapter.swapCursor(null);
    }

    /**
     * Static, so it holds no reference to the fragment. CursorLoader runs loadInBackground off the
     * main thread and delivers the cursor to onLoadFinished.
     */
    public static class TaskBatchesCursorLoader extends CursorLoader {
        private String taskId;
        private TaskItemTotalObject taskItem;

        public TaskBatchesCursorLoader(Context context, String taskId, TaskItemTotalObject taskItem) {
            super(context);
            this.taskId = taskId;
            this.taskItem = taskItem;
        }

        @Override
        public Cursor loadInBackground() {
            // Only loadInBackground is overridden, so the query comes entirely from DBHandler,
            // using the task id and the item id from taskItem.
            return DBHandler.getInstance(getContext()).getBatchesByItemId(taskId, taskItem.getItemId(), false);
        }
    }
}
