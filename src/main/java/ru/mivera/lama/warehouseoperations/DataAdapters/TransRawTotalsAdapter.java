/*
 * Binds task item totals, read from a database cursor, to rows that show the item id and name and
 * the fact against plan quantity with its unit. CursorRecyclerViewAdapter supplies the cursor to
 * onBindViewHolder. Each row is turned into a TaskItemTotalObject before any text is set.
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

public class TransRawTotalsAdapter extends CursorRecyclerViewAdapter<TransRawTotalsAdapter.ViewHolder> {

    public TransRawTotalsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_iti_item_info;
        public TextView tv_iti_item_qty;
        public ImageView iv_iti_ok;

        public ViewHolder(View view) {
            super(view);

            tv_iti_item_info = view.findViewById(R.id.tv_iti_item_info);
            tv_iti_item_qty = view.findViewById(R.id.tv_iti_item_qty);
            iv_iti_ok = view.findViewById(R.id.iv_iti_ok);
            // The check icon is hidden for every row, and no bind step shows it again.
            iv_iti_ok.setVisibility(View.GONE);
        }
    }

    @Override
    public TransRawTotalsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_total_item, parent, false);

        return new TransRawTotalsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransRawTotalsAdapter.ViewHolder viewHolder, Cursor cursor) {
        TaskItemTotalObject taskTotal = TaskItemTotalObject.fromCursor(cursor);

        // For item id "105" and name "Flour", this shows "105. Flour".
        viewHolder.tv_iti_item_info.setText(String.format("%s. %s", taskTotal.getItemId(),
                taskTotal.getItemName()));
        // Locale.US keeps a dot as the decimal separator. For example, fact 12.5, plan 20 and unit
        // "kg" give "12.500 / 20.000 kg".
        viewHolder.tv_iti_item_qty.setText(String.format(Locale.US, "%.3f / %.3f %s",
                taskTotal.getQtyFact(), taskTotal.getQtyPlan(), taskTotal.getUnit()));
    }

}
