/*
 * Runs one page of a raw-material acceptance screen: for one task item, the user picks or creates
 * a production-date batch, scans pallet barcodes onto it and enters a quantity to accept. The
 * selected batch row id (curProdDateIndex) is the central shared state: spinner selection, date
 * picker and barcode scans all set or check it, and initPallets reloads the pallet list and inputs
 * from that batch's database row. Pallets in the list are either already stored in the batch
 * (wasInBatch true) or scanned in this session and not yet saved (false); changing the batch or
 * leaving asks for confirmation while unsaved ones exist. acceptPallets writes the whole list and
 * the net quantity back through DBHandler, checking a Mercury limit first. reloadGUI must run
 * before reloadProdDateSpinner, because the spinner query uses the item id that reloadGUI loads
 * into taskItem.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ru.mivera.lama.warehouseoperations.AccRawAccPalletActivity;
import ru.mivera.lama.warehouseoperations.CommonClasses.BarCodeHandler;
import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.AccRawPalletListAdapter;
import ru.mivera.lama.warehouseoperations.DataAdapters.PalletObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskBatchObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskItemTotalObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

/**
 * Also a ViewPager page: onSwithOn is its hook for being shown again, and it listens for clicks on
 * its own three buttons.
 */
public class AccRawAccPalletItemFragment extends Fragment implements View.OnClickListener, ComplexTypes.ViewPagerFragmentManagement {

    private View curView;
    private AccRawPalletListAdapter accRawPalletListAdapter;
    private RecyclerView rv_araw_items_list;
    private LinearLayout ll_araw_packing, ll_arcp_pallet_enter_weight;
    private EditText et_araw_qty_on_pallets, et_araw_packings_qty, et_arcp_pallet_enter_weight, et_arcp_pallet_fact_weight, et_arcp_pallet_weight;
    private Button btn_araw_add_partion_date, btn_araw_accept, btn_araw_cancel;
    private Spinner sp_araw_prod_date, sp_araw_packing;
    private TextView tv_araw_pallet_counter, tv_raw_item, tv_araw_available_qty, tv_araw_fact_qty;
    private SharedPreferences sharedPreferences;
    private Context curCtx;
    private SimpleCursorAdapter palletDateAdapter, packingAdapter;
    /**
     * Row id of the selected batch; 0 means the placeholder "not selected" entry, which blocks
     * scanning and accepting.
     */
    private int curProdDateIndex = 0;
    private double overDeliveryFraction;
    /**
     * Spinner position of the last confirmed batch, restored when the user declines a batch
     * change.
     */
    private int curProdDatePos = 0;
    private int palletsCounter = 0;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Mixes stored pallets (wasInBatch true, loaded by initPallets) with scanned ones (false,
     * added by processBarcode); it is replaced, not cleared, on each reload.
     */
    private List<PalletObject> pallets = new ArrayList<>();
    private String taskId;
    private int itemRowId;
    private TaskItemTotalObject taskItem;
    private TaskObject task;
    private TaskBatchObject taskBatch;
    private boolean isMercury;
    private boolean isWeight;
    private boolean accWithoutPallets;
    /**
     * One-shot flag that lets the next date-spinner selection through without the confirmation
     * dialog.
     */
    private boolean notAskChangeSelection = false;
    /**
     * Weight of one unit of the selected packing, read from the spinner row; 0 for the
     * placeholder, so nothing is deducted.
     */
    private double curPackingWeight = 0;

    /**
     * Resolves task id and item row id from the hosting activity here, before onCreateView needs
     * them for its queries.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.curCtx = activity;
        taskId = getTaskId();
        itemRowId = getItemRowId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curView = inflater.inflate(R.layout.fragment_acc_raw_items, container, false);

        Cursor cur;

        // Assumes the task row exists; moveToFirst is needed before TaskObject reads the cursor.
        cur = DBHandler.getInstance(curCtx).getTasksInfo(taskId);
        cur.moveToFirst();
        task = TaskObject.fromCursor(cur);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(curCtx);
        // The setting is a percentage; it is kept here as a fraction. The default "4.9" becomes
        // 0.049.
        overDeliveryFraction = Double.parseDouble(Objects.requireNonNull(sharedPreferences.getString(curCtx.getString(R.string.pref_key_mercury_over_delivery_pct), "4.9"))) / 100;

        ll_araw_packing =                     (LinearLayout) curView.findViewById(R.id.ll_araw_packing);
        ll_arcp_pallet_enter_weight =         (LinearLayout) curView.findViewById(R.id.ll_arcp_pallet_enter_weight);

        et_araw_qty_on_pallets =              (EditText) curView.findViewById(R.id.et_araw_qty_on_pallets);
        et_araw_packings_qty =                (EditText) curView.findViewById(R.id.et_araw_packings_qty);
        sp_araw_prod_date =                   (Spinner) curView.findViewById(R.id.sp_araw_prod_date);
        sp_araw_packing =                     (Spinner) curView.findViewById(R.id.sp_araw_packing);
        et_arcp_pallet_enter_weight =         (EditText) curView.findViewById(R.id.et_arcp_pallet_enter_weight);
        et_arcp_pallet_fact_weight =          (EditText) curView.findViewById(R.id.et_arcp_pallet_fact_weight);
        et_arcp_pallet_weight =               (EditText) curView.findViewById(R.id.et_arcp_pallet_weight);
        tv_raw_item =                         (TextView) curView.findViewById(R.id.tv_raw_item);
        tv_araw_pallet_counter =              (TextView) curView.findViewById(R.id.tv_araw_pallet_counter);
        tv_araw_available_qty =               (TextView) curView.findViewById(R.id.tv_araw_available_qty);
        tv_araw_fact_qty =                    (TextView) curView.findViewById(R.id.tv_araw_fact_qty);
        btn_araw_add_partion_date =           (Button) curView.findViewById(R.id.btn_araw_add_partion_date);
        btn_araw_accept =                     (Button) curView.findViewById(R.id.btn_araw_accept);
        btn_araw_cancel =                     (Button) curView.findViewById(R.id.btn_araw_cancel);
        rv_araw_items_list =                  (RecyclerView) curView.findViewById(R.id.rv_araw_items_list);

        // Soft keyboard stays hidden on the quantity fields, but they still take focus and input.
        et_araw_packings_qty.setShowSoftInputOnFocus(false);
        et_araw_qty_on_pallets.setShowSoftInputOnFocus(false);
        et_araw_qty_on_pallets.requestFocus();
        btn_araw_add_partion_date.setOnClickListener(this);
        btn_araw_accept.setOnClickListener(this);
        btn_araw_cancel.setOnClickListener(this);

        // Order matters: reloadGUI sets taskItem, isWeight and isMercury, which the spinner
        // loaders and listeners read.
        reloadGUI();
        reloadProdDateSpinner();
        reloadPackingSpinner();

        sp_araw_packing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Column 4 is prop1 in the merged packing cursor, the packing weight; a decimal
                // comma is turned into a point so Double.valueOf can parse it.
                Cursor cur = (Cursor) parent.getItemAtPosition(position);
                curPackingWeight = Double.valueOf(cur.getString(4).replace(",", "."));
                qtyToAddReCalc();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sp_araw_prod_date.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With scanned but unsaved pallets, a new date asks for confirmation first. A
                // selection made while notAskChangeSelection is set is accepted once without
                // asking. The flag-set branch also skips initPallets, so the scanned pallets stay
                // in the list. The flag is used up by the selection that follows it either way.
                if (haveNotAcceptPallets()){
                    if (notAskChangeSelection){
                        notAskChangeSelection = false;
                        curProdDatePos = position;
                        Cursor cur = (Cursor) parent.getItemAtPosition(position);
                        curProdDateIndex = cur.getInt(0);
                    }else {
                        askChangePartion(parent, position, "", "DateSpinner");
                    }
                }else {
                    notAskChangeSelection = false;
                    curProdDatePos = position;
                    Cursor cur = (Cursor) parent.getItemAtPosition(position);
                    curProdDateIndex = cur.getInt(0);
                    initPallets();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Both inputs recompute the net weight on every keystroke so the displayed value, which
        // acceptPallets reads, stays current.
        et_araw_qty_on_pallets.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence c, int i, int i1, int i2) {
                qtyToAddReCalc();}
            @Override public void afterTextChanged(Editable editable) {}
        });

        et_araw_packings_qty.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence c, int i, int i1, int i2) {
                qtyToAddReCalc();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });

        // Fixed size and no nested scrolling let the list sit inside the page's own scroll
        // container without resizing itself.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(curCtx);
        rv_araw_items_list.setHasFixedSize(true);
        rv_araw_items_list.setLayoutManager(layoutManager);
        rv_araw_items_list.setNestedScrollingEnabled(false);
        DividerItemDecoration decoration = new DividerItemDecoration(curCtx, ((LinearLayoutManager) layoutManager).getOrientation());
        rv_araw_items_list.addItemDecoration(decoration);

        reloadPalletList();
        return curView;
    }

    /**
     * Setting the flag before reloading lets the selection that the reload triggers pass without a
     * prompt, and that path also leaves the scanned pallets in place; the item row is re-read
     * first.
     */
    @Override
    public void onSwithOn(){
        notAskChangeSelection = true;
        reloadGUI();
        reloadProdDateSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands this fragment to the shared BarCodeHandler while the page is visible; onPause
        // releases it, so scanning does not reach a hidden page.
        BarCodeHandler.getInstance(this, curCtx).resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BarCodeHandler.getInstance(this, curCtx).pause();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter remembers which row opened the context menu; item id 1 removes that pallet
        // and changePallets rewrites the batch.
        int palletIndex = accRawPalletListAdapter.getPalletIndex();
        if (item.getItemId() == 1) {
            pallets.remove(palletIndex);
            changePallets(pallets);
        } else {
            return super.onContextItemSelected(item);
        }
        // Handled here, so the other pages do not get the same menu item.
        return true;
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.btn_araw_accept:
                acceptPallets();
                break;
            case R.id.btn_araw_add_partion_date:
                // Mercury items may only use batches already in the task, so creating a new date
                // is refused for them.
                if (!isMercury) {
                    batchDatePickerShow();
                }else{
                    Toast.makeText(curCtx, R.string.err_mercury_item_not_allowed_add, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_araw_cancel:
                askExit();
                break;
        }
    }

    /**
     * Cached after the first call; reads from the activity, which must be an
     * AccRawAccPalletActivity.
     */
    String getTaskId(){
        if (taskId == null) {
            taskId = ((AccRawAccPalletActivity) getActivity()).getTask_id();
        }
        return taskId;
    }

    /**
     * Same lazy lookup, with 0 standing for "not yet read".
     */
    int getItemRowId(){
        if (itemRowId == 0){
            itemRowId = ((AccRawAccPalletActivity) getActivity()).getItemRowId();
        }
        return itemRowId;
    }

    /**
     * Builds a new adapter each time because initPallets replaces the pallets list object, so an
     * old adapter would keep showing the previous list.
     */
    public void reloadPalletList() {
        accRawPalletListAdapter = new AccRawPalletListAdapter(curCtx, pallets);
        rv_araw_items_list.setAdapter(accRawPalletListAdapter);
    }

    public void reloadGUI(){
        Cursor cur;

        // Re-reads the item so fact quantity and flags reflect what acceptPallets or changePallets
        // just wrote.
        cur = DBHandler.getInstance(curCtx).getTaskItemByRowId(taskId, itemRowId);
        cur.moveToFirst();

        taskItem = TaskItemTotalObject.fromCursor(cur);
        cur.close();
        isMercury = taskItem.getMercury() != 0;
        isWeight = taskItem.getIsWeight() != 0;
        accWithoutPallets = taskItem.getAccWithoutPallets() != 0;

        tv_raw_item.setText(String.format("%s. %s", taskItem.getItemId(), taskItem.getItemName()));

        et_arcp_pallet_fact_weight.setText(String.format(Locale.US, "%.3f %s", taskItem.getQtyFact(), taskItem.getUnit()));
        et_arcp_pallet_weight.setText(String.format(Locale.US, "%.3f %s", taskItem.getQtyPlan(), taskItem.getUnit()));
        et_arcp_pallet_enter_weight.setText(String.format(Locale.US, "%.3f %s", 0.0, taskItem.getUnit()));

        // palletsCounter is not reset here, so the label shows whatever initPallets or
        // processBarcode last counted.
        tv_araw_pallet_counter.setText(String.format(curCtx.getString(R.string.pallets_counter_int), palletsCounter));
        // For piece items, packing deduction and net-weight display are hidden; qtyToAddReCalc
        // still fills the net field, which acceptPallets reads.
        if (!isWeight){
            ll_araw_packing.setVisibility(View.GONE);
            ll_arcp_pallet_enter_weight.setVisibility(View.GONE);
        }
    }

    public void reloadPackingSpinner(){
        Cursor dict = DBHandler.getInstance(curCtx).getDictionaryByType(ComplexTypes.dictType.Packing);

        // A placeholder row with _id 0 is put before the dictionary rows so position 0 always
        // means "no packing" with weight 0.
        MatrixCursor row = new MatrixCursor(new String[] {BaseColumns._ID, "type", "name", "guid1C", "prop1"});
        row.addRow(new String[]{"0", CommonFunc.dictType2string(ComplexTypes.dictType.Packing), "Не выбрана", "", "0"});// Значение по умолчанию
        Cursor allPackings = new MergeCursor(new Cursor[]{row, dict});

        if (allPackings.getCount() > 0){
            String[] columns = { "name" };
            int[] views = { android.R.id.text1 };

            packingAdapter = new SimpleCursorAdapter(curCtx, R.layout.spinner_item, allPackings, columns, views, 0);
            packingAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            sp_araw_packing.setAdapter(packingAdapter);
        }
    }

    /**
     * The placeholder row with _id 0 and qty 0 comes first, so the list is never empty and the
     * adapter is always created.
     */
    public void reloadProdDateSpinner(){
        Cursor cur = DBHandler.getInstance(curCtx).getBatchesByItemId(taskId, taskItem.getItemId(), false);

        MatrixCursor row = new MatrixCursor(new String[] {BaseColumns._ID,
                "taskId",
                "itemId",
                "itemName",
                "unit",
                "batchType",
                "pallets",
                "guid1C",
                "prodDateBegin",
                "prodDateEnd",
                "qty",
                "qtyFact",
                "dateInterval",
                "groupBarcode"});
        row.addRow(new String[]{"0", "","","","","","","","","","0", "0", "Не выбрано", ""});// Значение по умолчанию
        Cursor allDates = new MergeCursor(new Cursor[]{row, cur});

        if (allDates.getCount() > 0){
            String[] columns = { "dateInterval" };
            int[] views = { android.R.id.text1 };

            palletDateAdapter = new SimpleCursorAdapter(curCtx, android.R.layout.simple_spinner_item, allDates, columns, views, 0);
            palletDateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_araw_prod_date.setAdapter(palletDateAdapter);
        }

        // Selects the row whose _id matches the current batch id, for example the batch just
        // created by batchDatePickerShowPost.
        for (int i = 0; i < palletDateAdapter.getCount(); i++) {
            if (palletDateAdapter.getItemId(i) == curProdDateIndex) {
                sp_araw_prod_date.setSelection(i);
                break;
            }
        }

        // With no batch chosen yet and at least one real batch, the first real batch (position 1)
        // is preselected instead of the placeholder.
        if (curProdDateIndex == 0 && palletDateAdapter.getCount() >= 2) {
            sp_araw_prod_date.setSelection(1);
        }

        // Calls initPallets directly when curProdDateIndex differs from the id on the row the
        // adapter's cursor is on, so the pallet list matches the chosen batch.
        if (curProdDateIndex != palletDateAdapter.getCursor().getInt(0)){
            initPallets();
        }
    }

    /**
     * The set listener is empty on purpose: the work is done in the OK button handler, which also
     * validates the date; the dialog cannot be dismissed by tapping outside.
     */
    public void batchDatePickerShow(){
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
            }
        };

        // Starts on the date held in the calendar field, which is set when the fragment is
        // created.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                curCtx, dateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE){
                    dialog.cancel();
                }
            }
        });

        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE){
                    DatePicker curDatePicker = datePickerDialog.getDatePicker();

                    String dayStr =   String.valueOf(curDatePicker.getDayOfMonth());
                    String monthStr = String.valueOf(curDatePicker.getMonth() + 1);

                    // Zero-pads month and day so the string matches yyyy-MM-dd, e.g. month index 2
                    // becomes "03" and day 7 becomes "07".
                    String inputDateStr = String.format("%s-%s-%s", String.valueOf(curDatePicker.getYear()),
                            monthStr.length() != 2 ? "0" + monthStr : monthStr,
                            dayStr.length() != 2 ? "0" + dayStr : dayStr);

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                    Date inputDate = null;
                    try {
                        inputDate = formatter.parse(inputDateStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The parsed date is midnight, so today passes the not-after-now check and any
                    // later day is refused.
                    if (inputDate != null && !inputDate.after(new Date(System.currentTimeMillis()))) {
                        // With unsaved scans the user confirms first, because switching batch
                        // reloads the list and drops them.
                        if (haveNotAcceptPallets()){
                            askChangePartion(null, 0,inputDateStr, "DatePicker");
                        }else {
                            batchDatePickerShowPost(inputDateStr);
                        }
                    }else{
                        Toast.makeText(curCtx, R.string.err_prod_date_more_this_date, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        datePickerDialog.setCancelable(false);
        datePickerDialog.show();
    }

    /**
     * Net quantity = entered gross quantity minus packings × packing weight, with packing weight
     * scaled by 1000 when the item unit is "г". Example with another unit: 120 entered, packing
     * weight 0.5, 10 packings gives 120 − 5 = 115, shown as "115.000 " plus the unit.
     */
    private void qtyToAddReCalc(){
        double unitFactor = taskItem.getUnit().equals("г") ? 1000.00 : 1.00;
        Double qtyToAdd = 0.0;
        try {
            qtyToAdd += !et_araw_qty_on_pallets.getText().toString().isEmpty() ? Double.valueOf(String.valueOf(et_araw_qty_on_pallets.getText())) : 0.0;
            qtyToAdd -= unitFactor * curPackingWeight * (!et_araw_packings_qty.getText().toString().isEmpty() ? Double.valueOf(String.valueOf(et_araw_packings_qty.getText())) : 0);
        } catch (NumberFormatException e) {
            // A number still being typed, such as "." or "-", counts as nothing until it parses.
            qtyToAdd = 0.0;
        }
        // A negative result, from more packing weight than gross, is shown as 0, which
        // acceptPallets then refuses as a zero quantity.
        et_arcp_pallet_enter_weight.setText(String.format(Locale.US, "%.3f %s", qtyToAdd >= 0 ? qtyToAdd : 0.0, taskItem.getUnit()));
    }

    /**
     * Reuses the batch for this item and date when getBatchByDate finds one (non-zero row id),
     * otherwise creates it; reloading the spinner then selects it by id.
     */
    public void batchDatePickerShowPost(String inputDateStr){
        int batchRowId = DBHandler.getInstance(curCtx).getBatchByDate(taskId, taskItem.getItemId(), inputDateStr);
        if (batchRowId == 0) {
            batchRowId = DBHandler.getInstance(curCtx).createBatchByDate(taskId, taskItem.getItemId(), inputDateStr);
        }
        curProdDateIndex = batchRowId;

        reloadProdDateSpinner();
    }

    /**
     * _callFrom picks the branch: "DatePicker" uses _selectedDateStr, "DateSpinner" uses parent
     * and pos; any other value only closes the dialog.
     */
    public void askChangePartion(final AdapterView parent, final int pos, final String _selectedDateStr, final String _callFrom) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(curCtx.getString(R.string.alert_dialog_confirmation));

        alert.setMessage(curCtx.getString(R.string.alert_dialog_acc_raw_not_acc_pallets_change));
        alert.setCancelable(false);

        alert.setPositiveButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                switch (_callFrom){
                    case "DatePicker":
                        batchDatePickerShowPost(_selectedDateStr);
                        break;
                    case "DateSpinner":
                        // Accepting a spinner change reloads from the new batch, so the unsaved
                        // scanned pallets are discarded.
                        curProdDatePos = pos;
                        Cursor cur = (Cursor) parent.getItemAtPosition(pos);
                        curProdDateIndex = cur.getInt(0);
                        initPallets();
                        break;
                    default:
                        break;
                }
                dialog.cancel();
            }
        });

        alert.setNegativeButton(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (_callFrom){
                    case "DateSpinner":
                        // Declining restores the previous position; the flag stops that
                        // setSelection from reopening this dialog.
                        notAskChangeSelection = true;
                        sp_araw_prod_date.setSelection(curProdDatePos);
                        Cursor cur = (Cursor) parent.getItemAtPosition(pos);
                        curProdDateIndex = cur.getInt(0);
                        break;
                    default:
                        break;
                }
                Toast.makeText(curCtx, R.string.operation_canceled, Toast.LENGTH_LONG).show();
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Collects pallet barcodes from every batch that getBatchesByItemId returns for this task with
     * an empty item id, for the cross-batch duplicate check in processBarcode.
     */
    public List<PalletObject> getAllTaskitemPallets(){
        List<PalletObject> result = new ArrayList<>();
        Cursor cur = DBHandler.getInstance(curCtx).getBatchesByItemId(taskId, "", false);

        while (cur.moveToNext()) {
            TaskBatchObject loTaskBatch = TaskBatchObject.fromCursor(cur);
            // Pallets are stored as one comma-separated string; empty pieces are skipped because
            // splitting "" yields a single empty element.
            String[] barcodes = loTaskBatch.getPallets().split(",");
            for (String palletBarcodeStr : barcodes) {
                if (!palletBarcodeStr.equals("")) {
                    result.add(new PalletObject(palletBarcodeStr, "", "", ComplexTypes.qtyType.None, true));
                }
            }
        }
        cur.close();

        return result;
    }

    /**
     * Rebuilds pallets from the stored batch row, all marked wasInBatch true, so any unsaved scans
     * are lost; with no matching row, taskBatch becomes null and the list is empty.
     */
    public void initPallets(){
        palletsCounter = 0;

        Cursor cur = DBHandler.getInstance(curCtx).getBatchByRowId(curProdDateIndex);
        if (cur.moveToNext()){
            taskBatch = TaskBatchObject.fromCursor(cur);
            String[] barcodes = taskBatch.getPallets().split(",");

            pallets = new ArrayList<>();

            for (String palletBarcodeStr : barcodes) {
                if (!palletBarcodeStr.equals("")) {
                    PalletObject pallet = new PalletObject(palletBarcodeStr, "", "", ComplexTypes.qtyType.None, true);
                    pallets.add(pallet);
                    palletsCounter++;
                }
            }

        }else{
            taskBatch = null;
            pallets = new ArrayList<>();
        }
        cur.close();

        tv_araw_fact_qty.setText(String.format(Locale.US, "%.3f", taskBatch != null ? taskBatch.getQtyFact() : 0.0));
        // The quantity field gets the null_qty text with all of it selected, so the next typed
        // digit replaces it; packing resets to the placeholder.
        et_araw_qty_on_pallets.setText(curCtx.getString(R.string.null_qty));
        et_araw_qty_on_pallets.setSelection(0, et_araw_qty_on_pallets.length());
        et_araw_packings_qty.setText("");
        sp_araw_packing.setSelection(0);

        // A concrete limit is shown only for Mercury items with a batch; other cases show the
        // "infinity" text.
        tv_araw_available_qty.setText(
                isMercury
                        && taskBatch != null ? String.format(curCtx.getString(R.string.acc_raw_qty),
                        taskBatch.getQty()).replace(",", ".") : curCtx.getString(R.string.acc_raw_qty_infinity));
        tv_araw_pallet_counter.setText(String.format(curCtx.getString(R.string.pallets_counter_int), palletsCounter));

        reloadPalletList();
    }

    /**
     * Saves only pallets already stored in the batch; scanned ones are re-added after the reload
     * so they stay unsaved. An empty list also clears group barcode and fact quantity, which is
     * why the item row is re-read in that case.
     */
    public void changePallets(List<PalletObject> lst){
        String palletList = "";
        String groupBarcode = "";
        double qty = 0;
        for (int i = 0; i < lst.size(); i++){
            if (lst.get(i).getWasInBatch()) {
                palletList += palletList.equals("") ? lst.get(i).getBarcode() : "," + lst.get(i).getBarcode();
            }
        }
        DBHandler.getInstance(curCtx).updateTaskItemBatch(
                curProdDateIndex,
                palletList,
                lst.size() != 0 ? taskBatch.getGroupBarcode() : groupBarcode,
                lst.size() != 0 ? taskBatch.getQtyFact() : qty,
                isMercury);

        if (lst.size() == 0) {
            reloadGUI();
        }

        initPallets();/*инициализация всех ТС из базы*/
        for (int i = 0; i < lst.size(); i++){/*добавляем только не отсканированные*/
            if (!lst.get(i).getWasInBatch()) {
                pallets.add(lst.get(i));
            }
        }
        reloadPalletList();

        Toast.makeText(curCtx, curCtx.getString(R.string.remove_pallet), Toast.LENGTH_LONG).show();
    }

    /**
     * Checks run in order and stop at the first failure: batch chosen, pallets present unless the
     * item allows acceptance without them, quantity typed, net weight parsable and non-zero.
     */
    public void acceptPallets(){

        Double inputQty = 0.0;

        /*Проверки*/
        if (curProdDateIndex == 0){
            Toast.makeText(curCtx, curCtx.getString(R.string.err_prod_date_not_selected), Toast.LENGTH_LONG).show();
            return;
        }

        if (!accWithoutPallets && pallets.size() == 0) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_batch_without_pallets), Toast.LENGTH_LONG).show();
            return;
        }

        if (et_araw_qty_on_pallets.getText().toString().isEmpty()) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_qty), Toast.LENGTH_LONG).show();
            return;
        }

        // The accepted quantity is the net value parsed from the display field up to its first
        // space, not the raw gross input.
        try {
            String enterWeight = String.valueOf(et_arcp_pallet_enter_weight.getText());
            inputQty = Double.valueOf(enterWeight.substring(0, enterWeight.indexOf(" ")));
        } catch (Exception e) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_number), Toast.LENGTH_LONG).show();
            et_araw_qty_on_pallets.setText("");
            return;
        }

        if (inputQty == 0) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_null_qty), Toast.LENGTH_LONG).show();
            return;
        }

        /*Непосредственно добавлние ТС в список*/
        String palletList = "";
        // Unlike changePallets, every pallet in the list, stored or newly scanned, is written to
        // the batch.
        for (int i = 0; i < pallets.size(); i++){
            palletList = palletList + (palletList.equals("") ? pallets.get(i).getBarcode() : "," + pallets.get(i).getBarcode());
        }

        // Mercury weight items may exceed the batch quantity by overDeliveryFraction, piece items
        // not at all; e.g. batch qty 100 with the default 0.049 allows up to 104.9.
        if (isMercury) {
            double targetQty = isWeight ? taskBatch.getQty() * (1 + overDeliveryFraction) : taskBatch.getQty();
            if (inputQty > targetQty){
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_qty_more_than_allowed), targetQty), Toast.LENGTH_LONG).show();
                return;
            }
        }

        DBHandler.getInstance(curCtx).updateTaskItemBatch(curProdDateIndex, palletList, taskBatch.getGroupBarcode(), inputQty, isMercury);
        // Reloading the item and then the batch marks every saved pallet as stored, so the batch
        // can be changed without a prompt afterwards.
        reloadGUI();

        initPallets();
        reloadPalletList();

        Toast.makeText(curCtx, curCtx.getString(R.string.add_pallets_list), Toast.LENGTH_LONG).show();
        BarCodeHandler.getInstance(this, curCtx).playMusicOk();
    }

    /**
     * Accepts a barcode only if it starts with "25", a batch is chosen, and it is not already in
     * this list or any batch returned by getAllTaskitemPallets; the pallet is added as unsaved.
     */
    public void processBarcode(String barcode){
        List<PalletObject> taskItemPallets = getAllTaskitemPallets();

        if (!barcode.substring(0,2).equals("25")){
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_pallet_barcode), Toast.LENGTH_LONG).show();
            return;
        }

        if (curProdDateIndex == 0){
            Toast.makeText(curCtx, curCtx.getString(R.string.err_prod_date_not_selected), Toast.LENGTH_LONG).show();
            return;
        }

        for (PalletObject lo_pallet : pallets){
            if (lo_pallet.getBarcode().equals(barcode)){
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_pallet_already_scan), barcode), Toast.LENGTH_LONG).show();
                return;
            }
        }

        for (PalletObject lo_pallet : taskItemPallets){
            if (lo_pallet.getBarcode().equals(barcode)){
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_pallet_already_scan), barcode), Toast.LENGTH_LONG).show();
                return;
            }
        }

        PalletObject pallet = new PalletObject(barcode, "", "", ComplexTypes.qtyType.None, false);
        pallets.add(pallet);

        // The counter counts pallets in the current list, stored plus scanned this session.
        palletsCounter++;
        tv_araw_pallet_counter.setText(String.format(curCtx.getString(R.string.pallets_counter_int), palletsCounter));
        reloadPalletList();
    }

    /**
     * True when at least one pallet was scanned but not yet saved to the batch.
     */
    public boolean haveNotAcceptPallets(){
        boolean haveNotAccept = false;
        for (int i = 0; i < pallets.size(); i++){
            if (!pallets.get(i).getWasInBatch()) {
                haveNotAccept = true;
                break;
            }
        }
        return haveNotAccept;
    }

    /**
     * With unsaved scans the hosting activity's askExit handles the exit; otherwise the page
     * leaves through the normal back action.
     */
    void askExit(){
        if (haveNotAcceptPallets()) {
            ((AccRawAccPalletActivity) Objects.requireNonNull(getActivity())).askExit();
        }else{
            Objects.requireNonNull(getActivity()).onBackPressed();
        }
    }
}
