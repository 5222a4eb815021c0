/*
 * Shows pallet barcodes, reusing the pallets_list layout with its item and quantity text views
 * hidden. A pallet gets the in-work color when getWasInBatch() is true. A long press stores the
 * row's position in palletIndex and returns false, so the context menu with its single
 * remove-pallet entry (id 1) opens. palletIndex then tells a caller which pallet the menu was
 * opened for.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.mivera.lama.warehouseoperations.R;

public class AccRawPalletListAdapter extends RecyclerView.Adapter<AccRawPalletListAdapter.ViewHolder> {
    private LayoutInflater inflater;
    private List<PalletObject> pallets;
    private Context curCtx;
    /**
     * Position of the last long-pressed row, an index into the pallets list; it stays 0 until a
     * long press.
     */
    int palletIndex;


    public AccRawPalletListAdapter(Context ctx, List<PalletObject> pallets) {
        this.pallets = pallets;
        this.curCtx = ctx;
        this.inflater = LayoutInflater.from(ctx);
    }

    public int getPalletIndex() {
        return palletIndex;
    }

    public void setPalletIndex(int palletIndex) {
        this.palletIndex = palletIndex;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.pallets_list, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position){
        Resources resources = curCtx.getResources();
        final PalletObject pallet = pallets.get(position);

        holder.tv_il_barcode.setText(pallet.getBarcode());

        if (pallet.getWasInBatch()){
            holder.ll_pallets_list.setBackgroundColor(resources.getColor(R.color.colorInWork));
        }
        else{
            holder.ll_pallets_list.setBackgroundColor(resources.getColor(R.color.colorWhite));
        }

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Uses the position captured when this row was bound.
                setPalletIndex(position);

                return false;
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clears the listener so a recycled holder keeps no captured position until it is bound
        // again.
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return pallets.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener {

        final TextView tv_il_item;
        final TextView tv_il_barcode;
        final TextView tv_il_qty;
        final LinearLayout ll_pallets_list;

        ViewHolder(View view){
            super(view);
            tv_il_item = (TextView)view.findViewById(R.id.tv_il_item);
            tv_il_barcode = (TextView)view.findViewById(R.id.tv_il_barcode);
            tv_il_qty = (TextView)view.findViewById(R.id.tv_il_qty);
            ll_pallets_list = (LinearLayout)view.findViewById(R.id.ll_pallets_list);
            // Only the barcode is shown here, so the other two views are GONE and take no space.
            tv_il_item.setVisibility(View.GONE);
            tv_il_qty.setVisibility(View.GONE);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The single entry uses id 1; the pallet it refers to comes from palletIndex.
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.acc_raw_remove_pallet);
        }
    }
}
