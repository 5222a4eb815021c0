/*
 * Shows totals for one task in a RecyclerView, fed by loader 2 and its TaskItemsCursorLoader,
 * which runs DBHandler.getTaskItemsTotalsByPallet on a background thread. The task id comes from
 * the hosting AcceptanceRCActivity at attach time. onCreateView inflates the layout, and setDesign
 * configures the list and starts the loader. onResume and onSwithOn restart it so the totals are
 * recomputed from current data, and each finished load installs a fresh ShipPKTaskItemsAdapter
 * over the new cursor.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import android.annotation.SuppressLint;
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

import ru.mivera.lama.warehouseoperations.AcceptanceRCActivity;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.ShipPKTaskItemsAdapter;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

/**
 * Shows the task's totals per item, its results matched to the task lines by pallet, read
 * through its own loader.
 */
public class AccRCTotalsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ComplexTypes.ViewPagerFragmentManagement {

    private String taskId;
    private View curView;
    private Context curCtx;
    private RecyclerView rv_acc_rc_items;
    final int LOADER_ID = 2;

    public AccRCTotalsFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getTaskId needs only getActivity(), which is available once super.onAttach has run, so
        // it can run before curCtx is set.
        taskId = getTaskId();
        curCtx = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_acc_rc_totals, container, false);
        setDesign();
        return curView;
    }

    @Override
    public void onSwithOn() {
        reloadAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The id is cached after the first read, so onCreateLoader gets it without asking the activity
     * again. The host must be an AcceptanceRCActivity for the cast to succeed.
     */
    String getTaskId() {
        if (taskId == null) {
            AcceptanceRCActivity activity = (AcceptanceRCActivity) getActivity();
            taskId = activity.getTask_id();
        }
        return taskId;
    }

    void setDesign() {
        rv_acc_rc_items = (RecyclerView) curView.findViewById(R.id.rv_acc_rc_items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(curCtx);
        rv_acc_rc_items.setHasFixedSize(true);
        rv_acc_rc_items.setLayoutManager(layoutManager);
        //anti fling to bottom section of recyclerview
        rv_acc_rc_items.setNestedScrollingEnabled(false);
        //device to show divider in recyclerview
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(curCtx,
                layoutManager.getOrientation());
        rv_acc_rc_items.addItemDecoration(dividerItemDecoration);

        // The loader starts last because onLoadFinished sets the adapter on rv_acc_rc_items, which
        // must already be found.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    public void reloadAdapter() {
        // restartLoader discards any finished load and queries again through onCreateLoader, so
        // switching to this page shows totals matching the database as it is now.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new TaskItemsCursorLoader(curCtx, getTaskId());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Each load gets a new adapter instance. CursorLoader closes the previous cursor once it
        // delivers the new one.
        rv_acc_rc_items.setAdapter(new ShipPKTaskItemsAdapter(curCtx, data));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The loader closes its cursor now, so the adapter lets go of it.
        ((ShipPKTaskItemsAdapter) rv_acc_rc_items.getAdapter()).swapCursor(null);
    }

    /**
     * The suppression covers the loader's context field. Because the class is static, it holds no
     * fragment reference, only its context and the task id.
     */
    @SuppressLint("StaticFieldLeak")
    public static class TaskItemsCursorLoader extends CursorLoader {
        private String taskId;

        public TaskItemsCursorLoader(Context context, String task_id) {
            super(context);
            this.taskId = task_id;
        }

        @Override
        public Cursor loadInBackground() {
            return DBHandler.getInstance(getContext()).getTaskItemsTotalsByPallet(taskId);
        }
    }
}
