/*
 * Shows the per-batch totals of one transfer task's items in a RecyclerView, read from the
 * database on a background loader. onAttach keeps the context and task id from the host activity.
 * onCreateView sets up the list and starts loader 2. Each finished query gets a fresh adapter.
 * onSwithOn and reloadAdapter restart the same loader so the totals are read again.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TransRawTotalsAdapter;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.TransferRawActivity;

public class TransRawTotalsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
                ComplexTypes.ViewPagerFragmentManagement
{

    private RecyclerView rv_traw_total_items;
    private View curView;
    private TransRawTotalsAdapter transRawTotalsAdapter;
    private Context curCtx;
    /**
     * Cached task id; it is filled on attach and also on first use through getTaskId.
     */
    private String taskId;

    /**
     * Both initLoader and restartLoader use this id, so a restart replaces this fragment's one
     * loader.
     */
    final int LOADER_ID = 2;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        curCtx = activity;
        // Reading the id here means onCreateLoader already has it for the first query.
        taskId = getTaskId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_trans_raw_totals, container, false);
        rv_traw_total_items = (RecyclerView) curView.findViewById(R.id.rv_traw_total_items);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(curCtx);
        rv_traw_total_items.setHasFixedSize(true);

        // use a linear layout manager
        rv_traw_total_items.setLayoutManager(linearLayoutManager);
        rv_traw_total_items.setNestedScrollingEnabled(false);
        DividerItemDecoration itemDeco = new DividerItemDecoration(curCtx, linearLayoutManager.getOrientation());
        rv_traw_total_items.addItemDecoration(itemDeco);

        // If a loader with id 2 already exists, initLoader reuses it and its last result instead
        // of calling onCreateLoader again.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        return curView;
    }

    @Override
    public void onSwithOn() {
        // Restarting drops the old loader and runs a new query, so the list picks up items changed
        // elsewhere when this page is shown.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    public void reloadAdapter(){
        getLoaderManager().restartLoader(LOADER_ID, null, this );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    String getTaskId(){
        if (taskId == null){
            // Only the first call reaches the activity; the cast throws ClassCastException if the
            // host is not TransferRawActivity.
            taskId = ((TransferRawActivity) getActivity()).getTask_id();
        }
        return taskId;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new TaskTotalsCursorLoader(curCtx, getTaskId());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each result builds a new adapter rather than swapping the cursor, so the whole list is
        // replaced on every reload.
        transRawTotalsAdapter = new TransRawTotalsAdapter(curCtx, data);
        rv_traw_total_items.setAdapter(transRawTotalsAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader closes its cursor now, so the adapter lets go of it.
        transRawTotalsAdapter.swapCursor(null);
    }

    public static class TaskTotalsCursorLoader extends CursorLoader {

        private String taskId;

        public TaskTotalsCursorLoader(Context context, String taskId) {
            super(context);
            this.taskId = taskId;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's worker thread and queries the task's items grouped by batch for
            // the stored taskId.
            return DBHandler.getInstance(getContext()).getTaskItemFromTaskByBatches(taskId);
        }
    }
}
