/*
 * Tests TaskListActivity and barcode routing. Each MainActivity button opens the list for its task
 * type, and context item 1 on the first row starts that type's screen. The toolbar search narrows
 * the rows by task number. Scanning a document barcode opens the matching task directly or, when
 * several match, through TaskSelectionActivity. Tasks come from mainWithTasks, and started intents
 * are read from Robolectric's record and built by hand.
 */
package ru.mivera.lama.warehouseoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;

/** Task lists of MainActivity's six buttons, and opening a task by its document barcode. */
public class TaskListTest extends ServerTestBase {

    static TaskListActivity openList(Intent intent) {
        return Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper before returning so the adapter's loaded rows are laid out.
     */
    static RecyclerView rows(TaskListActivity list) {
        RecyclerView rv = list.findViewById(R.id.rv_tl_task_list);
        ShadowLooper.idleMainLooper();
        return rv;
    }

    static Intent nextStarted(ServerTestBase t) {
        // Reads from the application rather than one activity, so starts made by any activity
        // built in the test are seen, which the take from a list relies on. Each call takes one
        // recorded intent off the queue.
        return shadowOf((Application) t.ctx).getNextStartedActivity();
    }


    /**
     * Throws NullPointerException for an intent without an explicit component.
     */
    static String cls(Intent i) {
        return i.getComponent().getClassName();
    }

    String taskId(Intent i) {
        return i.getStringExtra(ctx.getString(R.string.extra_task_id));
    }

    @Test
    public void sixButtonsOpenTheirListsAndTakeOpensTheTask() {
        MainActivity main = mainWithTasks().get();
        int[] buttons = {R.id.btn_ma_ship_pk, R.id.btn_ma_acc_rc, R.id.btn_ma_ship_rc,
                R.id.btn_ma_acc_raw, R.id.btn_ma_trans_raw_prod, R.id.btn_ma_trans_raw_wh};
        // Expected row counts in button order; only the ShipRC list has two tasks.
        int[] counts = {1, 1, 2, 1, 1, 1};
        Class<?>[] screens = {ShipmentPKActivity.class, AcceptanceRCActivity.class, ShipmentRCActivity.class,
                AcceptanceRawActivity.class, TransferRawActivity.class, TransferRawActivity.class};
        for (int b = 0; b < buttons.length; b++) {
            main.findViewById(buttons[b]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(TaskListActivity.class.getName(), cls(intent));
            TaskListActivity list = openList(intent);
            RecyclerView rv = rows(list);
            assertEquals(counts[b], rv.getAdapter().getItemCount());

            View row = rv.getChildAt(0);
            row.performLongClick();
            list.onContextItemSelected(new RoboMenuItem(1));
            Intent task = nextStarted(this);
            assertEquals(screens[b].getName(), cls(task));
            // The last two buttons both open TransferRawActivity and are told apart by type,
            // expected at enum position b + 1, that is values()[5] and values()[6].
            if (screens[b] == TransferRawActivity.class)
                assertEquals(ComplexTypes.taskType.values()[b + 1], Robolectric.buildActivity(
                        TransferRawActivity.class, task).setup().get().getTaskType());
        }
    }

    @Test
    public void searchFiltersByTheNumberAsShown() {
        mainWithTasks();
        TaskListActivity list = openList(new Intent(ctx, TaskListActivity.class)
                .putExtra("taskType", ComplexTypes.taskType.ShipRC));
        Toolbar toolbar = list.findViewById(R.id.tb_tl_action_bar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        String[] queries = {"0301", "ЗК-0301", "0302", ""};
        // The bare number and the number with its prefix match the same two tasks, 0302 matches
        // none, and an empty query shows all of them again.
        int[] counts = {2, 2, 0, 2};
        for (int q = 0; q < queries.length; q++) {
            search.setQuery(queries[q], false);
            // The query is the assertion message, so a mismatch names the query.
            assertEquals(queries[q], counts[q], rows(list).getAdapter().getItemCount());
        }
    }

    @Test
    public void scanOnMainOpensTheOnlyMatchingTask() {
        mainWithTasks();
        // A document barcode scanned on the main screen opens its single matching task without
        // going through a list.
        scan("2910000000055");
        Intent task = nextStarted(this);
        assertEquals(TransferRawActivity.class.getName(), cls(task));
        assertEquals("task-transrawprod-1", taskId(task));
        TransferRawActivity transfer = Robolectric.buildActivity(TransferRawActivity.class, task).setup().get();
        assertEquals(ComplexTypes.taskType.TransRawProd, transfer.getTaskType());
    }

    @Test
    public void scanOnListWithSeveralMatchesAsksWhichTask() {
        mainWithTasks().pause();
        // The list is for AccRC, yet the picked task is a ShipRC one, so the scan is not limited
        // to the list's type.
        openList(new Intent(ctx, TaskListActivity.class).putExtra("taskType", ComplexTypes.taskType.AccRC));
        scan("2910000000031");
        Intent pick = nextStarted(this);
        assertEquals(TaskSelectionActivity.class.getName(), cls(pick));

        Activity selection = Robolectric.buildActivity(TaskSelectionActivity.class, pick).setup().get();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("ЗК-0301 (Зона Б)", dialog.getItems()[1].toString());
        // Picking the second entry opens task-shiprc-2 and closes the selection screen.
        dialog.clickOnItem(1);
        Intent task = nextStarted(this);
        assertEquals(ShipmentRCActivity.class.getName(), cls(task));
        assertEquals("task-shiprc-2", taskId(task));
        assertEquals(true, selection.isFinishing());
    }

    @Test
    public void barcodeOfNoTaskOpensNothing() {
        ActivityController<MainActivity> main = mainWithTasks();
        scan("2910000000079");
        // An unknown document barcode starts nothing; main is paused before the list is opened.
        assertNull(nextStarted(this));
        main.pause();
        openList(new Intent(ctx, TaskListActivity.class).putExtra("taskType", ComplexTypes.taskType.ShipPK));
        // A product barcode scanned on a list starts nothing either.
        scan("4601234000017");
        assertNull(nextStarted(this));
    }
}
