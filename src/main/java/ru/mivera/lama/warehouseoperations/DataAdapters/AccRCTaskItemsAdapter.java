/*
 * Binds rows of a receiving task from a database cursor, reading the current row through
 * TaskItemTotalObject.fromCursor. Each row shows the item, the pallet barcode with its date, and
 * fact over plan with three decimals. An OK icon appears when fact reaches plan. The background is
 * chosen by whether the database holds pallet results for this task and pallet, which costs one
 * extra DBHandler query on every bind.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

public class AccRCTaskItemsAdapter extends CursorRecyclerViewAdapter<AccRCTaskItemsAdapter.ViewHolder>{

    private Context curCtx;
    /**
     * Task id, combined with each row's pallet barcode to look up pallet results.
     */
    private String taskId;

    /**
     * Static factory that only forwards its arguments to the constructor.
     */
    public static AccRCTaskItemsAdapter getTaskItemsAccRCAdapter(Context context, Cursor taskItems, String taskId){

        return new AccRCTaskItemsAdapter(context, taskItems, taskId);
    }

    public AccRCTaskItemsAdapter(Context context, Cursor cursor, String taskId){
        super(context, cursor);

        this.curCtx = context;
        this.taskId = taskId;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor){
        Resources resources = curCtx.getResources();
        TaskItemTotalObject taskItem = TaskItemTotalObject.fromCursor(cursor);

        holder.tv_tl_itemInfo.setText(String.format("%s. %s", taskItem.getItemId(), taskItem.getItemName()));
        holder.tv_tl_pallet_barcode.setText(String.format(": %s (%s)", taskItem.getPalletBarcode(), taskItem.getPalletDate()));
        // Locale.US fixes '.' as the decimal separator whatever the device locale: fact 2 and plan
        // 2.5 show as "2.000 / 2.500" followed by the unit.
        holder.tv_tl_qtyPlanFact.setText(String.format(Locale.US,"%.3f / %.3f %s", taskItem.getQtyFact(),
                taskItem.getQtyPlan(), taskItem.getUnit()));
        // The icon shows when fact equals or exceeds plan. INVISIBLE keeps its space, so the row
        // layout does not shift.
        holder.iv_tl_ok.setVisibility(taskItem.getQtyFact() >= taskItem.getQtyPlan() ? View.VISIBLE : View.INVISIBLE);

        // Only whether the query returns a first row matters, and the cursor is closed right after
        // that check.
        Cursor palletResults = DBHandler.getInstance(curCtx).getPalletResults(this.taskId,
                taskItem.getPalletBarcode());
        boolean hasPalletResults = palletResults.moveToFirst();
        palletResults.close();

        // White when at least one pallet result row exists, the bad color otherwise.
        if (hasPalletResults){
            holder.ll_acc_rc_task_line.setBackgroundColor(resources.getColor(R.color.colorWhite));
        }
        else{
            holder.ll_acc_rc_task_line.setBackgroundColor(resources.getColor(R.color.colorBad));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.acc_rc_task_line_layout, parent, false);

        return new ViewHolder(v);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder{

        public TextView tv_tl_itemInfo;
        public TextView tv_tl_pallet_barcode;
        public TextView tv_tl_qtyPlanFact;
        public ImageView iv_tl_ok;

        public LinearLayout ll_acc_rc_task_line;

        public ViewHolder(View v){
            super(v);
            tv_tl_itemInfo = (TextView)v.findViewById(R.id.tv_tl_itemInfo);
            tv_tl_pallet_barcode = (TextView)v.findViewById(R.id.tv_tl_pallet_barcode);
            tv_tl_qtyPlanFact = (TextView)v.findViewById(R.id.tv_tl_qtyPlanFact);
            iv_tl_ok = (ImageView)v.findViewById(R.id.iv_tl_ok);

            ll_acc_rc_task_line = (LinearLayout)v.findViewById(R.id.ll_acc_rc_task_line);

        }
    }
}
