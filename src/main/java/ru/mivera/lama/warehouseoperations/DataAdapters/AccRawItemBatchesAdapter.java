/*
 * Shows the batches of one task item from a cursor. Each row gives the date interval, pallets laid
 * out two per line, the batch type name, the group barcode, fact over planned quantity, and a
 * color by progress. A long press does not consume the event. It records the batch's line id in
 * adapter fields, along with whether the batch may be deleted (it has a non-empty production start
 * date) and whether the task item's getMercury() equals 1. It then returns false so the row's
 * context menu opens, and a menu handler can read those fields through the getters. The listener
 * is cleared when the holder is recycled.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.R;

public class AccRawItemBatchesAdapter extends CursorRecyclerViewAdapter<AccRawItemBatchesAdapter.ViewHolder> {
    Context curCtx;
    /**
     * Task item whose unit labels every row and whose getMercury() value is read on long press.
     */
    TaskItemTotalObject taskItem;
    /**
     * Id of the last long-pressed batch; it stays 0 until a long press happens.
     */
    int lineId;
    /**
     * Set on long press to true only when the batch has a non-empty production start date.
     */
    boolean allowDeleteBatch;
    boolean isMercury;

    public AccRawItemBatchesAdapter(Context context, Cursor itemBatches, TaskItemTotalObject taskItem){
        super(context, itemBatches);

        this.curCtx = context;
        this.taskItem = taskItem;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    public boolean getIsMercury() {
        return isMercury;
    }

    public void setIsMercury(boolean isMercury) {
        this.isMercury = isMercury;
    }

    public boolean getAllowDeleteBatch() {
        return allowDeleteBatch;
    }

    public void setAllowDeleteBatch(boolean allowDeleteBatch) {
        this.allowDeleteBatch = allowDeleteBatch;
    }

    /**
     * Splits a comma-separated string and rejoins it with two pallets per line. Even indexes get
     * ", " and odd indexes get ",\n", then everything from the last comma on is cut. For example,
     * "A,B,C" builds "A, B,\nC, " and returns "A, B,\nC", while "A,B" returns "A, B".
     */
    public String getParsePallets(String palletsString){
        String[] palletsArray = palletsString.split(",");

        String result = "";

        // Two pallets per line, the trailing comma is cut off
        for (int i = 0; i < palletsArray.length; i++ ){
            if (i % 2 == 0){
                result += String.format("%s, ", palletsArray[i]);
            }
            else{
                result += String.format("%s,\n", palletsArray[i]);
            }
        }

        // Removes the final separator together with any trailing space or newline that follows it.
        result = result.substring(0, result.lastIndexOf(","));

        return result;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(curCtx).inflate(R.layout.batch_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor){
        Resources resources = curCtx.getResources();
        final TaskBatchObject taskBatchObject = TaskBatchObject.fromCursor(cursor);

        holder.tv_bi_batch_date.setText(taskBatchObject.getDateInterval());

        // An empty pallet string shows the placeholder text instead of being passed to
        // getParsePallets.
        String pallets = taskBatchObject.getPallets().equals("") ?
                "Нет лотков" : getParsePallets(taskBatchObject.getPallets());

        holder.tv_bi_pallets.setText(pallets);


        holder.tv_bi_batch_type.setText(CommonFunc.getBatchTypeRusName(CommonFunc.string2BatchType(
                taskBatchObject.getBatchType())));
        // An empty group barcode leaves the field blank; otherwise the barcode gets the "Гр.: "
        // prefix.
        holder.tv_bi_batch_group_barcode.setText(taskBatchObject.getGroupBarcode().equals("") ? "" :
                String.format(Locale.US, "Гр.: %s", taskBatchObject.getGroupBarcode()));
        holder.tv_bi_batch_qty.setText(String.format(Locale.US,"%.3f / %.3f %s",
                taskBatchObject.getQtyFact(), taskBatchObject.getQty(), taskItem.getUnit()));

        // With a planned quantity of 10: fact 0 gives the bad color, fact 4 gives white, and fact
        // 10 or more gives the in-work color.
        if (taskBatchObject.getQtyFact() > 0){
            if (taskBatchObject.getQtyFact() < taskBatchObject.getQty()){
                holder.ll_bi_main.setBackgroundColor(resources.getColor(R.color.colorWhite));
            }
            else{
                holder.ll_bi_main.setBackgroundColor(resources.getColor(R.color.colorInWork));
            }
        }
        else{
            holder.ll_bi_main.setBackgroundColor(resources.getColor(R.color.colorBad));
        }

        // The recorded fields always describe the last row long-pressed, so code reading the
        // getters after the menu opens sees this row's batch.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setAllowDeleteBatch(!taskBatchObject.getProdDateBegin().equals(""));

                setIsMercury(taskItem.getMercury() == 1);
                setLineId(taskBatchObject.getId());

                // Returning false lets the long press go on to open the context menu that
                // ViewHolder registers.
                return false;
            }
        });

    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Dropping the listener means a recycled holder no longer refers to its old batch object
        // until it is bound again.
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    implements View.OnCreateContextMenuListener {

        public TextView tv_bi_batch_date;
        public TextView tv_bi_pallets;
        public TextView tv_bi_batch_type;
        public TextView tv_bi_batch_group_barcode;
        public TextView tv_bi_batch_qty;

        public LinearLayout ll_bi_main;

        public ViewHolder(View v){
            super(v);

            ll_bi_main = (LinearLayout) v.findViewById(R.id.ll_bi_main);

            tv_bi_batch_date = (TextView)v.findViewById(R.id.tv_bi_batch_date);
            tv_bi_pallets = (TextView)v.findViewById(R.id.tv_bi_pallets);
            tv_bi_batch_type = (TextView)v.findViewById(R.id.tv_bi_batch_type);
            tv_bi_batch_group_barcode = (TextView)v.findViewById(R.id.tv_bi_batch_group_barcode);
            tv_bi_batch_qty = (TextView)v.findViewById(R.id.tv_bi_batch_qty);

            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Menu ids 2, 3 and 4 are the same for every row. The selected batch is therefore
            // identified by the lineId recorded on long press, not by the menu item.
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.change_qty);
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.acc_raw_remove_partion_date);
            menu.add(Menu.NONE, 4, Menu.NONE, R.string.acc_raw_remove_all_pallet);
        }
    }
}
