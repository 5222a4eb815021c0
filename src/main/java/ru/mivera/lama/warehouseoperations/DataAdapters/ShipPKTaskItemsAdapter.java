/*
 * Shows task item totals in a RecyclerView fed by a cursor. Each bound row is turned into a
 * TaskItemTotalObject and rendered as an item caption, an actual-versus-planned quantity and a
 * check mark. Holders are inflated from the item_total_item layout.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ru.mivera.lama.warehouseoperations.R;

public class ShipPKTaskItemsAdapter extends CursorRecyclerViewAdapter<ShipPKTaskItemsAdapter.ViewHolder> {

    /**
     * Caches the three views, found once per inflated row, so binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public TextView tv_iti_item_info;
        public TextView tv_iti_item_qty;
        public ImageView iv_iti_ok;

        public ViewHolder(View view) {
            super(view);

            tv_iti_item_info = view.findViewById(R.id.tv_iti_item_info);
            tv_iti_item_qty = view.findViewById(R.id.tv_iti_item_qty);
            iv_iti_ok = view.findViewById(R.id.iv_iti_ok);
        }
    }

    public ShipPKTaskItemsAdapter(Context curCtx, Cursor cursor) {
        super(curCtx, cursor);
    }

    @Override
    public ShipPKTaskItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_total_item, parent, false);
        return new ShipPKTaskItemsAdapter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ShipPKTaskItemsAdapter.ViewHolder holder, Cursor cursor) {

        TaskItemTotalObject tito = TaskItemTotalObject.fromCursor(cursor);

        holder.tv_iti_item_info.setText(String.format("%s. %s", tito.getItemId(), tito.getItemName()));
        // Locale.US keeps a dot as the decimal separator: actual 1.5, plan 2 and unit kg show as
        // "1.500 / 2.000 kg".
        holder.tv_iti_item_qty.setText(String.format(Locale.US,"%.3f / %.3f %s", tito.getQtyFact(), tito.getQtyPlan(), tito.getUnit()));
        // The check shows once the actual quantity reaches or passes the plan. INVISIBLE rather
        // than GONE keeps its space, so the row layout does not shift.
        holder.iv_iti_ok.setVisibility(tito.getQtyFact() >= tito.getQtyPlan() ? View.VISIBLE : View.INVISIBLE );

    }

}
