/*
 * Tests ShipmentPKActivity. A task is taken from the downloaded list, created from the list menu
 * or opened by intent. Pallet and item barcodes are then scanned through the base class and
 * quantities added, and the tests check the history and totals pages, the toast Add shows for each
 * refusal, and what server.received reports for CreateNewTask after finishing. The shared
 * ShipSteps helpers do the taking, opening and page reading.
 */
package ru.mivera.lama.warehouseoperations;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivera.lama.warehouseoperations.ShipSteps.*;

import android.content.Intent;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;

/** Shipment from production: ShipmentPKActivity with its add / history / totals pages. */
public class ShipmentPKTest extends ServerTestBase {

    private ShipmentPKActivity takeTask() {
        return takeFirstTask(this, ComplexTypes.taskType.ShipPK, ShipmentPKActivity.class);
    }

    private void scanItem(ShipmentPKActivity act, String code, String itemId) {
        scan(code);
        // Scanning is asynchronous, so this waits until the item field shows the expected id
        // rather than reading it at once.
        waitFor(() -> text(act, R.id.et_aa_item_id).equals(itemId));
    }

    private String add(ShipmentPKActivity act, String qty) {
        ((TextView) act.findViewById(R.id.et_aa_item_qty)).setText(qty);
        act.findViewById(R.id.btn_aa_add).performClick();
        // Returns the latest toast shown in the test, which is an older one if this Add showed
        // none.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Finishing needs the menu item and a yes to the dialog tagged "task_spk_finish"; waiting on
     * isFinishing lets the later server.received reads see the request.
     */
    private void finish(ShipmentPKActivity act) {
        act.onOptionsItemSelected(new RoboMenuItem(R.id.item_tm_finish));
        answer(act, "task_spk_finish", true);
        waitFor(act::isFinishing);
    }

    @Test
    public void downloadedTaskIsScannedReviewedAndSent() {
        ShipmentPKActivity act = takeTask();
        assertEquals("task-shippk-1", act.getTask_id());
        // The pallet label counts scanned pallets: 0 before any scan, 2 after two.
        assertEquals("Лотки (0)", text(act, R.id.tv_aa_partion_barcode_label));
        scan("2500000000010");
        scan("2500000000027");
        assertEquals("Лотки (2)", text(act, R.id.tv_aa_partion_barcode_label));
        scanItem(act, "4601234000017", "101");             // not in the task yet: GetItemByBarcode
        assertEquals(ctx.getString(R.string.add_position), add(act, "20"));
        // A successful Add clears the scanned pallets, so the counter is back at 0 for the next
        // line.
        assertEquals("Лотки (0)", text(act, R.id.tv_aa_partion_barcode_label));
        scan("2500000000058");
        scanItem(act, "2300421715001", "4217");             // a weight label gives item and weight
        assertEquals("1.5", text(act, R.id.et_aa_item_qty));
        // Clicked directly rather than through add, so the 1.5 that the weight label filled is
        // kept as the quantity.
        act.findViewById(R.id.btn_aa_add).performClick();

        // History lists one row per pallet: two from the first Add and one from the second.
        assertEquals(asList("Паллета: 2500000000010", "Паллета: 2500000000027", "Паллета: 2500000000058"),
                column(page(act, 1, R.id.rv_ah_items), R.id.tv_tri_palett));
        // 20 entered with two pallets scanned totals 40.000 pieces, and the weighed line totals
        // its 1.500 kg.
        assertEquals(asList("40.000 / 40.000 шт", "1.500 / 1.500 кг"),
                column(page(act, 2, R.id.rv_at_items), R.id.tv_iti_item_qty));
        finish(act);
        String items = server.received("CreateNewTask").get(0).get("ItemList");
        // The weighed item is sent tied to the pallet it was added with.
        assertTrue(items, items.contains("<Code>4217</Code><PalettBarCode>2500000000058</PalettBarCode>"));
        assertTrue(server.received("CreateNewTask").get(0).get("TaskID").endsWith("_task-shippk-1"));
    }

    @Test
    public void taskCreatedFromTheListIsSent() {
        logIn();
        ActivityController<TaskListActivity> list = Robolectric.buildActivity(TaskListActivity.class,
                new Intent(ctx, TaskListActivity.class).putExtra("taskType", ComplexTypes.taskType.ShipPK)).setup();
        // Creating from the list menu starts an empty ShipmentPKActivity instead of taking a
        // downloaded task.
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_create_task));
        list.pause().stop();
        ShipmentPKActivity act = open(ShipmentPKActivity.class, shadowOf(list.get()).getNextStartedActivity());
        act.onOptionsItemSelected(new RoboMenuItem(R.id.item_tm_finish));
        // Finish on a task with no lines is refused with a toast, so no dialog is answered here.
        assertEquals(ctx.getString(R.string.err_empty_task), ShadowToast.getTextOfLatestToast());
        scan("2500000000010");
        scanItem(act, "4601234000062", "103");
        add(act, "12");
        finish(act);
        assertTrue(server.received("CreateNewTask").get(0).get("ItemList").contains("<Code>103</Code>"));
    }

    @Test
    public void addRefusesMissingOrBadInputAndAPalletAlreadyTaken() {
        ShipmentPKActivity act = takeTask();
        // Each Add below meets one more precondition in turn: first an item, then a pallet
        // (err_not_sell without one), then a quantity that is non-empty, numeric and non-zero.
        assertEquals(ctx.getString(R.string.err_not_item), add(act, "5"));
        scanItem(act, "4601234000017", "101");
        assertEquals(ctx.getString(R.string.err_not_sell), add(act, "5"));
        scan("2500000000010");
        assertEquals(ctx.getString(R.string.err_not_qty), add(act, ""));
        assertEquals(ctx.getString(R.string.err_not_number), add(act, "x"));
        assertEquals(ctx.getString(R.string.err_not_null_qty), add(act, "0"));
        assertEquals(ctx.getString(R.string.add_position), add(act, "40"));

        scanItem(act, "4601234000024", "102");              // the same pallet for another item
        // Pallet 2500000000010 already holds item 101 from the Add above, so scanning it again for
        // item 102 is refused and the pallet field stays empty.
        scan("2500000000010");
        assertEquals(String.format(ctx.getString(R.string.err_pallet_already_contains), "2500000000010"),
                ShadowToast.getTextOfLatestToast());
        assertEquals("", text(act, R.id.et_aa_partion_barcode));
    }

    @Test
    public void removingAResultGivesItsQuantityBack() {
        downloadTasks(this);                                 // opened as the task list opens it
        // The extras mirror those a task list sends, with extra_by_acc_rc set to false.
        ActivityController<ShipmentPKActivity> screen = Robolectric.buildActivity(ShipmentPKActivity.class,
                new Intent(ctx, ShipmentPKActivity.class).putExtra(ctx.getString(R.string.extra_task_id), "task-shippk-1")
                        .putExtra(ctx.getString(R.string.extra_by_acc_rc), false)).setup();
        ShipmentPKActivity act = screen.get();
        scan("2500000000010");
        scan("2500000000027");
        scanItem(act, "4601234000017", "101");
        add(act, "20");
        RecyclerView history = page(act, 1, R.id.rv_ah_items);
        // A long press on the first history row followed by context item 1 removes that pallet's
        // line.
        rowsOf(history).get(0).performLongClick();
        act.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(1));
        assertEquals(asList("Паллета: 2500000000027"), column(history, R.id.tv_tri_palett));
        screen.pause().stop().start().resume();              // the page restarts with the loader's rows
        assertEquals(asList("Паллета: 2500000000027"), column(history, R.id.tv_tri_palett));
        // Each pallet carried 20 of the earlier 20 × 2, so with one pallet removed the total drops
        // from 40.000 to 20.000.
        assertEquals(asList("20.000 / 20.000 шт"), column(page(act, 2, R.id.rv_at_items), R.id.tv_iti_item_qty));
    }
}
