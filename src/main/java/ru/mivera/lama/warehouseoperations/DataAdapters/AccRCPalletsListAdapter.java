/*
 * Lists pallets, showing each pallet's item, barcode and weight, followed by "кг" when its
 * quantity type is Weight and "шт" otherwise. It shows the list passed in as is, and its rows have
 * no click handling.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.R;

public class AccRCPalletsListAdapter extends RecyclerView.Adapter<AccRCPalletsListAdapter.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Held by reference, so changes the caller makes to this list appear once the adapter is
     * notified.
     */
    private List<PalletObject> pallets;

    public AccRCPalletsListAdapter(Context context, List<PalletObject> pallets) {
        this.pallets = pallets;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.pallets_list, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position){
        PalletObject pallet = pallets.get(position);

        holder.tv_il_item.setText(pallet.getItem());
        holder.tv_il_barcode.setText(pallet.getBarcode());
        // Any quantity type other than Weight, including null, falls into the "шт" branch.
        holder.tv_il_qty.setText(String.format("%s %s",
                pallet.getWeight(), pallet.getQtyType() == ComplexTypes.qtyType.Weight ? "кг" : "шт"));
    }

    @Override
    public int getItemCount() {
        return pallets.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        final TextView tv_il_item;
        final TextView tv_il_barcode;
        final TextView tv_il_qty;

        ViewHolder(View view){
            super(view);
            tv_il_item = (TextView)view.findViewById(R.id.tv_il_item);
            tv_il_barcode = (TextView)view.findViewById(R.id.tv_il_barcode);
            tv_il_qty = (TextView)view.findViewById(R.id.tv_il_qty);
        }
    }
}
