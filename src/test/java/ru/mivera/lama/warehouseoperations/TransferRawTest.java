/*
 * Tests TransferRawActivity, where scanned pallets of raw material are gathered into batches. A
 * pallet scan shows its item and production dates, Accept stores the batch with a quantity in the
 * local database, a group barcode adds a batch in one scan, and the finish menu sends
 * CreateNewTask. download fetches the two transfer task types with SM_GetTasks, and open builds
 * the screen with the extras a task list passes. settle waits out a progress dialog so each scan's
 * service call has ended before the next step. Pages are read after a forced layout, and DBHandler
 * counts confirm what was stored or removed.
 */
package ru.mivera.lama.warehouseoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_GetTasks;

/** Raw-material transfer (TransferRawActivity) against the stand-in service. */
public class TransferRawTest extends ServerTestBase {
    /**
     * The TransRawProd task that openProd, and so most tests, work on.
     */
    private static final String PROD = "task-transrawprod-1";

    /** Logs in and downloads the tasks, as the log-in and main screens do. */
    private void download() {
        logIn();
        // A one-element array lets the callback set a flag that the wait can read.
        boolean[] got = {false};
        SM_GetTasks getTasks = new SM_GetTasks(ctx);
        getTasks.setOnConnectionGetTasks(new ComplexTypes.OnGetTasks() {
            public void onSuccess(String ok) { got[0] = true; }
            public void onFailure(Exception e) { throw new AssertionError(e); }
        });
        // Only the two transfer types are requested, the ones these tests open.
        getTasks.getTasks("TransRawProd,TransRawWH");
        waitFor(() -> got[0]);
    }

    /** Opens the task's screen with the extras TaskListActivity.startActivityByTaskType sends. */
    private ActivityController<TransferRawActivity> open(String taskId, ComplexTypes.taskType type) {
        return Robolectric.buildActivity(TransferRawActivity.class, new Intent(ctx, TransferRawActivity.class)
                .putExtra(ctx.getString(R.string.extra_task_id), taskId)
                .putExtra(ctx.getString(R.string.extra_task_type), type)).setup();
    }

    private TransferRawActivity openProd() {
        download();
        return open(PROD, ComplexTypes.taskType.TransRawProd).get();
    }

    /** The terminal's scan broadcast; waits for the service call it may start. */
    private void scanAndSettle(String code) {
        scan(code);
        settle();
    }

    /**
     * Idles first so that any dialog the scan opens is shown. getLatestDialog returns the last
     * dialog ever shown, so a finished ProgressDialog from an earlier step passes at once, and a
     * dialog of any other kind is not waited for.
     */
    private static void settle() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof ProgressDialog) waitFor(() -> !d.isShowing());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The quantity is typed as text, so this one path serves for empty, non-numeric and zero
     * input.
     */
    private void accept(TransferRawActivity act, String qty) {
        ((EditText) act.findViewById(R.id.et_traw_qty_on_pallets)).setText(qty);
        act.findViewById(R.id.btn_traw_accept).performClick();
    }

    /**
     * Picks the menu item, says yes to its confirmation dialog by tag, then settles the request
     * that may follow.
     */
    private static void menu(TransferRawActivity act, int id, String tag) {
        act.onOptionsItemSelected(new RoboMenuItem(id));
        answer(act, tag, true);
        settle();
    }

    /** Shows a page and returns its list once the loader has filled it with n rows. */
    private static RecyclerView page(TransferRawActivity act, int index, int listId, int n) {
        ((ViewPager) act.findViewById(R.id.vp_traw_main)).setCurrentItem(index);
        RecyclerView list = act.findViewById(listId);
        // Waits for exactly n rows, so it also serves to wait for a list to empty when n is 0.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n);
        // RecyclerView creates child views only during layout, so an explicit 480 × 800 measure
        // and layout makes getChildAt(0) return a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Counts the batches stored for a task, with the empty string and false passed as they stand.
     */
    private int batchCount(String taskId) {
        return DBHandler.getInstance(ctx).getBatchesByItemId(taskId, "", false).getCount();
    }

    @Test
    public void palletIsAcceptedAndTheTaskFinished() {
        download();
        ActivityController<TaskListActivity> list = Robolectric.buildActivity(TaskListActivity.class,
                new Intent(ctx, TaskListActivity.class).putExtra("taskType", ComplexTypes.taskType.TransRawProd)).setup();
        // Scanning the task's document barcode on the list starts its TransferRawActivity.
        scanAndSettle("2910000000055");
        Intent started = shadowOf(list.get().getApplication()).getNextStartedActivity();
        list.pause();
        TransferRawActivity act = Robolectric.buildActivity(TransferRawActivity.class, started).setup().get();

        scanAndSettle("2500000000034");
        assertEquals("301. Молоко сырое", ((TextView) act.findViewById(R.id.tv_traw_item)).getText().toString());
        assertEquals("12.05.2024-13.05.2024", ((TextView) act.findViewById(R.id.tv_traw_prod_date)).getText().toString());
        accept(act, "480");
        assertEquals(ctx.getString(R.string.add_pallets_list), toast());

        // Totals read done / planned, and after one batch of 480 both read 480.000 kg.
        View row = page(act, 2, R.id.rv_traw_total_items, 1).getChildAt(0);
        assertEquals("301. Молоко сырое", text(row, R.id.tv_iti_item_info));
        assertEquals("480.000 / 480.000 кг", text(row, R.id.tv_iti_item_qty));

        menu(act, R.id.item_tm_finish, "task_traw_finish");
        assertTrue(act.isFinishing());
        assertTrue(server.received("CreateNewTask").get(0).get("TaskID").endsWith("_" + PROD));
        // A finished and sent task is removed from the local database.
        assertEquals(0, DBHandler.getInstance(ctx).getTasksInfo(PROD).getCount());
    }

    @Test
    public void palletsAndGroupBarcodesAreRefused() {
        TransferRawActivity act = openProd();
        // A product barcode is neither a pallet nor a group barcode.
        scanAndSettle("4601234000048");
        assertEquals(ctx.getString(R.string.err_not_pallet_or_group_barcode), toast());
        scanAndSettle("2500000000010");
        scanAndSettle("2500000000010");
        // The same pallet scanned twice into one pending batch is refused.
        assertEquals(String.format(ctx.getString(R.string.err_pallet_already_scan), "2500000000010"), toast());
        scanAndSettle("2500000000027"); // two lines: 101 and, last, 102
        // The batch's item is 101 from the first pallet, while the second pallet's last line is
        // 102, so it does not match.
        assertEquals(ctx.getString(R.string.err_item_not_match), toast());
        accept(act, "40");
        // Once accepted, the pallet is refused as already in the task rather than as already in
        // the batch.
        scanAndSettle("2500000000010");
        assertEquals(String.format(ctx.getString(R.string.err_pallet_already_scan_in_task), "2500000000010"), toast());
        scanAndSettle("2500000000034");
        // A new batch began with 2500000000034; 2500000000072 has other production dates and is
        // refused, so the counter stays at 1.
        scanAndSettle("2500000000072");
        assertEquals(ctx.getString(R.string.err_prod_date_not_match), toast());
        // The counter string's %d is replaced by hand to compare with the shown text.
        assertEquals(ctx.getString(R.string.pallets_counter_int).replace("%d", "1"),
                ((TextView) act.findViewById(R.id.tv_traw_pallet_counter)).getText().toString());
        // A group barcode adds its batch in one scan and cannot be added twice.
        scanAndSettle("2600000000024");
        assertEquals(ctx.getString(R.string.success_add_by_group_barcode), toast());
        scanAndSettle("2600000000024");
        assertEquals(ctx.getString(R.string.err_group_barcode_already_add), toast());
        // 2500000000041 was never scanned alone, yet after the group barcode it counts as already
        // in the task.
        scanAndSettle("2500000000041");
        assertEquals(String.format(ctx.getString(R.string.err_pallet_already_scan_in_task), "2500000000041"), toast());
        // Only the accepted batch and the group barcode's batch are stored, two in all; a scanned
        // pallet that was never accepted adds none.
        assertEquals(2, batchCount(PROD));
    }

    @Test
    public void undatedPalletsOfOneItemAreTakenTogether() {
        TransferRawActivity act = openProd();
        // A pallet without production dates shows without_prod_dates, and another undated pallet
        // of the same item joins its batch.
        scanAndSettle("2500000000089");
        assertEquals(ctx.getString(R.string.without_prod_dates), ((TextView) act.findViewById(R.id.tv_traw_prod_date)).getText().toString());
        scanAndSettle("2500000000096");
        assertEquals(ctx.getString(R.string.pallets_counter_int).replace("%d", "2"),
                ((TextView) act.findViewById(R.id.tv_traw_pallet_counter)).getText().toString());
    }

    @Test
    public void quantityMustBeANonZeroNumber() {
        TransferRawActivity act = openProd();
        // Accept with no pallet scanned is refused with err_batch_without_pallets.
        accept(act, "480");
        assertEquals(ctx.getString(R.string.err_batch_without_pallets), toast());
        scanAndSettle("2500000000034");
        accept(act, "");
        assertEquals(ctx.getString(R.string.err_not_qty), toast());
        accept(act, "abc");
        assertEquals(ctx.getString(R.string.err_not_number), toast());
        // A non-numeric quantity is also cleared from the field.
        assertEquals("", ((EditText) act.findViewById(R.id.et_traw_qty_on_pallets)).getText().toString());
        accept(act, "0");
        assertEquals(ctx.getString(R.string.err_not_null_qty), toast());
        // None of the refused Accepts stored a batch, even with a pallet scanned.
        assertEquals(0, batchCount(PROD));
    }

    @Test
    public void batchQuantityIsChangedAndTheBatchRemoved() {
        TransferRawActivity act = openProd();
        scanAndSettle("2500000000034");
        accept(act, "480");
        RecyclerView batches = page(act, 1, R.id.rv_traw_batch_items, 1);
        View row = batches.getChildAt(0);
        assertEquals("2500000000034", text(row, R.id.tv_bi_pallets));
        assertEquals("480.000 / 480.000 кг", text(row, R.id.tv_bi_batch_qty));

        row.performLongClick();
        // Context item 2 on a batch row opens a quantity dialog that holds the current 480.0.
        act.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        assertEquals("480.0", input.getText().toString());
        input.setText("500");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handling so its toast is shown before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.qty_changed), toast());
        waitFor(() -> "500.000 / 500.000 кг".equals(text(page(act, 1, R.id.rv_traw_batch_items, 1).getChildAt(0), R.id.tv_bi_batch_qty)));
        // The batch reads 500 on both sides, while the totals keep the planned 480: 500.000 /
        // 480.000.
        waitFor(() -> "500.000 / 480.000 кг".equals(text(page(act, 2, R.id.rv_traw_total_items, 1).getChildAt(0), R.id.tv_iti_item_qty)));

        // The row is fetched anew because the list was rebound after the change.
        row = page(act, 1, R.id.rv_traw_batch_items, 1).getChildAt(0);
        row.performLongClick();
        // Context item 3 removes the batch, and waiting for 0 rows confirms the list reloaded.
        act.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(3));
        assertEquals(ctx.getString(R.string.traw_partion_date_remove), toast());
        page(act, 1, R.id.rv_traw_batch_items, 0);
        assertEquals(0, batchCount(PROD));
    }

    /**
     * Searches depth-first and returns the first EditText in child order, or null.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void itemListCarriesEveryBatch() throws Exception {
        download();
        TransferRawActivity act = open("task-transrawwh-1", ComplexTypes.taskType.TransRawWH).get();
        assertEquals(View.VISIBLE, act.findViewById(R.id.ll_traw_car).getVisibility());
        scanAndSettle("2500000000034");
        accept(act, "480");
        scanAndSettle("2500000000072");
        accept(act, "300.5");
        // The group barcode adds a third batch, typed VSD, that repeats pallet 2500000000034 and
        // its 480.
        scanAndSettle("2600000000017");
        menu(act, R.id.item_tm_finish, "task_traw_finish");
        assertTrue(act.isFinishing());

        Map<String, String> sent = server.received("CreateNewTask").get(0);
        assertEquals("TransRawWH", sent.get("Type"));
        assertEquals("false", sent.get("Complete"));
        assertEquals("wh-0001", sent.get("PointFrom"));
        assertEquals("wh-0002", sent.get("PointTo"));
        // The XML declaration is stripped so the body can be compared whole.
        String items = sent.get("ItemList").replaceFirst("^<\\?xml[^>]*>", "");
        // %5$s fills both Amount and AmountFact, so each batch is expected with its fact equal to
        // its amount.
        String batch = "<Batch><BatchType>%1$s</BatchType><GUID1C>%2$s</GUID1C><ProdDateBegin>%3$s</ProdDateBegin>"
                + "<ProdDateEnd>%4$s</ProdDateEnd><Amount>%5$s</Amount><Pallets>%6$s</Pallets>"
                + "<AmountFact>%5$s</AmountFact><GroupBarcode>%7$s</GroupBarcode></Batch>";
        // The item's AmountFact is the sum of all three batches, 480 + 300.5 + 480 = 1260.5, and
        // the second batch has no end date.
        assertEquals("<Items><Item><Code>301</Code><AmountFact>1260.5</AmountFact><BatchList>"
                + String.format(batch, "None", "", "2024-05-12", "2024-05-13", "480.0", "2500000000034", "")
                + String.format(batch, "None", "", "2024-05-14", "", "300.5", "2500000000072", "")
                + String.format(batch, "VSD", "vsd-0001", "2024-05-12", "2024-05-13", "480.0", "2500000000034", "2600000000017")
                + "</BatchList></Item></Items>", items);
    }

    @Test
    public void repeatFinishWithinTheCooldownIsRefused() {
        TransferRawActivity act = openProd();
        act.onOptionsItemSelected(new RoboMenuItem(R.id.item_tm_finish));
        // An empty task is refused before any dialog, so no answer is given.
        assertEquals(ctx.getString(R.string.err_empty_task), toast());
        scanAndSettle("2500000000034");
        accept(act, "480");
        // The address is saved so it can be restored, then replaced by one the service does not
        // answer, so the first send fails.
        String address = prefs.getString(ctx.getString(R.string.pref_key_server_address), "");
        prefs.edit().putString(ctx.getString(R.string.pref_key_server_address), "http://127.0.0.1:1/x").commit();
        menu(act, R.id.item_tm_finish, "task_traw_finish");
        // Dropping the error string's %s gives its fixed prefix, and the screen stays open after
        // the failed send.
        assertTrue(toast(), toast().startsWith(ctx.getString(R.string.error).replace("%s", "")));
        assertFalse(act.isFinishing());

        prefs.edit().putString(ctx.getString(R.string.pref_key_server_address), address).commit();
        menu(act, R.id.item_tm_finish, "task_traw_finish");
        // A second finish right after the failed one is refused by the cooldown even with the
        // address restored, and no CreateNewTask reaches the service.
        assertEquals(ctx.getString(R.string.err_task_done_cooldown), toast());
        assertFalse(act.isFinishing());
        assertEquals(0, server.received("CreateNewTask").size());
    }

    @Test
    public void cancelClearsPutAsideKeepsDeleteRemoves() {
        TransferRawActivity act = openProd();
        scanAndSettle("2500000000034");
        accept(act, "480");
        scanAndSettle("2500000000072");
        // Cancel clears both the stored batch and the pending scan, which empties the item field.
        menu(act, R.id.item_tm_cancel, "task_traw_cancel");
        assertEquals(0, batchCount(PROD));
        assertEquals("", ((TextView) act.findViewById(R.id.tv_traw_item)).getText().toString());

        // Wait closes the screen and keeps the task as not done.
        menu(act, R.id.item_tm_wait, "task_traw_wait");
        assertTrue(act.isFinishing());
        assertEquals(1, DBHandler.getInstance(ctx).getNotDoneTasks(ComplexTypes.taskType.TransRawProd, "").getCount());

        // The kept task reopens without another download, and Delete then removes it from the
        // database.
        act = open(PROD, ComplexTypes.taskType.TransRawProd).get();
        menu(act, R.id.item_tm_delete, "task_traw_delete");
        assertTrue(act.isFinishing());
        assertEquals(0, DBHandler.getInstance(ctx).getTasksInfo(PROD).getCount());
    }
}
