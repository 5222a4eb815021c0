/*
 * Accepts one pallet at a time for a receiving task. Scanning a task pallet loads its items, with
 * the fact quantity starting equal to the plan, and shows the plan and fact weights. A new scan
 * while items are loaded goes through askClearAddedResults. A pallet that already has stored
 * results goes through checkPalletScanned's dialog. processPallet is the only place where
 * scannedPalletBarcode becomes curPalletBarcode and the items are loaded. acceptPallet writes the
 * items with the pallet's date and clears the list, and askExit asks before leaving only while the
 * list is not empty.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ru.mivera.lama.warehouseoperations.CommonClasses.BarCodeHandler;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.AccRCItemsOnPalletListAdapter;
import ru.mivera.lama.warehouseoperations.DataAdapters.ItemOnPalletObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;

public class AccRCPalletActivity extends AppCompatActivity {
    private Context curCtx;

    private String taskId;
    /**
     * The pallet whose items are in itemsOnPallet. Only processPallet sets it, and acceptPallet
     * leaves it as it is.
     */
    private String curPalletBarcode;
    /**
     * The pallet just scanned. It becomes the current pallet only when processPallet loads it.
     */
    private String scannedPalletBarcode;
    /**
     * Weight taken from the last task row read for the current pallet. It is the starting value
     * for both totals in reloadPalletList.
     */
    private Double palletWeight = 0.0;
    /**
     * Date taken from the last task row of the current pallet and passed to addTaskResultRC on
     * accept.
     */
    private String palletDate = "";
    private boolean bNotAskAtExit = false;

    private EditText et_arcp_pallet_barcode;
    private EditText et_arcp_pallet_weight;
    private EditText et_arcp_pallet_fact_weight;
    private RecyclerView rv_arcp_items_list;
    /**
     * An empty list means no pallet is loaded. processBarcode, askAcceptPallet and askExit all
     * branch on its size.
     */
    List<ItemOnPalletObject> itemsOnPallet = new ArrayList<ItemOnPalletObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_rc_pallet);

        curCtx = getApplicationContext();

        taskId = getIntent().getStringExtra(getString(R.string.extra_task_id));

        DBHandler dbHandler = DBHandler.getInstance(this);

        Cursor taskInfoCursor = dbHandler.getTasksInfo(taskId);
        taskInfoCursor.moveToFirst();
        TaskObject task = TaskObject.fromCursor(taskInfoCursor);
        taskInfoCursor.close();

        Toolbar toolbar = findViewById(R.id.tb_arcp_action_bar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(String.format(getString(R.string.acc_rc_name), task.getNumber()));

        et_arcp_pallet_barcode = findViewById(R.id.et_arcp_pallet_barcode);
        et_arcp_pallet_weight = findViewById(R.id.et_arcp_pallet_weight);
        et_arcp_pallet_fact_weight = findViewById(R.id.et_arcp_pallet_fact_weight);
        rv_arcp_items_list = findViewById(R.id.rv_arcp_items_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_arcp_items_list.setHasFixedSize(true);
        rv_arcp_items_list.setLayoutManager(layoutManager);
        rv_arcp_items_list.setNestedScrollingEnabled(false);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        rv_arcp_items_list.addItemDecoration(itemDecoration);

        View btnAccept = findViewById(R.id.btn_arcp_pallet_accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askAcceptPallet();
            }
        });

        View btnCancel = findViewById(R.id.btn_arcp_pallet_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askExit();
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        BarCodeHandler.getInstance(this, curCtx).resume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        BarCodeHandler.getInstance(this, curCtx).pause();
    }

    @Override
    public void onBackPressed() {
        // Without the flag, back goes to askExit, which asks only when something would be lost;
        // otherwise it sets the flag and calls back again, so that second call really leaves.
        if (bNotAskAtExit) {
            super.onBackPressed();
        } else {
            askExit();
        }
    }

    /**
     * As on the group screen, the "25" prefix marks a pallet barcode. A pallet belongs to the task
     * if getTaskItemsByPallet returns at least one row.
     */
    public void processBarcode(String barcode) {
        if (barcode.substring(0, 2).equals("25")) {
            DBHandler dbHandler = DBHandler.getInstance(curCtx);
            Cursor palletItemsCursor = dbHandler.getTaskItemsByPallet(taskId, barcode);
            boolean bPalletInTask = palletItemsCursor.moveToFirst();
            palletItemsCursor.close();
            if (bPalletInTask) {
                // Scanning the pallet already loaded is ignored. After acceptPallet the list is
                // empty, so the same barcode loads again.
                if (barcode.equals(curPalletBarcode) && itemsOnPallet.size() != 0) {
                    return;
                }

                // The pallet on screen keeps its barcode until the scanned one is loaded.
                scannedPalletBarcode = barcode;

                // Loaded items would be replaced, so the user is asked first. Otherwise the
                // stored-result check runs directly.
                if (itemsOnPallet.size() != 0) {
                    askClearAddedResults();
                } else {
                    checkPalletScanned();
                }
            } else {
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_pallet_not_found), barcode),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_pallet_barcode), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the current pallet's items, then empties the list. reloadPalletList(0.0) then shows
     * 0.000 кг for both totals.
     */
    public void acceptPallet() {
        DBHandler dbHandler = DBHandler.getInstance(curCtx);
        dbHandler.addTaskResultRC(taskId, curPalletBarcode, palletDate, itemsOnPallet);

        et_arcp_pallet_barcode.setText(curCtx.getString(R.string.scan));
        itemsOnPallet.clear();
        reloadPalletList(0.0);

        Toast.makeText(curCtx, curCtx.getString(R.string.acc_rc_pallet_accept), Toast.LENGTH_LONG).show();
        BarCodeHandler.getInstance(this, curCtx).playMusicOk();
    }

    public void cancelAcceptPallet() {
        bNotAskAtExit = true;
        onBackPressed();
    }

    /**
     * When the flag is true, stored results for this pallet are deleted before its items are
     * reloaded.
     */
    public void processPallet(boolean bNeedClearCurResults) {
        curPalletBarcode = scannedPalletBarcode;
        // This reset makes a pallet whose rows yield no items start both totals from zero.
        palletWeight = 0.0;

        if (bNeedClearCurResults) {
            DBHandler dbHandler = DBHandler.getInstance(curCtx);
            dbHandler.clearResultsByPallet(taskId, curPalletBarcode);
        }

        et_arcp_pallet_barcode.setText(curPalletBarcode);

        DBHandler dbHandler = DBHandler.getInstance(curCtx);
        Cursor taskItemsCursor = dbHandler.getTaskItemsByPallet(taskId, curPalletBarcode);

        itemsOnPallet.clear();
        // Each row is one item. palletWeight and palletDate are overwritten on every row, so the
        // last row's values are the ones kept.
        while (taskItemsCursor.moveToNext()) {
            String itemId = taskItemsCursor.getString(taskItemsCursor.getColumnIndex("itemId"));
            String itemName = taskItemsCursor.getString(taskItemsCursor.getColumnIndex("itemName"));
            double qtyPlan = taskItemsCursor.getDouble(taskItemsCursor.getColumnIndex("qty"));
            // Fact starts equal to plan, so the fact and plan totals match until the list changes
            // it.
            double qtyFact = qtyPlan;
            double unitWeight = taskItemsCursor.getDouble(taskItemsCursor.getColumnIndex("unitWeight"));
            String unitName = taskItemsCursor.getString(taskItemsCursor.getColumnIndex("unit"));
            palletWeight = taskItemsCursor.getDouble(taskItemsCursor.getColumnIndex("palletWeight"));
            palletDate = taskItemsCursor.getString(taskItemsCursor.getColumnIndex("palletDate"));
            boolean bWeight = dbHandler.isWeightByItemId(taskId, itemId);

            ItemOnPalletObject curItem = new ItemOnPalletObject(itemId, itemName, bWeight, unitWeight, unitName,
                    qtyPlan, qtyFact);
            itemsOnPallet.add(curItem);
        }
        taskItemsCursor.close();

        reloadPalletList(palletWeight);
    }

    /**
     * Both totals start from the given weight. Weight items add their quantity directly, and piece
     * items add quantity times unit weight. For example, from 20: a weight item with plan 5 and
     * fact 4.5, plus 10 planned and 8 actual pieces at 0.25, gives a fact of 26.5 and a plan of
     * 27.5.
     */
    public void reloadPalletList(Double factWeight) {
        double planWeight = factWeight;

        for (ItemOnPalletObject curItem : itemsOnPallet) {
            if (curItem.getIsWeight()) {
                factWeight += curItem.getQtyFact();
                planWeight += curItem.getQtyPlan();
            } else {
                factWeight += (curItem.getQtyFact() * curItem.getItemWeight());
                planWeight += (curItem.getQtyPlan() * curItem.getItemWeight());
            }
        }

        et_arcp_pallet_fact_weight.setText(String.format(Locale.ROOT, "%.3f кг", factWeight));
        et_arcp_pallet_weight.setText(String.format(Locale.ROOT, "%.3f кг", planWeight));

        // A new adapter is built on every reload, so quantities changed through the list show up
        // in the totals only after this method runs again.
        AccRCItemsOnPalletListAdapter adapter = new AccRCItemsOnPalletListAdapter(this, this, itemsOnPallet);
        rv_arcp_items_list.setAdapter(adapter);
    }

    /**
     * Any stored result row for the scanned pallet opens the PalletScanned dialog. Otherwise the
     * pallet is loaded without clearing anything, and the cursor is closed after either branch.
     */
    public void checkPalletScanned() {
        DBHandler dbHandler = DBHandler.getInstance(curCtx);
        Cursor curPalletCursor = dbHandler.getPalletResults(taskId, scannedPalletBarcode);
        if (curPalletCursor.moveToFirst()) {
            ComplexTypes.AskingDialog dialog = new ComplexTypes.AskingDialog();
            dialog.setInitData(new ComplexTypes.AskingDialogData(
                    ComplexTypes.askDialogType.PalletScanned, this,
                    curCtx.getString(R.string.alert_dialog_confirmation),
                    curCtx.getString(R.string.alert_dialog_pallet_scanned)));
            dialog.show(getSupportFragmentManager(), "PalletScanned");
        } else {
            processPallet(false);
        }
        curPalletCursor.close();
    }

    /**
     * Shown only from processBarcode when a different task pallet is scanned while items are still
     * loaded.
     */
    public void askClearAddedResults() {
        ComplexTypes.AskingDialog dialog = new ComplexTypes.AskingDialog();
        dialog.setInitData(new ComplexTypes.AskingDialogData(
                ComplexTypes.askDialogType.ClearAddedResults, this,
                curCtx.getString(R.string.alert_dialog_confirmation),
                curCtx.getString(R.string.alert_dialog_acc_not_done)));
        dialog.show(getSupportFragmentManager(), "ClearAddedResults");
    }

    /**
     * With no pallet loaded, only a toast is shown and no dialog opens.
     */
    void askAcceptPallet() {
        if (itemsOnPallet.size() == 0) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_scan_pallet_not_found), Toast.LENGTH_LONG).show();
            return;
        }

        ComplexTypes.AskingDialog dialog = new ComplexTypes.AskingDialog();
        dialog.setInitData(new ComplexTypes.AskingDialogData(
                ComplexTypes.askDialogType.Accept, this, curCtx.getString(R.string.alert_dialog_confirmation),
                curCtx.getString(R.string.alert_dialog_acc_rc_accept)));
        dialog.show(getSupportFragmentManager(), "Accept");
    }

    /**
     * The dialog appears only while a pallet's items are loaded. Otherwise the flag is set and the
     * screen closes.
     */
    void askExit() {
        if (itemsOnPallet.size() != 0) {
            ComplexTypes.AskingDialog dialog = new ComplexTypes.AskingDialog();
            dialog.setInitData(new ComplexTypes.AskingDialogData(
                    ComplexTypes.askDialogType.Cancel, this, curCtx.getString(R.string.alert_dialog_confirmation),
                    curCtx.getString(R.string.alert_dialog_acc_rc_cancel)));
            dialog.show(getSupportFragmentManager(), "Cancel");
        } else {
            bNotAskAtExit = true;
            onBackPressed();
        }
    }

    /**
     * Nothing in this class calls this. It returns the weight read by the last processPallet, or
     * 0.0 before that.
     */
    public Double getPalletWeight() {
        return palletWeight;
    }
}
