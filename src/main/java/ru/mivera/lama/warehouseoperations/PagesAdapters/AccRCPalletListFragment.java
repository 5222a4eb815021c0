/*
 * Lists one task's items from the local database in a RecyclerView. The task id comes from the
 * hosting AcceptanceRCActivity at attach time. onCreateView may first pull fresh task data from
 * the server; setDesign then prepares the list and starts loader 1, whose TaskItemsLoader queries
 * DBHandler on a background thread. onResume, onSwithOn and a successful server fetch all restart
 * that loader, and each finished load installs a new adapter over the new cursor.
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

import ru.mivera.lama.warehouseoperations.AcceptanceRCActivity;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.AccRCTaskItemsAdapter;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_GetTaskInfo;
import ru.mivera.lama.warehouseoperations.R;

public class AccRCPalletListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ComplexTypes.ViewPagerFragmentManagement {

    private View curView;
    private Context curCtx;
    private String taskId;
    private RecyclerView rv_acc_rc_items;
    private AccRCTaskItemsAdapter taskItemsAdapter;
    final int LOADER_ID = 1;

    public AccRCPalletListFragment() {

    }

    /**
     * Being static, the loader keeps no reference to the fragment. It keeps the task id it was
     * created with, and each restartLoader builds a fresh one through onCreateLoader.
     */
    static class TaskItemsLoader extends CursorLoader {
        String taskId;

        TaskItemsLoader(Context context, String task_id) {
            super(context);
            taskId = task_id;
        }

        @Override
        public Cursor loadInBackground() {
            return DBHandler.getInstance(getContext()).getTaskItemsFromTask(taskId);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The context is cached because onCreateView, setDesign and onCreateLoader all use curCtx.
        curCtx = activity;
        taskId = getTaskId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_acc_rc_pallet_list, container, false);
        // A stored status of 1 triggers a server fetch of the task's data. The list is still set
        // up at once from local data and reloads when the fetch succeeds.
        if (DBHandler.getInstance(curCtx).getTaskStatus(taskId) == 1)
            getTaskData();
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
        // Restarting on each resume makes the list reread the database, picking up changes written
        // while the fragment was paused.
        reloadAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The id is read from the host activity only while the field is null, and later calls return
     * the cached value. A host of any other type fails the cast with ClassCastException.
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

        // The loader starts after the RecyclerView setup because onLoadFinished sets the adapter
        // on rv_acc_rc_items.
        initLoader();
    }

    void getTaskData() {
        SM_GetTaskInfo getTaskInfo = new SM_GetTaskInfo(curCtx);
        getTaskInfo.setOnConnectionGetTaskInfo(new ComplexTypes.OnGetTaskInfo() {
            @Override
            public void onSuccess(String code) {
                reloadAdapter();
            }

            @Override
            public void onFailure(Exception ex) {
            }
        });
        getTaskInfo.getTaskInfo(taskId, ComplexTypes.taskType.AccRC);
    }

    void initLoader() {
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onDetach() {
        // Destroying loader 1 resets it, which runs onLoaderReset and releases the adapter's
        // cursor.
        getLoaderManager().destroyLoader(LOADER_ID);
        super.onDetach();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new TaskItemsLoader(curCtx, taskId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Every load builds a new adapter with the task id instead of swapping the cursor into the
        // existing one.
        taskItemsAdapter = AccRCTaskItemsAdapter.getTaskItemsAccRCAdapter(curCtx, data, taskId);
        rv_acc_rc_items.setAdapter(taskItemsAdapter);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The loader closes its cursor now, so the adapter lets go of it.
        taskItemsAdapter.swapCursor(null);
    }


    public void reloadAdapter() {
        // restartLoader drops the current load and creates a new one through onCreateLoader, so
        // the query runs again even when a load already finished.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }
}
