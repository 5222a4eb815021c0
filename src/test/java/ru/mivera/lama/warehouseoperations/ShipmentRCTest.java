/*
 * Tests ShipmentRCActivity, which walks a downloaded task item by item. GetTaskInfo fills the
 * current item and the quantity it still needs, a pallet scan sends CheckItemOnPallet for that
 * item, item and weight-label scans fill the quantity, and Add subtracts it from what is left.
 * Next and Prev move between items, and the history page lets an added line be edited or removed.
 * Finishing sends TaskDone. Other tests cover refused scans, a failed fetch and a restart in the
 * middle of a task.
 */
package ru.mivera.lama.warehouseoperations;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.mivera.lama.warehouseoperations.ShipSteps.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;

/** Shipment from the distribution centre: ShipmentRCActivity with its items / history / totals pages. */
public class ShipmentRCTest extends ServerTestBase {

    /** Takes task-shiprc-1 (first in its list) and waits for GetTaskInfo to show its first item. */
    private ShipmentRCActivity takeTask() {
        ShipmentRCActivity act = takeFirstTask(this, ComplexTypes.taskType.ShipRC, ShipmentRCActivity.class);
        // The item text is empty until GetTaskInfo answers, so this waits for it before any scan.
        waitFor(() -> text(act, R.id.tv_src_item).length() > 0);
        assertEquals("task-shiprc-1", server.received("GetTaskInfo").get(0).get("TaskGUID"));
        return act;
    }

    private void scanPallet(ShipmentRCActivity act, String pallet) {
        scan(pallet);
        // The pallet field is set asynchronously after the pallet check, so the wait ensures later
        // scans and Adds see the pallet.
        waitFor(() -> text(act, R.id.et_src_pallet).equals(pallet));
    }

    private String add(ShipmentRCActivity act, String qty) {
        // A null qty leaves the field as the scans filled it, which is how weighed lines are
        // added.
        if (qty != null) ((TextView) act.findViewById(R.id.et_src_qty)).setText(qty);
        act.findViewById(R.id.btn_src_add).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void taskIsLoadedScannedWalkedAndReported() {
        ShipmentRCActivity act = takeTask();
        assertEquals("101. Молоко 3,2% 1 л", text(act, R.id.tv_src_item));
        // 60.000 is what the task needs of item 101 before anything is added.
        assertEquals("60.000 шт", text(act, R.id.et_src_qty_need));
        scanPallet(act, "2500000000010");
        assertEquals("10.05.2024", text(act, R.id.et_src_pallet_date));
        assertEquals("101", server.received("CheckItemOnPallet").get(0).get("Code"));
        scan("4601234000017");
        add(act, "40");
        // 60 needed minus the 40 added leaves 20.000.
        assertEquals("20.000 шт", text(act, R.id.et_src_qty_need));

        act.findViewById(R.id.btn_src_next).performClick();
        // The counter reads current item / total items, and this task has two.
        assertEquals("2 / 2", text(act, R.id.tv_src_item_counter));
        scanPallet(act, "2500000000058");
        scan("2300421715001");
        scan("2300421708751");                               // weights of one item add up
        // Labels of one item add up: 1.500 from the first plus 0.875 from the second gives 2.375.
        assertEquals("2.375", text(act, R.id.et_src_qty));
        add(act, null);
        // The weighed item needs 50.000 kg, so 50 − 2.375 leaves 47.625.
        assertEquals("47.625 кг", text(act, R.id.et_src_qty_need));
        act.findViewById(R.id.btn_src_prev).performClick();
        assertEquals("1 / 2", text(act, R.id.tv_src_item_counter));

        // After Prev returned to item 101, history shows one row: pallet 2500000000010 with the
        // date the pallet check returned.
        assertEquals(asList("2500000000010 (10.05.2024)"),
                column(page(act, 1, R.id.rv_src_rc_items_results), R.id.tv_tri_palett));
        // Totals read added / needed per item: 40 of 60 pieces and 2.375 of 50 kg.
        assertEquals(asList("40.000 / 60.000 шт", "2.375 / 50.000 кг"),
                column(page(act, 2, R.id.rv_src_rc_items), R.id.tv_iti_item_qty));
        act.onOptionsItemSelected(new RoboMenuItem(R.id.item_tm_finish));
        answer(act, "task_acc_finish", true);
        waitFor(act::isFinishing);
        String items = server.received("TaskDone").get(0).get("ItemList");
        assertTrue(items, items.contains("<Code>4217</Code><PalettBarCode>2500000000058</PalettBarCode>"));
        // Complete is "true" although neither item reached its needed quantity.
        assertEquals("true", server.received("TaskDone").get(0).get("Complete"));
    }

    @Test
    public void scansAndQuantitiesAreCheckedBeforeAdding() {
        ShipmentRCActivity act = takeTask();
        scan("4601234000017");                               // an item before any pallet
        assertEquals(ctx.getString(R.string.err_first_scan_cell), ShadowToast.getTextOfLatestToast());
        scan("2500000000041");                               // the service: item 101 is not on it
        // The refusal comes back from the service later, so the wait keys on the pallet number
        // that ends the message.
        waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith(" 2500000000041"));
        assertEquals("Товар \"101\" отсутствует на паллете 2500000000041", ShadowToast.getTextOfLatestToast());
        // A refused pallet is not kept, so Add then fails with err_not_sell for want of a pallet.
        assertEquals("", text(act, R.id.et_src_pallet));
        assertEquals(ctx.getString(R.string.err_not_sell), add(act, "5"));

        scanPallet(act, "2500000000010");
        scan("4601234000024");                               // not the item shown
        // Only the item currently shown may be scanned, so 102 is refused while 101 is current.
        assertEquals(ctx.getString(R.string.err_scan_not_selected_item), ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.err_not_qty), add(act, ""));
        assertEquals(ctx.getString(R.string.err_not_number), add(act, "x"));
        assertEquals(ctx.getString(R.string.err_not_null_qty), add(act, "0"));
        // None of the refused Adds changed the quantity left.
        assertEquals("60.000 шт", text(act, R.id.et_src_qty_need));
    }

    /** Opens the downloaded task-shiprc-1 with the extra TaskListActivity sends. */
    private ActivityController<ShipmentRCActivity> openByIntent() {
        return Robolectric.buildActivity(ShipmentRCActivity.class, new Intent(ctx, ShipmentRCActivity.class)
                .putExtra(ctx.getString(R.string.extra_task_id), "task-shiprc-1")).setup();
    }

    @Test
    public void aFailedTaskFetchIsShownAndTheItemButtonsAreOff() {
        downloadTasks(this);
        server.stop();                                       // GetTaskInfo fails
        ShipmentRCActivity act = openByIntent().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Ошибка: "));
        // The Next button is disabled only after the failed request, so this has to wait rather
        // than check at once.
        waitFor(() -> !act.findViewById(R.id.btn_src_next).isEnabled());
        scan("2500000000010");                               // no item to check it for
        assertEquals("", text(act, R.id.et_src_pallet));
    }

    @Test
    public void aRestartedScreenShowsTheQuantityLeft() {
        downloadTasks(this);
        ActivityController<ShipmentRCActivity> screen = openByIntent();
        ShipmentRCActivity act = screen.get();
        waitFor(() -> text(act, R.id.tv_src_item).length() > 0);
        scanPallet(act, "2500000000010");
        add(act, "40");
        screen.pause().stop().start().resume();              // e.g. the terminal's screen was off
        // The 20.000 left after adding 40 of 60 survives the restart rather than returning to
        // 60.000.
        assertEquals("20.000 шт", text(act, R.id.et_src_qty_need));
    }

    @Test
    public void aTakenPalletRefusesOtherItemsAndRemovingGivesTheQuantityBack() {
        ShipmentRCActivity act = takeTask();
        scanPallet(act, "2500000000065");                    // holds both items of the task
        // 20 of item 101 goes on this pallet, leaving 40 needed.
        add(act, "20");
        act.findViewById(R.id.btn_src_next).performClick();
        scanPallet(act, "2500000000065");
        scan("2300421715001");
        // The same pallet is refused for the second item, and the message names the pallet and
        // item 101, which holds it.
        assertEquals(String.format(ctx.getString(R.string.err_pallet_is_taken), "2500000000065", "101"), add(act, null));
        scan("2300421715001");                               // the failed Add emptied the quantity
        // 1.500 is one label's weight alone, not 3.000, which shows the earlier scan's quantity is
        // gone.
        assertEquals("1.500", text(act, R.id.et_src_qty));
        act.findViewById(R.id.btn_src_prev).performClick();
        // Back on item 101, 60 − 20 leaves 40.000.
        assertEquals("40.000 шт", text(act, R.id.et_src_qty_need));

        RecyclerView history = page(act, 1, R.id.rv_src_rc_items_results);
        rowsOf(history).get(0).performLongClick();
        // Context item 1 on a history row opens a dialog whose EditText holds the line's quantity,
        // 20.0.
        act.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText qty = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("20.0", qty.getText().toString());
        qty.setText("0");                                    // zero removes the result
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal happens asynchronously, so the wait is for the history adapter to empty.
        waitFor(() -> history.getAdapter().getItemCount() == 0);
        selectPage(act, 0);
        // With its line removed, item 101 needs its full 60.000 again.
        assertEquals("60.000 шт", text(act, R.id.et_src_qty_need));
    }
}
