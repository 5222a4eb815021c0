/*
 * Shows the finished result lines of the current shipment task in a RecyclerView, loaded off the
 * main thread by a CursorLoader that calls DBHandler.getTaskResultsData. The loader starts when
 * the fragment attaches. It is restarted when the pager switches to this page or reloadAdapter is
 * called, and each finished load wraps the new cursor in a fresh adapter. The task id is read once
 * from ShipmentPKActivity and then cached. A context menu entry deletes the selected result line
 * and pushes a re-queried cursor straight into the loader.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.ShipPKTaskResultsAdapter;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.ShipmentPKActivity;

public class ShipPKHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ComplexTypes.ViewPagerFragmentManagement  {
    /**
     * Loader ids are scoped to this fragment's own LoaderManager, so the same number used
     * elsewhere does not clash.
     */
    final int LOADER_ID = 3;
    private Context curCtx;
    private View curView;
    private ShipPKTaskResultsAdapter taskResultsCursorAdapter;
    private RecyclerView rv_ah_items;
    /**
     * Filled lazily by getTaskId and then reused by onCreateLoader and by the delete handler.
     */
    private String taskId;

    public ShipPKHistoryFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before initLoader because onCreateLoader and the adapters use curCtx as their
        // context.
        curCtx = activity;
        // initLoader reuses a live loader with this id, otherwise it calls onCreateLoader.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_ship_pk_history, container, false);

        rv_ah_items = curView.findViewById(R.id.rv_ah_items);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(curCtx);
        rv_ah_items.setHasFixedSize(true);
        rv_ah_items.setLayoutManager(layoutManager);
        rv_ah_items.setNestedScrollingEnabled(false);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(curCtx, ((LinearLayoutManager) layoutManager).getOrientation());
        rv_ah_items.addItemDecoration(itemDecoration);

        return curView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The new loader copies the task id, so that id is fixed for the loader's whole life.
        return new TaskResultsCursorLoader(curCtx, getTaskId());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each load builds a new adapter instead of swapping the cursor. The field is kept because
        // the context menu asks this adapter for the selected line id.
        taskResultsCursorAdapter = new ShipPKTaskResultsAdapter(curCtx, data);
        rv_ah_items.setAdapter(taskResultsCursorAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader closes its cursor now, so the adapter lets go of it.
        taskResultsCursorAdapter.swapCursor(null);
    }

    @Override
    public void onDetach() {
        // Destroying the loader on detach releases its cursor, and a later attach starts over from
        // initLoader.
        getLoaderManager().destroyLoader(LOADER_ID);
        super.onDetach();
    }

    @Override
    public void onSwithOn() {
        // Runs when the pager brings this page forward. Restarting drops the current loader and
        // queries again, so the list reflects changes made since the last load.
        getLoaderManager().restartLoader(LOADER_ID, null,this);
    }

    /**
     * Asks the host only on the first call; the cast requires this fragment to be attached to a
     * ShipmentPKActivity.
     */
    String getTaskId() {
        if (taskId == null) {
            taskId = ((ShipmentPKActivity) getActivity()).getTask_id();
        }
        return taskId;
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Needs the adapter, so at least one load must have finished before a context menu can be
        // handled here.
        int lineId = taskResultsCursorAdapter.getLineId();
        switch (item.getItemId()) {
            // удаление операции из списка выполненных
            case 1:
                // Item id 1 is the delete entry; the line is removed by its id under the ShipPK
                // task type.
                DBHandler.getInstance(curCtx).delTaskResultLine(String.valueOf(lineId), ComplexTypes.taskType.ShipPK);
                // Re-queries synchronously and hands the cursor to the loader, which shows it through
                // onLoadFinished and closes the one it replaces. This relies on taskId already being
                // cached by getTaskId.
                getLoaderManager().<Cursor>getLoader(LOADER_ID).deliverResult(DBHandler.getInstance(curCtx).getTaskResultsData(taskId));
                Toast.makeText(curCtx, curCtx.getString(R.string.operation_canceled), Toast.LENGTH_LONG).show();
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Same restart as onSwithOn, public so the host can force a refresh.
     */
    public void reloadAdapter() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * A static class holds no reference to the fragment; it keeps only the task id and runs the
     * query on a background thread.
     */
    public static class TaskResultsCursorLoader extends CursorLoader {
        private String taskId;

        public TaskResultsCursorLoader(Context context, String taskId) {
            super(context);
            this.taskId = taskId;
        }

        @Override
        public Cursor loadInBackground() {
            return DBHandler.getInstance(getContext()).getTaskResultsData(taskId);
        }
    }

}
