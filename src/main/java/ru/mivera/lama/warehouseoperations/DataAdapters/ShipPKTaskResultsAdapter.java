/*
 * Lists task results from a cursor, one TaskResultObject per row, showing the item caption, the
 * pallet barcode, and the production date with quantity. A long press stores the row's id in
 * lineId and then lets the holder's context menu open with a single remove entry. Whoever handles
 * that menu item reads getLineId to learn which line was chosen.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.content.Context;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ru.mivera.lama.warehouseoperations.R;

public class ShipPKTaskResultsAdapter extends CursorRecyclerViewAdapter<ShipPKTaskResultsAdapter.ViewHolder> {

    /**
     * Registers itself as the row's context-menu listener, so each long-pressed row offers one
     * entry with item id 1.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{

        public TextView tv_tri_item_info;
        public TextView tv_tri_palett;
        public TextView tv_tri_item_date_qty;

        public ViewHolder(View view) {
            super(view);

            tv_tri_item_info = view.findViewById(R.id.tv_tri_item_info);
            tv_tri_palett = view.findViewById(R.id.tv_tri_palett);
            tv_tri_item_date_qty = view.findViewById(R.id.tv_tri_item_date_qty);

            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenu.add(Menu.NONE, 1, Menu.NONE, R.string.ship_pk_remove_position);
        }
    }

    /**
     * Kept to resolve the string resources used as format patterns while binding.
     */
    Context curCtx;
    /**
     * Id of the last long-pressed row. It stays 0 until the first long press and is overwritten by
     * each later one.
     */
    int lineId;

    public ShipPKTaskResultsAdapter(Context curCtx, Cursor cursor) {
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
    public ShipPKTaskResultsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.task_results_item, parent, false);
        return new ShipPKTaskResultsAdapter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ShipPKTaskResultsAdapter.ViewHolder holder, Cursor cursor) {

        final TaskResultObject taskResult = TaskResultObject.fromCursor(cursor);

        holder.tv_tri_item_info.setText(String.format("%s. %s, %s", taskResult.getItemId(), taskResult.getItemName(), taskResult.getUnit()));
        // The pallet pattern comes from resources and uses the default locale, while the next line
        // forces Locale.US so the quantity keeps a dot separator.
        holder.tv_tri_palett.setText(String.format(curCtx.getString(R.string.af_pallet_with_barcode), taskResult.getPartion()));
        holder.tv_tri_item_date_qty.setText(String.format(Locale.US, curCtx.getString(R.string.af_production_item), taskResult.getPartionDate(), taskResult.getQty(), taskResult.getUnit()));

        // A new listener is set on every bind because the holder may now show a different row, and
        // the closure captures this row's result.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setLineId(taskResult.getId());
                // Returning false leaves the long click unconsumed, so Android goes on to show the
                // context menu after lineId is already set.
                return false;
            }
        });

    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Drops the listener, and with it the captured result of the row that scrolled away; the
        // next bind installs a fresh one.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

}
