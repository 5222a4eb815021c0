/*
 * Shows pallets in a RecyclerView, one row per pallet, with only the barcode label left visible. A
 * long press on a row stores that row's position in palletIndex and then opens a context menu with
 * one remove item. A menu handler can then call getPalletIndex to learn which pallet the chosen
 * item refers to. The adapter keeps the caller's list reference, so getItemCount follows whatever
 * that list holds.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.content.Context;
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

public class TransRawPalletListAdapter extends RecyclerView.Adapter<TransRawPalletListAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private List<PalletObject> pallets;
    private Context curCtx;
    /**
     * Holds the adapter position of the last long-pressed row; it starts at 0 and keeps the last
     * value until another long press.
     */
    int palletIndex;

    public int getPalletIndex() {
        return palletIndex;
    }
    public void setPalletIndex(int index) {
        palletIndex = index;
    }

    public TransRawPalletListAdapter(Context context, List<PalletObject> pallets){
        this.pallets = pallets;
        this.curCtx = context;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = inflater.inflate(R.layout.pallets_list, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position){
        PalletObject pallet = pallets.get(position);

        // устанавливаем данные в текстовые метки
        holder.tv_il_barcode.setText(pallet.getBarcode());
        // The listener captures the position as it was at bind time, so the stored index is the
        // position from the row's last bind.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setPalletIndex(position);
                // Returning false leaves the long click unconsumed, so the view goes on to show
                // the context menu registered in ViewHolder.
                return false;
            }
        });
    }

    /**
     * The listener is cleared here, and the next onBindViewHolder installs a fresh one for the new
     * position.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        // removing onLongClickListener form recycled views
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return pallets.size();
    }

    // наблюдатель для контекстного меню
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{

        /**
         * Only tv_il_barcode is filled; the item and quantity labels are hidden once per holder in
         * the constructor.
         */
        final TextView tv_il_item, tv_il_barcode, tv_il_qty;
        final LinearLayout ll_pallets_list;

        // на лонг клик открываем контекстное меню
        ViewHolder(View view){
            super(view);
            tv_il_item = view.findViewById(R.id.tv_il_item);
            tv_il_barcode = view.findViewById(R.id.tv_il_barcode);
            tv_il_qty = view.findViewById(R.id.tv_il_qty);
            ll_pallets_list = view.findViewById(R.id.ll_pallets_list);
            // прячем ненужные метки
            tv_il_item.setVisibility(View.GONE);
            tv_il_qty.setVisibility(View.GONE);

            // Registers the holder as the menu creator, so a long press that is not consumed ends
            // in onCreateContextMenu.
            view.setOnCreateContextMenuListener(this);
        }

        /**
         * The single item has id 1, which a selection handler must match; both group and order are
         * Menu.NONE.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu,  //контекстное меню
                                        View v,            //представление, для которого создается меню
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // добавляем пункты меню через метод add()
            // в параметрах указываем идентификатор группы, идентификатор пункта, порядок и название пункта
            menu.add(Menu.NONE,1, Menu.NONE, R.string.traw_remove_pallet);
        }

    }
}
