/*
 * Lists task results from a cursor as compact rows: the pallet with its date in bold, and the
 * quantity with its unit right-aligned. It reuses the task_results_item layout but hides the item
 * caption. As in ShipPKTaskResultsAdapter, a long press records the row's id in lineId before the
 * context menu opens. The menu has one change-quantity entry, and its handler reads the id back
 * through getLineId.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ru.mivera.lama.warehouseoperations.R;

public class ShipRCTaskResultsAdapter extends CursorRecyclerViewAdapter<ShipRCTaskResultsAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{

        public TextView tv_tri_item_info;
        public TextView tv_tri_palett;
        public TextView tv_tri_item_date_qty;

        public ViewHolder(View view) {
            super(view);

            tv_tri_item_info = view.findViewById(R.id.tv_tri_item_info);
            tv_tri_palett = view.findViewById(R.id.tv_tri_palett);
            tv_tri_item_date_qty = view.findViewById(R.id.tv_tri_item_date_qty);

            // These tweaks depend on no row data, so they are applied once per holder rather than
            // on every bind. GONE also frees the space the caption would take.
            tv_tri_item_info.setVisibility(View.GONE);
            tv_tri_palett.setTypeface(null, Typeface.BOLD);
            tv_tri_item_date_qty.setGravity(Gravity.END);

            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Item id 1 carries the change-quantity label; the handler pairs it with getLineId.
            contextMenu.add(Menu.NONE, 1, Menu.NONE, R.string.change_qty);
        }
    }

    Context curCtx;
    /**
     * Holds the id of the most recently long-pressed row, 0 before any long press.
     */
    int lineId;

    public ShipRCTaskResultsAdapter(Context curCtx, Cursor cursor) {
        super(curCtx, cursor);
        this.curCtx = curCtx;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    @Override
    public ShipRCTaskResultsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.task_results_item, parent, false);
        return new ShipRCTaskResultsAdapter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ShipRCTaskResultsAdapter.ViewHolder holder, Cursor cursor) {

        final TaskResultObject taskResult = TaskResultObject.fromCursor(cursor);

        // Shows the pallet followed by its date in parentheses, both passed through as text
        // without parsing.
        holder.tv_tri_palett.setText(String.format("%s (%s)", taskResult.getPartion(), taskResult.getPartionDate()));
        // Locale.US forces a dot decimal separator: qty 12.5 with unit kg shows as "12.500 kg".
        holder.tv_tri_item_date_qty.setText(String.format(Locale.US,"%.3f %s", taskResult.getQty(), taskResult.getUnit()));

        // Rebinding installs a listener holding this row's result, replacing the one from whatever
        // row the holder showed before.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setLineId(taskResult.getId());
                // Not consuming the long click lets Android show the context menu right after
                // lineId is set.
                return false;
            }
        });

    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Releases the listener, and the result it captured, when the row leaves the screen.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

}
