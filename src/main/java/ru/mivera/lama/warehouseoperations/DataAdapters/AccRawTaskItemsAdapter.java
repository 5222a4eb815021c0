/*
 * Shows totals per task item from a cursor: id and name, fact over plan with three decimals, and
 * an OK icon once fact reaches plan. The background turns to the bad color while nothing has been
 * counted. A long press stores the item's id in lineId and returns false, so the row's context
 * menu opens with one accept-position entry (id 1). A menu handler can then read getLineId to know
 * which item was chosen. The long-press listener is removed when the holder is recycled.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ru.mivera.lama.warehouseoperations.R;

public class AccRawTaskItemsAdapter extends CursorRecyclerViewAdapter<AccRawTaskItemsAdapter.ViewHolder> {
    Context curCtx;
    /**
     * Id of the last long-pressed task item; it stays 0 until a long press happens.
     */
    int lineId;

    public AccRawTaskItemsAdapter(Context context, Cursor itemCursor){
        super(context, itemCursor);

        this.curCtx = context;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the adapter's own context rather than the parent's.
        View v = LayoutInflater.from(curCtx).inflate(R.layout.item_total_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor){
        Resources resources = curCtx.getResources();
        final TaskItemTotalObject taskItemTotal = TaskItemTotalObject.fromCursor(cursor);

        holder.tv_iti_item_info.setText(String.format("%s. %s", taskItemTotal.getItemId(), taskItemTotal.getItemName()));
        // Locale.US keeps '.' as the decimal separator: fact 1.5 and plan 3 show as "1.500 /
        // 3.000" followed by the unit.
        holder.tv_iti_item_qty.setText(String.format(Locale.US, "%.3f / %.3f %s",
                taskItemTotal.getQtyFact(), taskItemTotal.getQtyPlan(), taskItemTotal.getUnit()));

        // Fact 3 against plan 3 shows the icon; INVISIBLE keeps its space so the text does not
        // shift.
        holder.iv_iti_ok.setVisibility(taskItemTotal.getQtyFact() >= taskItemTotal.getQtyPlan() ? View.VISIBLE : View.INVISIBLE);

        // Any positive fact gives white even when it is below plan; zero or negative fact gives
        // the bad color.
        if (taskItemTotal.getQtyFact() > 0){
            holder.ll_iti.setBackgroundColor(resources.getColor(R.color.colorWhite));
        }
        else{
            holder.ll_iti.setBackgroundColor(resources.getColor(R.color.colorBad));
        }

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Holds the id of this row's task item, captured at bind time.
                setLineId(taskItemTotal.getId());

                // Returning false lets the long press go on to open the context menu registered by
                // ViewHolder.
                return false;
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Removes the listener so a recycled holder stops referring to its old task item.
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnCreateContextMenuListener{
        public TextView tv_iti_item_info;
        public TextView tv_iti_item_qty;
        public ImageView iv_iti_ok;

        public LinearLayout ll_iti;

        public ViewHolder(View v){
            super(v);

            tv_iti_item_info = (TextView)v.findViewById(R.id.tv_iti_item_info);
            tv_iti_item_qty = (TextView)v.findViewById(R.id.tv_iti_item_qty);
            iv_iti_ok = (ImageView)v.findViewById(R.id.iv_iti_ok);

            ll_iti = (LinearLayout) v.findViewById(R.id.ll_iti);

            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The single entry uses id 1; the chosen item comes from lineId.
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.acc_raw_accept_position);
        }
    }
}
