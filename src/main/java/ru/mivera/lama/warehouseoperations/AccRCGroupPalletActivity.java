/*
 * Lets the user accept several pallets of one receiving task as a group by scanning their
 * barcodes. Each scan is checked, in order, against stored results, the pallets already scanned on
 * this screen, the task's pallets and the quantity type of the first accepted scan. A failed check
 * shows a toast and changes nothing. The running total lives only as text in an edit field and is
 * parsed back on every scan. Confirming and leaving go through AskingDialog, and acceptPallets
 * writes one group result per pallet and then resets the screen.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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
import ru.mivera.lama.warehouseoperations.DataAdapters.AccRCPalletsListAdapter;
import ru.mivera.lama.warehouseoperations.DataAdapters.PalletObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;

public class AccRCGroupPalletActivity extends AppCompatActivity {
    private Context curCtx;

    private TextView tv_arcgp_all_pallet_qty;
    private EditText et_arcgp_all_pallet_qty;
    private boolean bNotAskAtExit = false;
    private RecyclerView rv_arcgp_items_list;

    private String taskId;
    /**
     * None until the first pallet is accepted; every later pallet must have the same type. Only
     * acceptPallets sets it back to None.
     */
    private ComplexTypes.qtyType qtyType = ComplexTypes.qtyType.None;

    /**
     * Pallets scanned but not yet written, in scan order. The adapters get this same list object,
     * so changing it changes what the list shows after the next reload.
     */
    List<PalletObject> pallets = new ArrayList<PalletObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_rc_group_pallet);

        curCtx = getApplicationContext();

        // The task id comes from an intent extra keyed by a string resource, and every database
        // query on this screen uses it.
        taskId = getIntent().getStringExtra(getString(R.string.extra_task_id));

        DBHandler dbHandler = DBHandler.getInstance(this);

        Cursor taskInfoCursor = dbHandler.getTasksInfo(taskId);
        taskInfoCursor.moveToFirst();
        TaskObject task = TaskObject.fromCursor(taskInfoCursor);
        taskInfoCursor.close();

        Toolbar toolbar = findViewById(R.id.tb_arcgp_action_bar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(String.format(getString(R.string.acc_rc_name), task.getNumber()));

        tv_arcgp_all_pallet_qty = findViewById(R.id.tv_arcgp_all_pallet_qty);
        et_arcgp_all_pallet_qty = findViewById(R.id.et_arcgp_all_pallet_qty);
        rv_arcgp_items_list = findViewById(R.id.rv_arcgp_items_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_arcgp_items_list.setHasFixedSize(true);
        rv_arcgp_items_list.setLayoutManager(layoutManager);
        rv_arcgp_items_list.setNestedScrollingEnabled(false);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        rv_arcgp_items_list.addItemDecoration(itemDecoration);

        // reloadPalletList replaces this adapter after each change, wrapping the same pallets
        // list.
        AccRCPalletsListAdapter adapter = new AccRCPalletsListAdapter(this, pallets);
        rv_arcgp_items_list.setAdapter(adapter);

        View btnAccept = findViewById(R.id.btn_arc_group_pallet_accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askAcceptPallets();
            }
        });

        View btnCancel = findViewById(R.id.btn_arc_group_pallet_cancel);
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
        // The barcode handler gets this activity while it is in the foreground; onPause pairs this
        // with pause.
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
     * A barcode counts as a pallet only if it starts with "25". The checks below return early with
     * a toast, so a rejected scan leaves the list, the total and the type unchanged.
     */
    public void processBarcode(String barcode) {
        if (barcode.substring(0, 2).equals("25")) {
            String currentTotalQty = et_arcgp_all_pallet_qty.getText().toString();
            // The total is read back from the field by dropping its last three characters, the
            // space and the two-letter unit set below. For example, "12.500 кг" becomes "12.500",
            // which parses to 12.5.
            double totalQty = Double.valueOf(currentTotalQty.substring(0, currentTotalQty.length() - 3));

            DBHandler dbHandler = DBHandler.getInstance(curCtx);
            Cursor curPalletResultsCursor = dbHandler.getPalletResults(taskId, barcode);
            // Any row in the stored results means this pallet was already accepted for the task.
            if (curPalletResultsCursor.moveToFirst()) {
                curPalletResultsCursor.close();
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_pallet_already_accept), barcode),
                        Toast.LENGTH_LONG).show();
                return;
            }
            curPalletResultsCursor.close();

            // This rejects a second scan of the same barcode before it is accepted.
            for (PalletObject pallet : pallets) {
                if (pallet.getBarcode().equals(barcode)) {
                    Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_pallet_already_scan), barcode),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }

            double palletQty = dbHandler.getPalletQtyFromTask(taskId, barcode);
            // A quantity of zero is treated the same as a pallet that is not in the task.
            if (palletQty == 0) {
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_pallet_not_found), barcode),
                        Toast.LENGTH_LONG).show();
                return;
            }

            ComplexTypes.qtyType curQtyType = dbHandler.getPalletQtyType(taskId, barcode);
            // The message names the type already fixed. For example, after a weight pallet, a
            // piece pallet is rejected and the list stays as it was.
            if ((qtyType != ComplexTypes.qtyType.None) && qtyType != curQtyType) {
                Toast.makeText(curCtx, String.format(curCtx.getString(R.string.err_other_qty_type),
                        qtyType == ComplexTypes.qtyType.Weight ? "весовыми" : "штучными"), Toast.LENGTH_LONG).show();
                return;
            } else {
                // The first accepted pallet fixes the type and switches the total's label between
                // weight and quantity.
                qtyType = curQtyType;
                tv_arcgp_all_pallet_qty.setText(qtyType == ComplexTypes.qtyType.Weight ?
                        curCtx.getString(R.string.all_scan_pallet_weight) :
                        curCtx.getString(R.string.all_scan_pallet_qty));
            }

            // Locale.ROOT keeps a dot as the decimal separator, so the quantity is always written
            // with three decimals, for example "3.250".
            PalletObject curPalletObject = new PalletObject(barcode, dbHandler.getPalletItemFromTask(taskId, barcode),
                    String.format(Locale.ROOT, "%.3f", palletQty), curQtyType, false);
            pallets.add(curPalletObject);
            totalQty += palletQty;
            // The new total is written in the same number, space, unit form that the parse above
            // expects. For example, 12.5 + 3.25 gives "15.750 кг".
            et_arcgp_all_pallet_qty.setText(String.format(Locale.ROOT, "%.3f %s", totalQty,
                    curQtyType == ComplexTypes.qtyType.Weight ? "кг" : "шт"));

            reloadPalletList();
        } else {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_not_pallet_barcode), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A new adapter is set instead of notifying the old one, so the whole list is rebound each
     * time.
     */
    public void reloadPalletList() {
        AccRCPalletsListAdapter adapter = new AccRCPalletsListAdapter(this, pallets);
        rv_arcgp_items_list.setAdapter(adapter);
    }

    /**
     * Writes one group result per scanned pallet, then clears the type, the total and the list, so
     * the next scan starts fresh.
     */
    public void acceptPallets() {
        for (PalletObject pallet : pallets) {
            DBHandler dbHandler = DBHandler.getInstance(curCtx);
             dbHandler.addTaskResultRCGroup(taskId, pallet.getBarcode());
        }

        qtyType = ComplexTypes.qtyType.None;
        // The next scan parses this text by dropping its last three characters. The resource must
        // keep the same number, space and two-letter unit form.
        et_arcgp_all_pallet_qty.setText(curCtx.getString(R.string.null_qty));
        pallets.clear();
        reloadPalletList();

        Toast.makeText(curCtx, curCtx.getString(R.string.acc_rc_pallets_accept), Toast.LENGTH_LONG).show();
        BarCodeHandler.getInstance(this, curCtx).playMusicOk();
    }

    /**
     * With nothing scanned, only a toast is shown and no dialog opens.
     */
    void askAcceptPallets() {
        if (pallets.size() == 0) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_scan_pallets_not_found), Toast.LENGTH_LONG).show();
            return;
        }

        ComplexTypes.AskingDialog dialog = new ComplexTypes.AskingDialog();
        dialog.setInitData(new ComplexTypes.AskingDialogData(
                ComplexTypes.askDialogType.Accept, this, curCtx.getString(R.string.alert_dialog_confirmation),
                curCtx.getString(R.string.alert_dialog_group_acc_rc_accept)));
        dialog.show(getSupportFragmentManager(), "Accept");
    }

    /**
     * Sets the flag first, so the onBackPressed call leaves without asking again.
     */
    public void cancelAcceptPallets() {
        bNotAskAtExit = true;
        onBackPressed();
    }

    /**
     * The dialog appears only when there are scanned pallets that have not been accepted. With an
     * empty list the screen closes at once.
     */
    void askExit() {
        if (pallets.size() != 0) {
            ComplexTypes.AskingDialog dialog = new ComplexTypes.AskingDialog();
            dialog.setInitData(new ComplexTypes.AskingDialogData(
                    ComplexTypes.askDialogType.Cancel, this, curCtx.getString(R.string.alert_dialog_confirmation),
                    curCtx.getString(R.string.alert_dialog_group_acc_rc_cancel)));
            dialog.show(getSupportFragmentManager(), "Cancel");
        } else {
            bNotAskAtExit = true;
            onBackPressed();
        }
    }
}
