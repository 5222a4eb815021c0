/*
 * Lists the batches saved for the task and lets the user change a row's quantity or remove the
 * row. Rows come from TaskBatchesCursorLoader, which runs getBatchesByItemId on a background
 * thread. Every change restarts that loader, and each finished cursor gets a fresh
 * TransRawBatchesAdapter. The context menu reads the selected row id from the latest adapter, and
 * the quantity dialog writes the typed text back through changeBatchQty, using the task type read
 * in onCreateView.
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

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskBatchObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TransRawBatchesAdapter;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.TransferRawActivity;

public class TransRawBatchesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ComplexTypes.ViewPagerFragmentManagement {
    private View curView;
    private Context curCtx;

    /**
     * Every initLoader and restartLoader call here uses this id, so they all act on the same
     * loader.
     */
    final int LOADER_ID = 2;
    private String taskId;
    /**
     * Read once in onCreateView; only its type is used, when a changed quantity is written.
     */
    private TaskObject task;
    private RecyclerView rv_traw_batch_items;

    private TransRawBatchesAdapter transRawBatchesAdapter;

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        curCtx = activity;
        taskId = getTaskId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_trans_raw_batches, container, false);

        // Чтение задания
        DBHandler dbHandler = DBHandler.getInstance(curCtx);
        Cursor crs = dbHandler.getTasksInfo(taskId);
        crs.moveToFirst();
        task = TaskObject.fromCursor(crs);
        crs.close();

        rv_traw_batch_items = curView.findViewById(R.id.rv_traw_batch_items);
        LinearLayoutManager linearLayoutManagerVertical = new LinearLayoutManager(curCtx);

        rv_traw_batch_items.setHasFixedSize(true);
        rv_traw_batch_items.setLayoutManager(linearLayoutManagerVertical);
        rv_traw_batch_items.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(curCtx,
                linearLayoutManagerVertical.getOrientation());
        rv_traw_batch_items.addItemDecoration(dividerItemDecoration);

        // initLoader reuses an existing loader with this id if there is one and otherwise creates
        // one through onCreateLoader. The cursor then arrives in onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        return curView;
    }

    @Override
    public void onSwithOn() {
        // Unlike initLoader, restarting always queries again, so batches saved since the last load
        // appear in the list.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    public void reloadAdapter() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row id of the row that the latest adapter reports as selected. Menu item 2 opens the
        // quantity dialog for that row, and item 3 deletes it.
        int selectedRowId = transRawBatchesAdapter.getLineId();

        switch (item.getItemId()) {
            case 2:
                changeQtyDialog(selectedRowId);
                // Handled here, so the other pages do not get the same menu item.
                return true;

            case 3:
                DBHandler dbHandler = DBHandler.getInstance(curCtx);
                // The row is deleted at once without confirmation, and the list is then reloaded.
                dbHandler.removeItemBatch(selectedRowId);
                reloadAdapter();
                Toast.makeText(curCtx, R.string.traw_partion_date_remove, Toast.LENGTH_LONG).show();

                return true;
        }

        return super.onContextItemSelected(item);
    }

    void changeQtyDialog(final int batchRowId) {
        DBHandler dbHandler = DBHandler.getInstance(curCtx);
        Cursor cursor = dbHandler.getBatchByRowId(batchRowId);
        // moveToNext from the cursor's starting position lands on the first row, which is the only
        // row read.
        cursor.moveToNext();
        TaskBatchObject taskBatch = TaskBatchObject.fromCursor(cursor);
        cursor.close();

        // A batch without pallets is refused before any dialog is shown.
        if (taskBatch.getPallets().equals("")) {
            Toast.makeText(curCtx, R.string.err_change_qty_without_pallets_deny, Toast.LENGTH_LONG).show();
            return;
        }

        // инициализация диалогового окна
        AlertDialog.Builder ad = new AlertDialog.Builder(curCtx);
        ad.setTitle(curCtx.getString(R.string.change_qty_title));
        ad.setMessage(String.format("%s. %s\n(%s)", taskBatch.getItemId(), taskBatch.getItemName(), !taskBatch.getProdDateBegin().equals("") ? taskBatch.getDateInterval() : curCtx.getString(R.string.without_prod_dates)));

        final EditText input = new EditText(curCtx);
        input.setShowSoftInputOnFocus(false);
        // The input takes signed decimals, so negative and fractional quantities can be typed. It
        // is prefilled with the current actual quantity and fully selected, so typing replaces it.
        input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(taskBatch.getQtyFact()));
        input.setGravity(Gravity.CENTER);
        input.setSelection(0, input.length());
        ad.setView(input);

        // кнопка подтверждения
        ad.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                String qty = input.getText().toString();
                DBHandler dbHandler = DBHandler.getInstance(curCtx);
                // The text is passed exactly as typed, an empty string included, together with the
                // task type converted by CommonFunc.string1C2type.
                dbHandler.changeBatchQty(batchRowId, qty, CommonFunc.string1C2type(task.getType()));
                reloadAdapter();
                Toast.makeText(curCtx, R.string.qty_changed, Toast.LENGTH_LONG).show();
            }
        });

        // кнопка отмены
        ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {

            }
        });
        ad.show();

    }

    String getTaskId() {
        if (taskId == null) taskId = ((TransferRawActivity) getActivity()).getTask_id();
        return taskId;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Goes through getTaskId, which returns the cached id or fetches it from the host
        // activity.
        return new TaskBatchesCursorLoader(curCtx, getTaskId());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Each load builds a new adapter around the cursor rather than swapping the cursor into
        // the old adapter.
        transRawBatchesAdapter = new TransRawBatchesAdapter(curCtx, data);
        rv_traw_batch_items.setAdapter(transRawBatchesAdapter);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The loader closes its cursor now, so the adapter lets go of it.
        transRawBatchesAdapter.swapCursor(null);
    }


    /**
     * Runs on a background thread the same batch query that the add page uses for its duplicate
     * check. The CursorLoader base class delivers the result and closes cursors it replaces.
     */
    public static class TaskBatchesCursorLoader extends CursorLoader {
        private String taskId;

        public TaskBatchesCursorLoader(@NonNull Context context, String taskId) {
            super(context);
            this.taskId = taskId;
        }

        @Override
        public Cursor loadInBackground() {
            DBHandler dbHandler = DBHandler.getInstance(getContext());
            return dbHandler.getBatchesByItemId(taskId, "", false);
        }
    }
}
