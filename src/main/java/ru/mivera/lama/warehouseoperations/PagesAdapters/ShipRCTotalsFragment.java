/*
 * Lists the totals for each item of the current shipment task in a RecyclerView. A CursorLoader
 * runs getTaskItemsTotals for the task id taken from ShipmentRCActivity, and each finished load
 * installs a new ShipPKTaskItemsAdapter over the returned cursor. The query runs again whenever
 * the fragment resumes or its page is switched on, so the totals follow results added on the items
 * page.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import ru.mivera.lama.warehouseoperations.DataAdapters.ShipPKTaskItemsAdapter;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.ShipmentRCActivity;

public class ShipRCTotalsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ComplexTypes.ViewPagerFragmentManagement {

    private Context curCtx;
    private String taskId;
    private View curView;
    private RecyclerView rv_src_rc_items;
    final int LOADER_ID = 2;

    @Override
    public void onAttach(@NonNull Activity curCtx) {
        super.onAttach(curCtx);
        this.curCtx = curCtx;
        // getTaskId casts the host activity, so this fragment only works inside
        // ShipmentRCActivity.
        this.taskId = getTaskId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_ship_rc_totals, container, false);
        rv_src_rc_items = curView.findViewById(R.id.rv_src_rc_items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(curCtx);

        // Tells the list that its own size does not change with the adapter contents.
        rv_src_rc_items.setHasFixedSize(true);
        rv_src_rc_items.setLayoutManager(layoutManager);
        rv_src_rc_items.setNestedScrollingEnabled(false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(curCtx, layoutManager.getOrientation());
        rv_src_rc_items.addItemDecoration(itemDecoration);
        // initLoader reuses an existing loader with this id instead of querying again. Fresh data
        // comes from the restarts in onResume and onSwithOn.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        return curView;
    }

    public void reloadAdapter() {
        // restartLoader drops the current loader and its data and runs the query again, so the
        // totals are read fresh each time.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void onSwithOn() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen always reloads the totals.
        reloadAdapter();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new TaskItemsCursorLoader(curCtx, getTaskId());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // A new adapter is built for each cursor instead of swapping the cursor inside the old
        // adapter.
        rv_src_rc_items.setAdapter(new ShipPKTaskItemsAdapter(curCtx, data));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The loader closes its cursor now, so the adapter lets go of it.
        ((ShipPKTaskItemsAdapter) rv_src_rc_items.getAdapter()).swapCursor(null);
    }

    String getTaskId() {
        if (taskId == null)
            taskId = ((ShipmentRCActivity) getActivity()).getTask_id();
        return taskId;
    }

    public static class TaskItemsCursorLoader extends CursorLoader {
        private String taskId;

        public TaskItemsCursorLoader(Context context, String taskId) {
            super(context);
            this.taskId = taskId;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread, and the returned cursor is passed to
            // onLoadFinished.
            return DBHandler.getInstance(getContext()).getTaskItemsTotals(taskId);
        }
    }
}
