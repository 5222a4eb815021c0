/*
 * Shows the items on one pallet, each row with item id and name, fact over plan quantity with
 * unit, and a background that turns to the bad color when fact and plan differ by more than
 * 0.0001. A long press on a row opens a dialog that edits the fact quantity of that row's
 * ItemOnPalletObject in place. The adapter keeps the list reference given to the constructor
 * rather than a copy, so the edit lands in the caller's list. After saving, the dialog asks the
 * activity to reload its pallet list with the activity's current pallet weight, and the reload
 * redraws the rows.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

import ru.mivera.lama.warehouseoperations.AccRCPalletActivity;
import ru.mivera.lama.warehouseoperations.R;

public class AccRCItemsOnPalletListAdapter extends RecyclerView.Adapter<AccRCItemsOnPalletListAdapter.ViewHolder> {
    private LayoutInflater inflater;
    private List<ItemOnPalletObject> itemsOnPallet;
    /**
     * Context used for colors, the message string and building the edit dialog.
     */
    private Context curCtx;
    /**
     * Activity called back after a fact quantity is saved, so it can rebuild the pallet list.
     */
    private AccRCPalletActivity activity;

    public AccRCItemsOnPalletListAdapter(Context context, AccRCPalletActivity _activity,
                                  List<ItemOnPalletObject> itemsOnPallet) {
        this.curCtx = context;
        this.activity = _activity;
        this.itemsOnPallet = itemsOnPallet;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.items_on_pallet_list, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position){
        Resources resources = curCtx.getResources();
        // Declared final so the long-click listener created below can capture this row's object.
        final ItemOnPalletObject itemOnPallet = itemsOnPallet.get(position);

        holder.tv_iopl_itemInfo.setText(String.format("%s. %s", itemOnPallet.getItemId(), itemOnPallet.getItemName()));
        holder.tv_iopl_qtyPlanFact.setText(String.format("%s / %s %s", itemOnPallet.getQtyFactStr(),
                itemOnPallet.getQtyPlanStr(), itemOnPallet.getUnit()));

        // The listener is replaced on every bind, so a recycled holder always edits the object it
        // currently shows.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                changeFactQtyDialog(itemOnPallet);
                return true;
            }
        });

        // Quantities are doubles, so they are compared with a tolerance instead of equality:
        // differences up to 0.0001 count as equal, while plan 10 and fact 9.5 differ by 0.5 and
        // the row is marked bad.
        if (Math.abs(itemOnPallet.qtyPlan - itemOnPallet.qtyFact) > 0.0001){
            holder.ll_items_on_pallet.setBackgroundColor(resources.getColor(R.color.colorBad));
        }
        else{
            holder.ll_items_on_pallet.setBackgroundColor(resources.getColor(R.color.colorWhite));
        }


    }

    @Override
    public int getItemCount() {
        return itemsOnPallet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        final LinearLayout ll_items_on_pallet;

        final TextView tv_iopl_itemInfo;
        final TextView tv_iopl_qtyPlanFact;

        ViewHolder(View view){
            super(view);

            tv_iopl_itemInfo = (TextView)view.findViewById(R.id.tv_iopl_itemInfo);
            tv_iopl_qtyPlanFact = (TextView)view.findViewById(R.id.tv_iopl_qtyPlanFact);

            ll_items_on_pallet = view.findViewById(R.id.ll_items_on_pallet);
        }
    }

    /**
     * Prefills the input with the current fact quantity. On OK the text is parsed as a double,
     * rounded to a whole number when the item is not weighed, stored on the object, and the
     * activity reloads the list. Cancel changes nothing.
     */
    public void changeFactQtyDialog(final ItemOnPalletObject _itemOnPallet) {
        AlertDialog.Builder builder = new AlertDialog.Builder(curCtx);
        builder.setTitle(_itemOnPallet.getItemName());

        String message = String.format(curCtx.getString(R.string.acc_rc_fact_qty_edit_message), _itemOnPallet.getQtyPlanStr(),
                _itemOnPallet.getUnit());
        builder.setMessage(message);

        final EditText input = new EditText(curCtx);
        // setShowSoftInputOnFocus exists only from API 21, so on older devices the soft keyboard
        // may still open on focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            input.setShowSoftInputOnFocus(false);
        }
        // Signed decimal input, so a minus sign and a decimal point can both be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(_itemOnPallet.getQtyFactStr());
        input.setGravity(Gravity.CENTER);
        // Selects the whole prefilled value so the first typed character replaces it.
        input.setSelection(0,input.length());

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Double newFactQty;
                try {
                    newFactQty = Double.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    // Empty or unparseable text closes the dialog and leaves the fact quantity as
                    // it was.
                    return;
                }
                if (!_itemOnPallet.getIsWeight()){
                    // The "##" pattern has no fraction digits, so formatting rounds with
                    // DecimalFormat's default HALF_EVEN mode: 2.5 becomes "2", 3.5 becomes "4",
                    // and the result is parsed back to a Double.
                    DecimalFormat roundZero = new DecimalFormat("##");
                    newFactQty = Double.valueOf(roundZero.format(newFactQty));
                }

                _itemOnPallet.setQtyFact(newFactQty);

                // The activity's current pallet weight is passed back so the list is rebuilt and
                // this row is recolored against the new fact.
                activity.reloadPalletList(activity.getPalletWeight());
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }
}
