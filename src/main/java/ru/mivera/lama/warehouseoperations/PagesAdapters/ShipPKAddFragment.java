/*
 * Builds shipment results from scanner input and a small form. Scanned codes starting with "25"
 * are collected as pallets; other codes identify an item, by weight barcode or plain barcode,
 * first in the local database and otherwise through a remote lookup. processBarcode, the remote
 * callback and postProcessBarcode share curBarcodeStr, curtaskItem and curQty, and
 * postProcessBarcode fills the form from them. addResult validates the form and writes one result
 * per pallet in a single database transaction, then clears the form. The scanner is attached in
 * onResume and detached in onPause, and a date picker sets the production date used for every
 * result.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.mivera.lama.warehouseoperations.CommonClasses.BarCodeHandler;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskItemObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_GetItemByBarcode;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.ShipmentPKActivity;

public class ShipPKAddFragment extends Fragment implements ComplexTypes.ViewPagerFragmentManagement {

    private Context curCtx;
    private View curView;

    private String taskId;
    /**
     * Last scanned code; kept so postProcessBarcode can look the item up again after the
     * asynchronous remote request returns.
     */
    private String curBarcodeStr;

    private TextView tv_aa_partion_date;
    private TextView tv_aa_item_name;
    private TextView tv_aa_partion_barcode_label;
    private EditText et_aa_item_id;
    /**
     * Holds the scanned pallet codes joined by ", "; addResult splits this text to get the pallet
     * list.
     */
    private EditText et_aa_partion_barcode;
    private EditText et_aa_item_qty;

    /**
     * Formats the production date as yyyy-MM-dd for the stored results.
     */
    private SimpleDateFormat sdf;
    /**
     * Holds the production date; it starts at the moment of creation, is changed only by the date
     * picker, and is not reset by clearDesignFragments.
     */
    private Calendar calendar = Calendar.getInstance();

    private TaskItemObject curtaskItem = null;
    /**
     * Null means the barcode carried no weight, so the quantity field is left blank for manual
     * entry.
     */
    private Double curQty = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.curCtx = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_ship_pk_add, container, false);

        // The cast requires this fragment to be hosted by ShipmentPKActivity.
        taskId = ((ShipmentPKActivity) getActivity()).getTask_id();
        setDesign();

        return curView;
    }

    /**
     * Binds the views, shows the initial date, puts focus on the quantity field and wires the
     * Enter key, the buttons and the date picker.
     */
    void setDesign() {
        tv_aa_partion_date = (TextView) curView.findViewById(R.id.tv_aa_partion_date);
        tv_aa_item_name = (TextView) curView.findViewById(R.id.tv_aa_item_name);
        tv_aa_partion_barcode_label = (TextView) curView.findViewById(R.id.tv_aa_partion_barcode_label);

        et_aa_partion_barcode = (EditText) curView.findViewById(R.id.et_aa_partion_barcode);
        et_aa_item_id = (EditText) curView.findViewById(R.id.et_aa_item_id);
        et_aa_item_qty = (EditText) curView.findViewById(R.id.et_aa_item_qty);

        sdf = new SimpleDateFormat("yyyy-MM-dd");

        setDate();

        // With the soft keyboard suppressed and focus on quantity, a hardware Enter in this field
        // submits the form.
        et_aa_item_qty.setShowSoftInputOnFocus(false);
        et_aa_item_qty.requestFocus();

        et_aa_item_qty.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN adds the result once per Enter press, not again on
                // key up; returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    addResult();
                    return true;
                }
                return false;
            }
        });

        DatePickerDialog.OnDateSetListener d=new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // A future date is rejected by resetting the calendar to now and warning. Example:
                // picking tomorrow leaves today's date shown.
                if (calendar.getTime().after(new Date(System.currentTimeMillis()))) {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    Toast.makeText(curCtx, R.string.err_prod_date_more_this_date, Toast.LENGTH_LONG).show();
                }
                setDate();
            }
        };

        curView.findViewById(R.id.btn_aa_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addResult();
            }
        });

        curView.findViewById(R.id.btn_aa_clear_pallets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the pallet list and its label are reset; the item and quantity fields stay
                // as they are.
                tv_aa_partion_barcode_label.setText(R.string.pallets_null);
                et_aa_partion_barcode.setText("");
                Toast.makeText(curCtx, R.string.ship_pk_pallets_is_clear, Toast.LENGTH_LONG).show();
            }
        });

        tv_aa_partion_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date currently held in calendar.
                new DatePickerDialog(getActivity(), d, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    void setDate() {
        // Shows the calendar's date in the device's date format; the stored value uses sdf
        // instead.
        tv_aa_partion_date.setText(DateUtils.formatDateTime(getActivity(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The count is the number of ", "-separated entries, e.g. "A, B" gives 2; an empty field
        // shows 0.
        tv_aa_partion_barcode_label.setText(et_aa_partion_barcode.getText().toString().isEmpty() ? curCtx.getString(R.string.pallets_null) :
                String.format(Locale.US, "Лотки (%d)", et_aa_partion_barcode.getText().toString().split(", ").length));

        // The scanner is attached only while the fragment is resumed.
        BarCodeHandler.getInstance(this, curCtx).resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching here pairs with resume in onResume, so scans do not reach this fragment while
        // it is paused.
        BarCodeHandler.getInstance(this, curCtx).pause();
    }

    @Override
    public void onSwithOn() {

    }

    /**
     * Both callbacks end in postProcessBarcode with scanning set to true. The response text is
     * ignored, and on success the item is read again from the local database.
     */
    public void getItemByBarcode(String task_guid, String barcode) {
        SM_GetItemByBarcode getItemByBarcode = new SM_GetItemByBarcode(curCtx);
        getItemByBarcode.setOnConnectionGetItemByBarcode(new ComplexTypes.OnGetItemByBarcode() {
            @Override
            public void onSuccess(String remoteString) {
                postProcessBarcode("", true);
            }

            @Override
            public void onFailure(Exception e) {
                postProcessBarcode(e.getMessage(), true);
            }
        });
        getItemByBarcode.getItemByBarcode(task_guid, barcode);
    }

    public void processBarcode(String barcode) {
        this.curBarcodeStr = barcode;
        // Codes starting with "25" are pallets. A pallet is rejected if it already appears in the
        // field text or is already in the task; otherwise it is appended. Example: "250001" plus a
        // scan of "250002" gives "250001, 250002" and the label "Лотки (2)".
        if (barcode.substring(0, 2).equals("25")) {
            // отсканирован паллетник
            if (et_aa_partion_barcode.getText().toString().contains(barcode)) {
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_pallet_already_scan), barcode), Toast.LENGTH_LONG).show();
                return;
            }
            if (DBHandler.getInstance(curCtx).checkPalletInTask(taskId, barcode)) {
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_pallet_already_contains), barcode), Toast.LENGTH_LONG).show();
                return;
            }

            et_aa_partion_barcode.setText(!et_aa_partion_barcode.getText().toString().isEmpty() ?
                    et_aa_partion_barcode.getText().toString() + ", " + barcode : barcode);
            tv_aa_partion_barcode_label.setText(String.format(Locale.US, "Лотки (%d)", et_aa_partion_barcode.getText().toString().split(", ").length));

            return;
        } else if (BarCodeHandler.isWeightBC(barcode)) {
            // For a weight barcode the item id and the weight are both taken from the code; the
            // item is found by that id, and the weight becomes the prefilled quantity.
            String item_id = BarCodeHandler.getItemIdByWeightBC(barcode);
            if (item_id == null || item_id.equals("")) {
                Toast.makeText(curCtx, R.string.err_null_item_id, Toast.LENGTH_LONG).show();
                return;
            }
            curtaskItem = TaskItemObject.fromCursor(DBHandler.getInstance(curCtx).getItemInfoByAXCode(taskId,item_id));
            curQty = BarCodeHandler.getWeightByWeightBC(barcode);
        } else {
            // A plain barcode is matched to a task item directly; its quantity must be typed.
            curtaskItem = TaskItemObject.fromCursor(DBHandler.getInstance(curCtx).getTasksItemByBC(taskId, barcode));
            curQty = null;
        }
        // The remote lookup is only called when the local query gave no item; for weight codes it
        // receives the extracted item id, otherwise the raw code.
        if (curtaskItem == null)
            getItemByBarcode(taskId, (BarCodeHandler.isWeightBC(barcode)) ? BarCodeHandler.getItemIdByWeightBC(barcode) : barcode);
        else
            postProcessBarcode("", false);
    }

    /**
     * When scanning is true this follows a remote lookup. An error message clears the item fields
     * and stops; otherwise the item is re-queried locally from curBarcodeStr just as
     * processBarcode does. Then the form is filled, and the quantity is cleared unless a weight is
     * known.
     */
    public void postProcessBarcode(String err, boolean scanning) {
        if (scanning) {
            if (!err.equals("")) {
                et_aa_item_id.setText("");
                tv_aa_item_name.setText("");
                Toast.makeText(curCtx, err, Toast.LENGTH_LONG).show();
                return;
            }
            if (BarCodeHandler.isWeightBC(curBarcodeStr)) {
                String item_id = BarCodeHandler.getItemIdByWeightBC(curBarcodeStr);
                curtaskItem = TaskItemObject.fromCursor(DBHandler.getInstance(curCtx).getItemInfoByAXCode(taskId, item_id));
                curQty = BarCodeHandler.getWeightByWeightBC(curBarcodeStr);
            } else {
                curtaskItem = TaskItemObject.fromCursor(DBHandler.getInstance(curCtx).getTasksItemByBC(taskId, curBarcodeStr));
                curQty = null;
            }
        }
        et_aa_item_id.setText(curtaskItem.getItemId());
        tv_aa_item_name.setText(curtaskItem.getItemName());
        et_aa_item_qty.setText("");
        if (curQty != null) {
            et_aa_item_qty.setText(curQty.toString());
            // Places the cursor after the prefilled weight so further typing appends to it.
            et_aa_item_qty.setSelection(et_aa_item_qty.getText().length());
        }
    }

    /**
     * Checks, in order, item, pallets, quantity present, quantity numeric and quantity nonzero,
     * each stopping with its own message. It then writes the same item, date and quantity once per
     * pallet. Example: pallets "A, B" with quantity 5 give two results of 5 each.
     */
    void addResult() {
        String prod_date = sdf.format(calendar.getTimeInMillis());

        Double qty = Double.valueOf(0);

        if (et_aa_item_id.getText().toString().isEmpty()) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_item), Toast.LENGTH_LONG).show();
            return;
        }
        if (et_aa_partion_barcode.getText().toString().isEmpty()) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_sell), Toast.LENGTH_LONG).show();
            return;
        }
        if (et_aa_item_qty.getText().toString().isEmpty()) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_qty), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            qty = Double.valueOf(et_aa_item_qty.getText().toString());
        } catch(Exception e) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_number), Toast.LENGTH_LONG).show();
            // An unparsable quantity is cleared so the user can retype it.
            et_aa_item_qty.setText("");
            return;
        }
        // Only exactly zero is refused; negative quantities pass through.
        if (qty == 0) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_null_qty), Toast.LENGTH_LONG).show();
            return;
        }

        String[] pallets = et_aa_partion_barcode.getText().toString().split(", ");
        try {
            ArrayList<String> errors = new ArrayList<>();
            DBHandler.getInstance(curCtx).getWritableDatabase().beginTransaction();
            for (String pallet : pallets) {
                String result = DBHandler.getInstance(curCtx).addTaskResult(taskId, et_aa_item_id.getText().toString(), pallet, prod_date, qty, ComplexTypes.taskType.ShipPK);
                // A nonempty string from addTaskResult is an error message; the loop still tries
                // the remaining pallets.
                if (!result.equals("")) {
                    errors.add(result);
                }
            }
            if (errors.size() != 0) {
                String error = "";
                for (String error_item : errors) {
                    if (error_item.equals(""))
                        continue;
                    // The first message is prefixed with the general error text and a newline, and
                    // later ones are joined with ",\n".
                    error += (error.equals("")) ? String.format("%s\n%s", curCtx.getString(R.string.err_add_result), error_item) : ",\n" + error_item;
                }
                Toast.makeText(curCtx, error, Toast.LENGTH_LONG).show();
                // Returning here skips setTransactionSuccessful, so endTransaction in finally
                // rolls back every row written in this call and the form keeps its contents.
                return;
            }

            Toast.makeText(curCtx, curCtx.getString(R.string.add_position), Toast.LENGTH_LONG).show();
            BarCodeHandler.getInstance(this, curCtx).playMusicOk();

            // Marked successful only after all pallets were written without an error message.
            DBHandler.getInstance(curCtx).getWritableDatabase().setTransactionSuccessful();
        } finally {
            DBHandler.getInstance(curCtx).getWritableDatabase().endTransaction();
        }
        // Reached only on success; because calendar is not reset, the same production date stays
        // selected for the next entry.
        clearDesignFragments();

        et_aa_item_qty.requestFocus();
    }

    /**
     * Clears the pallets, item and quantity and redraws the date from calendar, leaving the date
     * itself unchanged.
     */
    public void clearDesignFragments() {
        et_aa_partion_barcode.setText("");
        tv_aa_partion_barcode_label.setText(R.string.pallets_null);
        tv_aa_partion_date.setText(DateUtils.formatDateTime(getActivity(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));

        et_aa_item_id.setText("");
        tv_aa_item_name.setText("");
        et_aa_item_qty.setText("");
    }

}
