/*
 * Shows per-item totals for the current shipment task, loaded by a CursorLoader from
 * DBHandler.getTaskItemsTotals. The task id is read and the loader is started in onCreateView,
 * after the RecyclerView is set up, so onLoadFinished always has a list to attach its adapter to.
 * The loader is restarted on a page switch or reloadAdapter and destroyed on detach. No adapter
 * field is kept; the RecyclerView holds the current adapter.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.ShipPKTaskItemsAdapter;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.ShipmentPKActivity;

public class ShipPKTotalsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ComplexTypes.ViewPagerFragmentManagement {
    /**
     * Scoped to this fragment's LoaderManager, so it does not collide with the history page using
     * the same number.
     */
    final int LOADER_ID = 3;
    private Context curCtx;
    private View curView;
    private RecyclerView rv_at_items;
    private String taskId;

    public ShipPKTotalsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the context is stored here; the loader waits until the view exists.
        curCtx = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_ship_pk_totals, container, false);

        // Read on every view creation and before initLoader, so onCreateLoader already sees a task
        // id.
        taskId = ((ShipmentPKActivity) getActivity()).getTask_id();

        // ресайклрвьювер
        rv_at_items = curView.findViewById(R.id.rv_at_items);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(curCtx);
        rv_at_items.setHasFixedSize(true);
        rv_at_items.setLayoutManager(layoutManager);
        rv_at_items.setNestedScrollingEnabled(false);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(curCtx, ((LinearLayoutManager) layoutManager).getOrientation());
        rv_at_items.addItemDecoration(itemDecoration);

        // Must come after the RecyclerView setup, because a finished load immediately sets
        // rv_at_items' adapter.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        return curView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader copies the task id at creation; later changes reach it only through a
        // restart.
        return new TaskItemsCursorLoader(curCtx, getTaskId());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A fresh adapter for each cursor; onLoaderReset later finds it through the RecyclerView.
        rv_at_items.setAdapter(new ShipPKTaskItemsAdapter(curCtx, data));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader closes its cursor now, so the adapter lets go of it.
        ((ShipPKTaskItemsAdapter) rv_at_items.getAdapter()).swapCursor(null);
    }

    @Override
    public void onDetach() {
        // Releasing the loader on detach frees its cursor; the next onCreateView starts it again.
        getLoaderManager().destroyLoader(LOADER_ID);
        super.onDetach();
    }

    @Override
    public void onSwithOn() {
        // Runs when the pager switches to this page and re-queries the totals so they match
        // current results.
        getLoaderManager().restartLoader(LOADER_ID, null,this);
    }

    /**
     * Fallback for a loader created before onCreateView set taskId; the cast needs a
     * ShipmentPKActivity host.
     */
    String getTaskId() {
        if (taskId == null) {
            taskId = ((ShipmentPKActivity) getActivity()).getTask_id();
        }
        return taskId;
    }

    public void reloadAdapter() {
        // Public hook for the host to refresh the totals on demand.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Static loader that keeps only the task id and queries the totals off the main thread.
     */
    public static class TaskItemsCursorLoader extends CursorLoader {
        private String taskId;

        public TaskItemsCursorLoader(Context context, String taskId) {
            super(context);
            this.taskId = taskId;
        }

        @Override
        public Cursor loadInBackground() {
            return DBHandler.getInstance(getContext()).getTaskItemsTotals(taskId);
        }
    }

}
