/*
 * Binds cursor rows of batches to list items. Each row becomes a TaskBatchObject whose item, date
 * interval, pallets and actual-versus-planned quantity fill the row's text views. getParsePallets
 * reflows the pallet list two values per line. A long press records the pressed batch's id in
 * lineId before the row's context menu opens; the menu has entries with ids 2 and 3. Code handling
 * the menu can then read that id through getLineId.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ru.mivera.lama.warehouseoperations.R;

public class TransRawBatchesAdapter extends CursorRecyclerViewAdapter<TransRawBatchesAdapter.ViewHolder> {

    Context curCtx;
    /**
     * Id of the most recently long-pressed batch; it is 0 until a row is long-pressed.
     */
    int lineId;

    public TransRawBatchesAdapter(Context ctx, Cursor cursor) {
        super(ctx, cursor);
        this.curCtx = ctx;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    /**
     * strPallets must be non-null. Values are split on commas. Each is rejoined with a comma and
     * space when at an even position, and with a comma and line break when at an odd one. The
     * result is then cut at the last comma to drop the trailing separator. "P1,P2,P3" builds "P1,
     * P2,", a line break, then "P3, ", which is cut to end at "P3". An empty input builds ", ",
     * which is cut to "".
     */
    public String getParsePallets(String strPallets) {
        String pallets = "";
        String[] palletSplit = strPallets.split(",");
        int k = 0;
        for (String s : palletSplit) {
            if (k % 2 == 0) {
                pallets += String.format("%s, ", s);
            } else {
                pallets += String.format("%s,\n", s);
            }
            k++;
        }
        pallets = pallets.substring(0, pallets.lastIndexOf(","));

        return pallets;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(curCtx).inflate(R.layout.batch_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @NonNull Cursor cursor) {
        final TaskBatchObject taskBatchObject = TaskBatchObject.fromCursor(cursor);
        holder.tv_bi_item.setText(String.format("%s. %s", taskBatchObject.getItemId(), taskBatchObject.getItemName()));
        // The production-date string resource serves as a format pattern, with the batch's date
        // interval as its argument.
        holder.tv_bi_batch_date.setText(String.format(curCtx.getString(R.string.af_production_date), taskBatchObject.getDateInterval()));

        String pallets = getParsePallets(taskBatchObject.getPallets());
        holder.tv_bi_pallets.setText(pallets);

        // Locale.US keeps a dot as the decimal separator whatever the device locale. An actual 2.5
        // against a planned 10 in kg shows as "2.500 / 10.000 kg".
        holder.tv_bi_batch_qty.setText(String.format(Locale.US, "%.3f / %.3f %s",
                taskBatchObject.getQtyFact(),
                taskBatchObject.getQty(),
                taskBatchObject.getUnit()));

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Stores the batch id and returns false, so the click is not consumed and the
                // context menu still opens with this line recorded.
                setLineId(taskBatchObject.getId());
                return false;
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{
        public TextView tv_bi_item;
        public TextView tv_bi_batch_date;
        public TextView tv_bi_pallets;
        public TextView tv_bi_batch_type;
        public TextView tv_bi_batch_qty;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_bi_item = itemView.findViewById(R.id.tv_bi_item);
            tv_bi_batch_date = itemView.findViewById(R.id.tv_bi_batch_date);
            tv_bi_pallets = itemView.findViewById(R.id.tv_bi_pallets);
            tv_bi_batch_type = itemView.findViewById(R.id.tv_bi_batch_type);
            tv_bi_batch_qty = itemView.findViewById(R.id.tv_bi_batch_qty);

            tv_bi_batch_date.setTypeface(Typeface.DEFAULT);
            // INVISIBLE hides the batch type but keeps its space in the layout, so the other
            // fields stay where they are.
            tv_bi_batch_type.setVisibility(View.INVISIBLE);
            tv_bi_item.setVisibility(View.VISIBLE);

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo)
        {
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.change_qty);
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.remove_partion_date);
        }
    }
}
