/*
 * Lists the result lines of the current task for the item currently selected in
 * ShipmentRCActivity, and lets the user edit a line's quantity. A CursorLoader queries
 * DBHandler.getTaskResultsDataByItemId with the task id and item id. The item id is re-read from
 * the activity at view creation and on every page switch, and the loader is then restarted so the
 * list follows the selected item. The list is also re-queried on every resume. A context menu
 * entry opens a dialog prefilled with the row's current quantity, stores the typed value through
 * changeResultQty and reloads the list.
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

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.ShipRCTaskResultsAdapter;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskResultObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.ShipmentRCActivity;

public class ShipRCHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ComplexTypes.ViewPagerFragmentManagement {
    /**
     * Loader id, scoped to this fragment's LoaderManager.
     */
    final int LOADER_ID = 2;
    private Context curCtx;
    private View curView;
    private ShipRCTaskResultsAdapter shipRCTaskResultsAdapter;
    private RecyclerView rv_src_rc_items_results;
    private String taskId;
    /**
     * Starts empty. It is overwritten from the activity before each load, and its value when the
     * loader is created decides which item's rows appear.
     */
    private String curItemId = "";

    public ShipRCHistoryFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        curCtx = activity;
        // The task id is fetched as soon as the fragment is attached and cached for every later
        // loader.
        taskId = getTaskId();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_ship_rc_history, container, false);
        // Read before initLoader so the first load is already filtered by the selected item.
        curItemId = ((ShipmentRCActivity) getActivity()).getItemId();

        // ресайклрвьювер
        rv_src_rc_items_results = curView.findViewById(R.id.rv_src_rc_items_results);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(curCtx);
        rv_src_rc_items_results.setHasFixedSize(true);
        rv_src_rc_items_results.setLayoutManager(layoutManager);
        rv_src_rc_items_results.setNestedScrollingEnabled(false);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(curCtx, ((LinearLayoutManager) layoutManager).getOrientation());
        rv_src_rc_items_results.addItemDecoration(itemDecoration);

        // Starts the loader only after the RecyclerView is configured, because onLoadFinished sets
        // its adapter.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        return curView;
    }

    public void reloadAdapter() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);

    }

    @Override
    public void onSwithOn() {
        // Must be re-read before the restart: onCreateLoader copies curItemId into the new loader,
        // so skipping this would reload the previous item's rows.
        curItemId = ((ShipmentRCActivity) getActivity()).getItemId();
        getLoaderManager().restartLoader(LOADER_ID, null,this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries each time the fragment resumes, so edits made while it was hidden appear; on
        // first display this follows the load started in onCreateView.
        reloadAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both ids are copied into the loader; later changes reach the query only through
        // restartLoader.
        return new TaskResultsCursorLoader(curCtx, getTaskId(), curItemId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The field is kept because the context menu reads the selected line id from the current
        // adapter.
        shipRCTaskResultsAdapter = new ShipRCTaskResultsAdapter(curCtx, data);
        rv_src_rc_items_results.setAdapter(shipRCTaskResultsAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader closes its cursor now, so the adapter lets go of it.
        shipRCTaskResultsAdapter.swapCursor(null);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Needs a finished load, since the adapter exists only after onLoadFinished.
        int lineId = shipRCTaskResultsAdapter.getLineId();
        switch (item.getItemId()) {
            case 1:
                changeQtyDialog(lineId);
                // Handled here, so the other pages do not get the same menu item.
                return true;
        }
        return super.onContextItemSelected(item);
    }

    void changeQtyDialog(final int resultRowId) {
        // Expects the row id to exist. moveToNext moves from before the first row onto it, and the
        // cursor is closed once its values are copied into taskResultObject, so the dialog holds
        // no cursor.
        Cursor cur = DBHandler.getInstance(curCtx).getFromTaskResult(String.valueOf(resultRowId));
        cur.moveToNext();
        TaskResultObject taskResultObject = TaskResultObject.fromCursor(cur);
        cur.close();
        AlertDialog.Builder builder = new AlertDialog.Builder(curCtx);
        builder.setTitle(curCtx.getString(R.string.change_qty_title));
        // The message shows item id and name on one line, then getPartion with getPartionDate in
        // brackets.
        builder.setMessage(String.format("%s. %s\n%s (%s)", taskResultObject.getItemId(), taskResultObject.getItemName(),
                taskResultObject.getPartion(), taskResultObject.getPartionDate()));
        final EditText input = new EditText(curCtx);
        // Keeps the on-screen keyboard from opening when the field gets focus.
        input.setShowSoftInputOnFocus(false);
        // Numeric input with decimal and sign flags, so a value such as -2.5 can be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL |
                InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(String.valueOf(taskResultObject.getQty()));
        input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Selects the whole old quantity so typing replaces it instead of appending.
        input.setSelection(0, input.length());
        builder.setView(input);
        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newQty = input.getText().toString();
                // The text is passed as typed, so changeResultQty receives whatever string the
                // field holds.
                DBHandler.getInstance(curCtx).changeResultQty(resultRowId, newQty);
                // Restarts the loader so the edited quantity shows in the list.
                reloadAdapter();
                Toast.makeText(curCtx, R.string.qty_changed, Toast.LENGTH_LONG).show();
            }
        });
        // An empty handler; the dialog still closes when the button is pressed.
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Static loader that holds the task and item ids and runs the filtered query on a background
     * thread.
     */
    public static class TaskResultsCursorLoader extends CursorLoader {
        private String taskId;
        private String itemId;

        public TaskResultsCursorLoader(Context context, String taskId, String itemId) {
            super(context);
            this.taskId = taskId;
            this.itemId = itemId;
        }

        @Override
        public Cursor loadInBackground() {
            return DBHandler.getInstance(getContext()).getTaskResultsDataByItemId(taskId, itemId);
        }
    }

    /**
     * Asks the host ShipmentRCActivity only when no id is cached yet.
     */
    String getTaskId() {
        if (taskId == null) {
            taskId = ((ShipmentRCActivity) getActivity()).getTask_id();
        }
        return taskId;
    }

}
