/*
 * Drives task creation on the terminal end to end against the local SOAP server. A task list's
 * create item opens either a parameter screen (warehouse transfers) or the task screen directly
 * (ShipPK), and the new task is read back from DBHandler by the id carried in the started intent.
 * createFromList downloads tasks and dictionaries through MainActivity first, because the
 * parameter screen's spinners are filled from stored dictionaries. Each test then reopens the list
 * to check that its row count grew by one. Other tests check that identical source and destination
 * warehouses are refused and how terminal-made tasks are numbered.
 */
package ru.mivera.lama.warehouseoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;

/** Creating tasks on the terminal from a task list: raw-material transfers and ShipPK. */
public class CreateTaskTest extends ServerTestBase {

    /**
     * Opens the task list for one task type, passed in the "taskType" extra; TaskListTest.openList
     * builds the activity.
     */
    private TaskListActivity list(ComplexTypes.taskType type) {
        return TaskListTest.openList(new Intent(ctx, TaskListActivity.class).putExtra("taskType", type));
    }

    /** Tasks and dictionaries downloaded through MainActivity, then the create item of the list. */
    private CreateTaskParamActivity createFromList(ComplexTypes.taskType type) {
        MainActivity main = mainWithTasks().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_getDitionaries));
        // The dictionary download finishes on another thread, so this polls until both Car entries
        // are stored; without the wait the car spinner could be built from an empty table.
        waitFor(() -> DBHandler.getInstance(ctx).getDictionaryByType(ComplexTypes.dictType.Car).getCount() == 2);
        TaskListActivity list = list(type);
        Toolbar toolbar = list.findViewById(R.id.tb_tl_action_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.item_mm_create_task).isVisible());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_create_task));
        // getNextStartedActivity consumes the recorded intent, so a second call returns the next
        // start or null.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(CreateTaskParamActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the intent is replayed into a fresh
        // activity here.
        return Robolectric.buildActivity(CreateTaskParamActivity.class, intent).setup().get();
    }

    private void select(CreateTaskParamActivity act, int spinner, int position) {
        ((Spinner) act.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner deliver its selection callback before the test clicks create.
        ShadowLooper.idleMainLooper();
    }

    private Cursor task(String taskId) {
        Cursor c = DBHandler.getInstance(ctx).getTasksInfo(taskId);
        // Fails when no row has this id, and leaves the cursor on the first row for col.
        assertTrue(c.moveToFirst());
        return c;
    }

    private static String col(Cursor c, String name) {
        return c.getString(c.getColumnIndex(name));
    }

    @Test
    public void transferBetweenWarehousesIsCreatedAndOpened() {
        CreateTaskParamActivity act = createFromList(ComplexTypes.taskType.TransRawWH);
        Spinner to = act.findViewById(R.id.sp_ctp_to_wh);
        // Each adapter holds one entry more than the stored dictionary: three warehouses give 4
        // and two cars give 3.
        assertEquals(4, to.getAdapter().getCount());
        assertEquals(3, ((Spinner) act.findViewById(R.id.sp_ctp_car)).getAdapter().getCount());
        // Position 0 is the extra entry, so with names ordered wh-0003, wh-0002, wh-0001, position
        // 2 is wh-0002; in the same way, car position 2 is car-0002. The assertions below confirm
        // this mapping.
        select(act, R.id.sp_ctp_to_wh, 2);
        select(act, R.id.sp_ctp_car, 2);
        act.findViewById(R.id.btn_ctp_create).performClick();

        // A successful create starts TransferRawActivity with the new task's id in the
        // extra_task_id extra.
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(TransferRawActivity.class.getName(), intent.getComponent().getClassName());
        String taskId = intent.getStringExtra(ctx.getString(R.string.extra_task_id));
        Cursor c = task(taskId);
        // Dictionaries are ordered by name: wh-0003, wh-0002, wh-0001; car-0001, car-0002.
        assertEquals("wh-0003", col(c, "consignor"));
        assertEquals("wh-0002", col(c, "consignee"));
        assertEquals("car-0002", col(c, "transportNumber"));
        // The task screen built from the same intent must resolve the type and id that were
        // stored.
        TransferRawActivity transfer = Robolectric.buildActivity(TransferRawActivity.class, intent).setup().get();
        assertEquals(ComplexTypes.taskType.TransRawWH, transfer.getTaskType());
        assertEquals(taskId, transfer.getTask_id());
        // The download left one TransRawWH task in the list, and the created task makes two.
        assertEquals(2, TaskListTest.rows(list(ComplexTypes.taskType.TransRawWH)).getAdapter().getItemCount());
    }

    @Test
    public void shipPKTaskIsCreatedAndOpened() {
        // Only the task download is needed, since ShipPK creation asks for no dictionary values
        // and opens the task screen straight from the list.
        mainWithTasks();
        TaskListActivity list = list(ComplexTypes.taskType.ShipPK);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_create_task));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ShipmentPKActivity.class.getName(), intent.getComponent().getClassName());
        String taskId = intent.getStringExtra(ctx.getString(R.string.extra_task_id));
        // The stored type column holds the enum constant's name.
        assertEquals("ShipPK", col(task(taskId), "type"));
        ShipmentPKActivity ship = Robolectric.buildActivity(ShipmentPKActivity.class, intent).setup().get();
        assertEquals(taskId, ship.getTask_id());
        assertEquals(2, TaskListTest.rows(list(ComplexTypes.taskType.ShipPK)).getAdapter().getItemCount());
    }

    @Test
    public void sameWarehouseIsRefusedOnlyBetweenWarehouses() {
        CreateTaskParamActivity act = createFromList(ComplexTypes.taskType.TransRawWH);
        act.findViewById(R.id.btn_ctp_create).performClick();
        // Clicking create without changing any selection gives the identical-warehouses toast,
        // starts no activity and stores no task.
        assertEquals(ctx.getString(R.string.err_from_and_to_is_identical), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
        // The screen stays open so another choice can be made.
        assertFalse(act.isFinishing());
        assertEquals(1, TaskListTest.rows(list(ComplexTypes.taskType.TransRawWH)).getAdapter().getItemCount());

        // To production the destination is a division; the hidden warehouse spinner plays no part.
        act = Robolectric.buildActivity(CreateTaskParamActivity.class, new Intent(ctx, CreateTaskParamActivity.class)
                .putExtra(ctx.getString(R.string.extra_task_type), ComplexTypes.taskType.TransRawProd)).setup().get();
        // Dictionaries are still stored from createFromList above, so the division spinner has
        // entries and creating with the default selections succeeds.
        act.findViewById(R.id.btn_ctp_create).performClick();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(TransferRawActivity.class.getName(), intent.getComponent().getClassName());
        Cursor c = task(intent.getStringExtra(ctx.getString(R.string.extra_task_id)));
        assertEquals("wh-0003", col(c, "consignor"));
        assertEquals("div-0002", col(c, "consignee"));
    }

    @Test
    public void terminalTasksAreNumberedOnAfterTasksArrive() {
        // The first task is made before the first download arrives, the second after it.
        TaskListActivity list = list(ComplexTypes.taskType.ShipPK);
        // Terminal-made tasks get docNumber "T" plus an eight-digit counter; the second number
        // shows that the counter continues after downloaded tasks arrive instead of starting over.
        for (String number : new String[]{"T00000001", "T00000002"}) {
            list.onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_create_task));
            // Reads the docNumber of the task whose id the started intent carries;
            // getNextStartedActivity also clears that intent for the next round.
            assertEquals(number, col(task(shadowOf(list).getNextStartedActivity()
                    .getStringExtra(ctx.getString(R.string.extra_task_id))), "docNumber"));
            // The login and task download run only after the first round, and the returned
            // controller is then paused.
            if (number.endsWith("1"))
                mainWithTasks().pause();
        }
    }
}
