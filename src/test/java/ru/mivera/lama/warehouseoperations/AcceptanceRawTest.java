/*
 * Exercises the raw-material acceptance flow under Robolectric against the server from
 * ServerTestBase. The task screen lists the items of the task, and scanning an item opens the
 * pallet screen for its row. Finishing goes through confirmation dialogs and list choices before a
 * TaskDone request is sent. The fields task and item hold the two activity controllers, so helpers
 * can pause one screen and resume the other as the system would. Dialogs are found by fragment tag
 * or as the latest dialog shown.
 */
package ru.mivera.lama.warehouseoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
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

import ru.mivera.lama.warehouseoperations.Database.DBHandler;

/** Raw-material acceptance: task screen, pallet acceptance screen, group barcodes, finish. */
public class AcceptanceRawTest extends ServerTestBase {
    private static final String TASK = "task-accraw-1";

    private ActivityController<AcceptanceRawActivity> task;
    private ActivityController<AccRawAccPalletActivity> item;


    private static DialogFragment asked(AppCompatActivity act, String tag) {
        // Returns null while no dialog with that tag has been shown, which tests use to prove a
        // question was skipped.
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void pick(int pos) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs the row view, so it is taken from the list's adapter; the same
        // index serves as position and id.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    private static String latestDialogTitle() {
        // Reads the title view of an AppCompat alert, where the finish flow puts the task sum
        // above a choice list.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private AcceptanceRawActivity act() {
        return task.get();
    }

    /** Logs in, downloads the tasks on the main screen and opens the task by its document barcode. */
    private void openTask() {
        ActivityController<MainActivity> main = mainWithTasks();
        scan("2910000000048");
        Intent next = shadowOf((Application) ctx).getNextStartedActivity();
        main.pause();
        task = Robolectric.buildActivity(AcceptanceRawActivity.class, next).setup();
        RecyclerView rv = act().findViewById(R.id.rv_acc_raw_items);
        // Waits until both task items are listed, because the rows are not there yet when setup
        // returns.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
    }

    /** Scans an item on the task screen and opens the pallet acceptance screen it starts. */
    private AccRawAccPalletActivity openItem(String code) {
        scan(code);
        Intent next = shadowOf(act()).getNextStartedActivity();
        assertEquals(AccRawAccPalletActivity.class.getName(), next.getComponent().getClassName());
        // The task screen is paused, not finished, so backToTask can resume it.
        task.pause();
        item = Robolectric.buildActivity(AccRawAccPalletActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return item.get();
    }

    private void accept(String qty) {
        ((EditText) item.get().findViewById(R.id.et_araw_qty_on_pallets)).setText(qty);
        item.get().findViewById(R.id.btn_araw_accept).performClick();
        ShadowLooper.idleMainLooper();
        // Each successful accept leaves the add_pallets_list toast.
        assertEquals(ctx.getString(R.string.add_pallets_list), ShadowToast.getTextOfLatestToast());
    }

    private void backToTask() {
        item.get().findViewById(R.id.btn_araw_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(item.get().isFinishing());
        // The finished pallet screen is taken through pause, stop and destroy before the task
        // screen resumes, as on a real return.
        item.pause().stop().destroy();
        task.resume();
        ShadowLooper.idleMainLooper();
    }

    private void menu(int id) {
        act().onOptionsItemSelected(new RoboMenuItem(id));
        // Idling lets a dialog opened by the menu action be shown before the test looks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void acceptsPalletBatchAssignsGroupBarcodeAndFinishesWithDocument() {
        openTask();
        AccRawAccPalletActivity pallet = openItem("4601234000055");
        // The date picker's month is zero-based: updateDate(2024, 3, 1) sets 1 April, which is
        // sent as ProdDateBegin 2024-04-01.
        pallet.findViewById(R.id.btn_araw_add_partion_date).performClick();
        ShadowLooper.idleMainLooper();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(2024, 3, 1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        scan("2500000000041");
        // One pallet has been scanned, so the counter reads 1.
        assertEquals(String.format(ctx.getString(R.string.pallets_counter_int), 1),
                ((TextView) pallet.findViewById(R.id.tv_araw_pallet_counter)).getText().toString());
        accept("1000");
        backToTask();

        // A group barcode scanned on the task screen raises task_acc_raw_assign_group_bc; yes
        // attaches it to the batch, which sends it as GroupBarcode.
        scan("2600000000024");
        answer(act(), "task_acc_raw_assign_group_bc", true);
        ((EditText) act().findViewById(R.id.et_aa_input_doc_num)).setText("ТТН-77");
        act().findViewById(R.id.et_aa_input_doc_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(2024, 4, 14);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Finishing asks task_acc_raw_finish and then shows two lists. Choosing full sends
        // Complete true, and choosing that the sum matched sends CheckSum false.
        menu(R.id.item_tm_finish);
        answer(act(), "task_acc_raw_finish", true);
        pick(1); // full
        pick(0); // the sum matched
        waitFor(act()::isFinishing);

        Map<String, String> done = server.received("TaskDone").get(0);
        assertEquals(TASK, done.get("TaskGUID"));
        assertEquals("true", done.get("Complete"));
        assertEquals("false", done.get("CheckSum"));
        assertEquals("ТТН-77", done.get("InputDocNum"));
        assertEquals("14.05.2024", done.get("InputDocDate"));
        assertTrue(done.get("ItemList"), done.get("ItemList").contains("<Item><Code>302</Code><AmountFact>1000.0</AmountFact><BatchList>"
                + "<Batch><BatchType>None</BatchType><GUID1C></GUID1C><ProdDateBegin>2024-04-01</ProdDateBegin><ProdDateEnd></ProdDateEnd>"
                + "<Amount>1000.0</Amount><Pallets>2500000000041</Pallets><AmountFact>1000.0</AmountFact>"
                + "<GroupBarcode>2600000000024</GroupBarcode></Batch></BatchList></Item>"));
        // The finished task is gone from the local tasks.
        assertEquals(0, DBHandler.getInstance(ctx).getTasksInfo(TASK).getCount());
    }

    @Test
    public void foreignBarcodesAreRefusedAndWeightLabelOpensItsItem() {
        openTask();
        for (String code : new String[] {"4601234000017", "2300421715001"}) {
            // The toast is reset for each code, so the assertion sees the toast of this scan and
            // not the previous one.
            ShadowToast.reset();
            scan(code);
            assertEquals(code, ctx.getString(R.string.err_barcode_not_found_in_task), ShadowToast.getTextOfLatestToast());
            assertNull(code, shadowOf(act()).getNextStartedActivity());
        }
        String rowKey = ctx.getString(R.string.extra_row_id);
        scan("4601234000048");
        // The row id that the item scan passes to the pallet screen, used to check that the weight
        // label opens the same row.
        int rowOf301 = shadowOf(act()).getNextStartedActivity().getIntExtra(rowKey, 0);
        assertTrue(rowOf301 != 0);
        scan("2303030104805"); // 23, AxCode 030301 of item 301, 480 g, check digit
        Intent byWeight = shadowOf(act()).getNextStartedActivity();
        assertEquals(AccRawAccPalletActivity.class.getName(), byWeight.getComponent().getClassName());
        assertEquals(rowOf301, byWeight.getIntExtra(rowKey, 0));
    }

    @Test
    public void emptyDocumentFieldAsksBeforeTheFinishQuestion() {
        openTask();
        ((EditText) act().findViewById(R.id.et_aa_input_doc_num)).setText("ТТН-77");
        menu(R.id.item_tm_finish);
        // With the number filled but the date empty, finishing first asks whether to go on with
        // unfilled fields.
        assertEquals(ctx.getString(R.string.alert_dialog_input_fields_not_fill),
                ((TextView) asked(act(), "task_acc_raw_check_fields").getDialog().findViewById(android.R.id.message)).getText().toString());
        answer(act(), "task_acc_raw_check_fields", false);
        // Answering no means no finish question follows.
        assertNull(asked(act(), "task_acc_raw_finish"));

        menu(R.id.item_tm_finish);
        answer(act(), "task_acc_raw_check_fields", true);
        assertTrue(asked(act(), "task_acc_raw_finish").getDialog().isShowing());
        answer(act(), "task_acc_raw_finish", false);

        ((EditText) act().findViewById(R.id.et_aa_input_doc_date)).setText("14.05.2024");
        // Once both fields are filled, the finish question comes directly, with no fields
        // question.
        menu(R.id.item_tm_finish);
        assertTrue(asked(act(), "task_acc_raw_finish").getDialog().isShowing());
        assertNull(asked(act(), "task_acc_raw_check_fields"));
    }

    @Test
    public void anotherDateAsksAboutUnsavedPalletsAfterAPageSwitch() {
        openTask();
        AccRawAccPalletActivity pallet = openItem("4601234000048");
        ViewPager pages = pallet.findViewById(R.id.vp_araw_main);
        // Moving to page 1 and back is the page switch; the date question is still expected after
        // it.
        pages.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        pages.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        scan("2500000000034");                               // not saved yet
        Spinner dates = pallet.findViewById(R.id.sp_araw_prod_date);
        // Picking another production date while a scanned pallet is unsaved asks for confirmation.
        dates.setSelection(2);
        ShadowLooper.idleMainLooper();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.alert_dialog_acc_raw_not_acc_pallets_change),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Answering no puts the spinner back on position 1, the pallet's own date.
        assertEquals(1, dates.getSelectedItemPosition());   // the pallet's own date stays
    }

    @Test
    public void partialUnmatchedFinishShowsSumAndSendsFlagsWithoutDocumentData() {
        openTask();
        openItem("4601234000048"); // mercury, accepted without pallets into its first VSD batch
        ((EditText) item.get().findViewById(R.id.et_araw_qty_on_pallets)).setText("."); // a number being typed
        // A lone dot in the quantity field shows as 0.000 кг in the weight field.
        assertEquals("0.000 кг", ((EditText) item.get().findViewById(R.id.et_arcp_pallet_enter_weight)).getText().toString());
        accept("480");
        backToTask();

        // The document fields are left empty, so the fields question gets yes before the finish
        // question.
        menu(R.id.item_tm_finish);
        answer(act(), "task_acc_raw_check_fields", true);
        answer(act(), "task_acc_raw_finish", true);
        pick(0); // partial
        // 480 kg at price 38.5
        assertEquals(String.format(ctx.getString(R.string.acc_raw_sum_by_task), 18480.0), latestDialogTitle());
        pick(1); // the sum did not match
        waitFor(act()::isFinishing);

        Map<String, String> done = server.received("TaskDone").get(0);
        // Partial sends Complete false and the unmatched sum sends CheckSum true. With empty
        // document fields, neither InputDocNum nor InputDocDate is sent.
        assertEquals("false", done.get("Complete"));
        assertEquals("true", done.get("CheckSum"));
        assertFalse(done.toString(), done.containsKey("InputDocNum") || done.containsKey("InputDocDate"));
        // The item goes into VSD batch vsd-0001 with the batch's dates, 480 accepted and no
        // pallets.
        assertTrue(done.get("ItemList"), done.get("ItemList").contains("<GUID1C>vsd-0001</GUID1C><ProdDateBegin>2024-05-12</ProdDateBegin>"
                + "<ProdDateEnd>2024-05-13</ProdDateEnd><Amount>480.0</Amount><Pallets></Pallets><AmountFact>480.0</AmountFact>"));
    }
}
