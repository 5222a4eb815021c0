/*
 * Drives the distribution-centre acceptance screens end to end under Robolectric, against the
 * server from ServerTestBase. Each test opens the task from the main screen and moves between the
 * task, single-pallet and group-pallet screens by taking the intent each one starts. It then
 * checks toasts, field texts, the rows stored through DBHandler and the requests the server
 * received. The field front holds the controller in front, which show pauses before the next
 * screen comes up. Earlier screens stay created behind it, and tests keep calling into them.
 */
package ru.mivera.lama.warehouseoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.mivera.lama.warehouseoperations.Database.DBHandler;

/** Acceptance at the distribution centre: task-accrc-1 holds pallets 10, 27 (pieces) and 58 (weighed). */
public class AcceptanceRCTest extends ServerTestBase {
    static final String TASK = "task-accrc-1";
    /**
     * The three pallets of the task. The tests also use 2500000000034, a pallet barcode of the
     * same form that the task does not contain.
     */
    static final String P10 = "2500000000010", P27 = "2500000000027", P58 = "2500000000058";
    private ActivityController<?> front;

    /** Logs in, lets MainActivity download the tasks, scans the task's document barcode there. */
    private AcceptanceRCActivity openTask() {
        logIn();
        show(MainActivity.class, new Intent(ctx, MainActivity.class));
        // waitFor polls until the downloaded task row is stored; the document scan below needs
        // that row.
        waitFor(() -> db().getTasksInfo(TASK).moveToFirst());
        scan("2910000000024");
        AcceptanceRCActivity acc = show(AcceptanceRCActivity.class, shadowOf(application()).getNextStartedActivity());
        // Returns only once the stored status of the task reads 2, so every test starts from the
        // same task state.
        waitFor(() -> db().getTaskStatus(TASK) == 2);
        return acc;
    }

    /** Starts the screen the way the system does, pausing the one in front (which frees the scanner). */
    private <T extends Activity> T show(Class<T> cls, Intent intent) {
        // A wrong navigation shows up as an assertion naming both classes, not as a cast error
        // further down.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        if (front != null) front.pause();
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views can be found at once.
        front = Robolectric.buildActivity(cls, intent).setup();
        return cls.cast(front.get());
    }

    private <T extends Activity> T click(Activity from, int button, Class<T> cls) {
        from.findViewById(button).performClick();
        // getNextStartedActivity also removes the intent it returns, so each started intent is
        // taken only once.
        return show(cls, shadowOf(from).getNextStartedActivity());
    }

    private android.app.Application application() {
        return (android.app.Application) ctx;
    }

    private DBHandler db() {
        return DBHandler.getInstance(ctx);
    }


    private static void menu(FragmentActivity act, int item, String tag) {
        act.onOptionsItemSelected(new RoboMenuItem(item));
        // Menu actions here ask for confirmation first, and the dialog with the given tag gets
        // true as its answer.
        answer(act, tag, true);
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String str(int id, Object... args) {
        // Fills a format resource the way the app's messages are expected to read, for example
        // err_pallet_not_found with the scanned barcode.
        return String.format(ctx.getString(id), args);
    }

    /** Long-presses the item row and types the fact quantity into its dialog. */
    private static void editFact(AccRCPalletActivity act, int row, String qty) {
        RecyclerView rv = act.findViewById(R.id.rv_arcp_items_list);
        // A RecyclerView creates its child rows only in layout, so it is measured and laid out at
        // 480 by 800 before getChildAt can return the row.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(row).performLongClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(qty);
        // Idling the main looper runs the pending main-thread work before the test reads the
        // weight fields.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The stored results as "item pallet date qty". */
    private List<String> results() {
        List<String> list = new ArrayList<>();
        Cursor c = db().getTaskResultsData(TASK);
        // Rows come in cursor order, and qty is read as a double, so 20 pieces appears as 20.0 in
        // the expected strings.
        while (c.moveToNext())
            list.add(c.getString(c.getColumnIndex("itemId")) + " " + c.getString(c.getColumnIndex("partion")) + " "
                    + c.getString(c.getColumnIndex("partionDate")) + " " + c.getDouble(c.getColumnIndex("qty")));
        return list;
    }

    private void accept(FragmentActivity act, int button) {
        act.findViewById(button).performClick();
        // Both pallet screens confirm acceptance in a dialog tagged Accept, which gets true as its
        // answer.
        answer(act, "Accept", true);
    }

    @Test
    public void acceptPalletsAddItemsAndFinish() {
        AcceptanceRCActivity acc = openTask();
        // Opening the task asks the server for its details exactly once.
        assertEquals(1, server.received("GetTaskInfo").size());
        AccRCPalletActivity pallet = click(acc, R.id.btn_arc_pallet_acc, AccRCPalletActivity.class);
        scan(P10);
        assertEquals(P10, text(pallet, R.id.et_arcp_pallet_barcode));
        accept(pallet, R.id.btn_arcp_pallet_accept);
        assertEquals(ctx.getString(R.string.acc_rc_pallet_accept), toast());
        pallet.findViewById(R.id.btn_arcp_pallet_cancel).performClick();
        assertTrue(pallet.isFinishing());

        AccRCGroupPalletActivity group = click(acc, R.id.btn_arc_group_pallet_acc, AccRCGroupPalletActivity.class);
        scan(P27);
        // P27 holds 20 of item 101 and 30 of item 102, so the group total reads 50.000 шт; the
        // same numbers return in the TaskDone list below.
        assertEquals("50.000 шт", text(group, R.id.et_arcgp_all_pallet_qty));
        accept(group, R.id.btn_arc_group_pallet_accept);
        assertEquals(ctx.getString(R.string.acc_rc_pallets_accept), toast());

        // Adding items starts a linked shipment task screen. While that task exists, finishing is
        // refused and no TaskDone is sent.
        acc.onOptionsItemSelected(new RoboMenuItem(R.id.item_tm_add_items));
        ShipmentPKActivity add = show(ShipmentPKActivity.class, shadowOf(acc).getNextStartedActivity());
        menu(acc, R.id.item_tm_finish, "task_acc_finish");
        assertEquals(ctx.getString(R.string.err_find_not_done_related_task), toast());
        assertTrue(server.received("TaskDone").isEmpty());

        // Deleting the linked task through its own menu lets the next finish go through.
        menu(add, R.id.item_tm_delete, "task_spk_delete");
        menu(acc, R.id.item_tm_finish, "task_acc_finish");
        waitFor(acc::isFinishing);
        // The list sent has one Item per item and pallet: 40 of 101 on P10, then 20 of 101 and 30
        // of 102 on P27. The XML declaration is stripped before the comparison.
        assertEquals("<Items><Item><Code>101</Code><PalettBarCode>2500000000010</PalettBarCode><Date>2024-05-10</Date>"
                + "<AmountFact>40.0</AmountFact></Item><Item><Code>101</Code><PalettBarCode>2500000000027</PalettBarCode>"
                + "<Date>2024-05-11</Date><AmountFact>20.0</AmountFact></Item><Item><Code>102</Code><PalettBarCode>"
                + "2500000000027</PalettBarCode><Date>2024-05-11</Date><AmountFact>30.0</AmountFact></Item></Items>",
                server.received("TaskDone").get(0).get("ItemList").replaceFirst("^<\\?xml[^>]*>", ""));
        assertFalse(db().getTasksInfo(TASK).moveToFirst());
    }

    @Test
    public void palletScreenRefusesOtherBarcodesAndAsksBeforeReaccepting() {
        AccRCPalletActivity pallet = click(openTask(), R.id.btn_arc_pallet_acc, AccRCPalletActivity.class);
        // Accepting with nothing scanned, a product barcode and a pallet absent from the task are
        // each refused, and nothing is stored.
        pallet.findViewById(R.id.btn_arcp_pallet_accept).performClick();
        assertEquals(ctx.getString(R.string.err_scan_pallet_not_found), toast());
        scan("4601234000017");
        assertEquals(ctx.getString(R.string.err_not_pallet_barcode), toast());
        scan("2500000000034");
        assertEquals(str(R.string.err_pallet_not_found, "2500000000034"), toast());
        assertTrue(results().isEmpty());

        scan(P10);
        accept(pallet, R.id.btn_arcp_pallet_accept);
        // A second scan of an accepted pallet raises PalletScanned. Answering no resets the
        // barcode field to its prompt and keeps the single row stored for P10.
        scan(P10);
        answer(pallet, "PalletScanned", false);
        assertEquals(ctx.getString(R.string.scan), text(pallet, R.id.et_arcp_pallet_barcode));
        assertEquals(1, results().size());
    }

    @Test
    public void groupScreenRefusals() {
        AccRCGroupPalletActivity group = click(openTask(), R.id.btn_arc_group_pallet_acc, AccRCGroupPalletActivity.class);
        group.findViewById(R.id.btn_arc_group_pallet_accept).performClick();
        assertEquals(ctx.getString(R.string.err_scan_pallets_not_found), toast());
        scan("2600000000017");
        assertEquals(ctx.getString(R.string.err_not_pallet_barcode), toast());
        scan("2500000000034");
        assertEquals(str(R.string.err_pallet_not_found, "2500000000034"), toast());
        scan(P10);
        // The same pallet twice in one group is refused by name.
        scan(P10);
        assertEquals(str(R.string.err_pallet_already_scan, P10), toast());
        // P58 is weighed while P10 is counted in pieces, so the group refuses P58 and the total
        // stays at P10's 40.000 шт.
        scan(P58);
        assertEquals(str(R.string.err_other_qty_type, "штучными"), toast());
        assertEquals("40.000 шт", text(group, R.id.et_arcgp_all_pallet_qty));
        accept(group, R.id.btn_arc_group_pallet_accept);
        // After the group is accepted, its pallets are refused as already accepted, and the total
        // is cleared to 0.000 with no unit.
        scan(P10);
        assertEquals(str(R.string.err_pallet_already_accept, P10), toast());
        assertEquals("0.000", text(group, R.id.et_arcgp_all_pallet_qty));
    }

    @Test
    public void weightsShownForWeighedAndPieceItems() {
        AccRCPalletActivity pallet = click(openTask(), R.id.btn_arc_pallet_acc, AccRCPalletActivity.class);
        scan(P58);
        // P58 stores 112.5 of item 4217 and shows 137.500 кг, 25 above its quantity. A fact of
        // 100.25 gives 100.25 + 25 = 125.250 кг of fact weight, while the planned weight stays
        // unchanged.
        assertEquals("137.500 кг", text(pallet, R.id.et_arcp_pallet_weight));
        editFact(pallet, 0, "100.25");
        assertEquals("125.250 кг", text(pallet, R.id.et_arcp_pallet_fact_weight));
        assertEquals("137.500 кг", text(pallet, R.id.et_arcp_pallet_weight));

        scan(P10);
        // Switching pallets after editing facts raises ClearAddedResults; yes discards the P58
        // edits and loads P10.
        answer(pallet, "ClearAddedResults", true);
        assertEquals("66.700 кг", text(pallet, R.id.et_arcp_pallet_weight));
        editFact(pallet, 0, "30.6");
        assertEquals("57.430 кг", text(pallet, R.id.et_arcp_pallet_fact_weight));

        // Opened straight from an intent carrying only the task id, so the group screen needs no
        // task screen behind it.
        AccRCGroupPalletActivity group = show(AccRCGroupPalletActivity.class,
                new Intent(ctx, AccRCGroupPalletActivity.class).putExtra(ctx.getString(R.string.extra_task_id), TASK));
        scan(P58);
        assertEquals("137.500 кг", text(group, R.id.et_arcgp_all_pallet_qty));
        // With a weighed pallet, the label of the total switches to the weight caption.
        assertEquals(ctx.getString(R.string.all_scan_pallet_weight), text(group, R.id.tv_arcgp_all_pallet_qty));
    }

    @Test
    public void resultsStoredForPalletAndGroup() {
        AcceptanceRCActivity acc = openTask();
        AccRCPalletActivity pallet = click(acc, R.id.btn_arc_pallet_acc, AccRCPalletActivity.class);
        scan(P27);
        // Row 1 is item 102, whose planned 30 pieces become 28.
        editFact(pallet, 1, "28");
        scan(P10);                                          // «Нет»: P27 stays on screen under its own barcode
        answer(pallet, "ClearAddedResults", false);
        accept(pallet, R.id.btn_arcp_pallet_accept);
        assertEquals(List.of("101 2500000000027 2024-05-11 20.0", "102 2500000000027 2024-05-11 28.0"), results());
        scan(P27);
        // Answering yes to PalletScanned reloads P27 with its planned quantities. Accepting again
        // replaces its two rows instead of adding more, so 102 returns to 30.0.
        answer(pallet, "PalletScanned", true);
        accept(pallet, R.id.btn_arcp_pallet_accept);
        assertEquals(List.of("101 2500000000027 2024-05-11 20.0", "102 2500000000027 2024-05-11 30.0"), results());

        AccRCGroupPalletActivity group = click(acc, R.id.btn_arc_group_pallet_acc, AccRCGroupPalletActivity.class);
        scan(P58);
        accept(group, R.id.btn_arc_group_pallet_accept);
        // The group acceptance of P58 adds its 112.5 as the third row.
        assertEquals("4217 2500000000058 2024-05-14 112.5", results().get(2));
        assertEquals(3, results().size());
        pallet = click(acc, R.id.btn_arc_pallet_acc, AccRCPalletActivity.class);
        scan(P10);                                          // never accepted: loads without asking
        assertEquals(P10, text(pallet, R.id.et_arcp_pallet_barcode));
    }

    @Test
    public void cancelPutAsideDeleteAndFailedFinish() {
        AcceptanceRCActivity acc = openTask();
        AccRCGroupPalletActivity group = click(acc, R.id.btn_arc_group_pallet_acc, AccRCGroupPalletActivity.class);
        scan(P10);
        accept(group, R.id.btn_arc_group_pallet_accept);
        // Cancelling clears every stored result but keeps the task itself.
        menu(acc, R.id.item_tm_cancel, "task_acc_cancel");
        assertTrue(results().isEmpty());
        assertTrue(db().getTasksInfo(TASK).moveToFirst());

        // With the server stopped, the finish fails with an error toast and the screen stays open;
        // an immediate retry is refused with the cooldown message.
        server.stop();
        menu(acc, R.id.item_tm_finish, "task_acc_finish");
        waitFor(() -> toast() != null && toast().startsWith("Ошибка"));
        assertFalse(acc.isFinishing());
        menu(acc, R.id.item_tm_finish, "task_acc_finish");
        assertEquals(ctx.getString(R.string.err_task_done_cooldown), toast());

        // Putting the task aside closes the screen. Reopening it with the same intent and deleting
        // it removes the task from the database.
        menu(acc, R.id.item_tm_wait, "task_acc_wait");
        assertTrue(acc.isFinishing());
        acc = show(AcceptanceRCActivity.class, acc.getIntent());
        menu(acc, R.id.item_tm_delete, "task_acc_delete");
        assertTrue(acc.isFinishing());
        assertFalse(db().getTasksInfo(TASK).moveToFirst());
    }
}
