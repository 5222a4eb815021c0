/*
 * Checks how tasks and dictionaries are downloaded from the local SOAP server into the app's
 * SQLite database, and how that database is cleared and upgraded. Most tests log in, open
 * MainActivity, whose resume starts a task download, and poll table counts through count and db,
 * which read the same DBHandler singleton the app writes. Other tests call SM_GetTasks directly to
 * see failures reach onFailure. The upgrade test builds the tables each older schema version had,
 * reopens DBHandler, and compares the upgraded schema with the current one.
 */
package ru.mivera.lama.warehouseoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_GetTasks;

public class DownloadTest extends ServerTestBase {

    /**
     * Counts rows in a table or, since the text is pasted after FROM, in a table plus a WHERE
     * clause, as in count("Tasks WHERE status = 1"); SettingsTest uses it too.
     */
    static int count(String table) {
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Goes through DBHandler.getInstance each time, so after reopen clears its static fields a new
     * database object is obtained.
     */
    static SQLiteDatabase db() {
        return DBHandler.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    @Test
    public void resumeAndMenuItemStoreTheTasks() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resume stores seven tasks across the six configured types; the table is then emptied so
        // the menu download has to store them again.
        waitFor(() -> count("Tasks") == 7);
        db().execSQL("DELETE FROM Tasks");

        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_getTasks));
        waitFor(() -> count("Tasks") == 7);
        // Two GetTasks calls: one from resume and one from the menu item.
        assertEquals(2, server.received("GetTasks").size());
        assertEquals(1, count("Tasks WHERE taskId = 'task-accraw-1' AND type = 'AccRaw' AND docBarcode = '2910000000048'"));
    }

    @Test
    public void clearDbMenuItemAfterYesEmptiesTheTaskTables() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> count("Tasks") == 7);
        // A result row for a downloaded task shows that the clear also empties TaskResults, not
        // only Tasks.
        db().execSQL("INSERT INTO TaskResults (taskId, itemId, qty) VALUES ('task-shippk-1', '101', 5)");

        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_clear_db));
        // The clear runs only after a Yes to the question shown under the ClearDB tag.
        answer(main, "ClearDB", true);
        assertEquals(0, count("Tasks") + count("TaskResults"));
    }

    @Test
    public void clearDbQuestionOutlivesARecreatedScreen() {
        ActivityController<MainActivity> main = mainWithTasks();
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_clear_db));
        // Lets the question's dialog fragment be added before recreation, so it is restored into
        // the new instance.
        ShadowLooper.idleMainLooper();
        main.recreate();
        // The latest dialog after recreation is the one the new instance shows; the test waits for
        // it to close before answering.
        Dialog download = ShadowDialog.getLatestDialog();
        waitFor(() -> !download.isShowing());
        answer(main.get(), "ClearDB", true);
        // The question found under ClearDB in the recreated activity still clears the tasks.
        assertEquals(0, count("Tasks"));
    }

    @Test
    public void dictionariesMenuItemReplacesTheStoredDictionaries() {
        // A stale warehouse entry inserted before login, which the dictionary download must
        // remove.
        db().execSQL("INSERT INTO Dictionaries (name, guid1C, type) VALUES ('old', 'wh-old', 'Warehouse')");
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_getDitionaries));
        // Ten entries across the four configured dictionary types; the stale row must be gone, not
        // just outnumbered.
        waitFor(() -> count("Dictionaries") == 10);
        try (Cursor c = db().rawQuery("SELECT prop1 FROM Dictionaries WHERE guid1C = 'pk-0002'", null)) {
            assertTrue(c.moveToFirst());
            // prop1 is stored as the text received.
            assertEquals("0.15", c.getString(0));
        }
        assertEquals(0, count("Dictionaries WHERE guid1C = 'wh-old'"));
    }

    /**
     * Calls the task download directly and waits for onFailure, failing the test on success; the
     * one-element array lets the anonymous callback hand the exception back.
     */
    private Exception[] getTasks(String types) {
        Exception[] failure = {null};
        SM_GetTasks call = new SM_GetTasks(ctx);
        call.setOnConnectionGetTasks(new ComplexTypes.OnGetTasks() {
            @Override
            public void onSuccess(String loadID) {
                fail("no failure for " + types);
            }

            @Override
            public void onFailure(Exception ex) {
                failure[0] = ex;
            }
        });
        call.getTasks(types);
        waitFor(() -> failure[0] != null);
        return failure;
    }

    @Test
    public void refusedTypeAndTransportFailureReachOnFailure() throws Exception {
        logIn();
        // The server refuses an unknown type in the comma list, and its message text reaches
        // onFailure.
        assertTrue(getTasks("ShipPK,Bogus")[0].getMessage().contains("Неизвестный тип задания"));
        int closedPort;
        // Binding port 0 takes a free port and closing the socket releases it, so nothing listens
        // there and the connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        prefs.edit().putString(ctx.getString(R.string.pref_key_server_address),
                "http://127.0.0.1:" + closedPort + "/base/ws/TSD_service.1cws").commit();
        // A connection failure arrives as an IOException, and nothing is stored.
        assertTrue(getTasks("ShipPK")[0] instanceof IOException);
        assertEquals(0, count("Tasks"));
    }

    @Test
    public void commaListsCarryTheChosenTypes() {
        // Two task types and two dictionary types are chosen; sets keep no order, so sentTypes
        // compares sorted sets.
        prefs.edit().putStringSet(ctx.getString(R.string.pref_key_task_types), new HashSet<>(Arrays.asList("ShipRC", "AccRaw")))
                .putStringSet(ctx.getString(R.string.pref_key_dict_types), new HashSet<>(Arrays.asList("Car", "Packing"))).commit();
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_getDitionaries));
        // Three tasks and five dictionary entries are what the server data holds for these types.
        waitFor(() -> count("Tasks") == 3 && count("Dictionaries") == 5);
        assertEquals(new TreeSet<>(Arrays.asList("ShipRC", "AccRaw")), sentTypes("GetTasks"));
        assertEquals(new TreeSet<>(Arrays.asList("Car", "Packing")), sentTypes("GetDictionary"));
        assertEquals(0, count("Tasks WHERE type NOT IN ('ShipRC', 'AccRaw')"));
    }

    private TreeSet<String> sentTypes(String method) {
        // Takes the first request for a method and splits its Type parameter on commas, so
        // "ShipRC,AccRaw" becomes {AccRaw, ShipRC}.
        return new TreeSet<>(Arrays.asList(server.received(method).get(0).get("Type").split(",")));
    }

    @Test
    public void secondDownloadKeepsKnownTasks() {
        prefs.edit().putStringSet(ctx.getString(R.string.pref_key_task_types), new HashSet<>(Arrays.asList("ShipPK"))).commit();
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> count("Tasks") == 1);
        // Marks the known task as worked locally, with status 2 and a local loadGuid, so the
        // second download can be seen to leave it as it is.
        db().execSQL("UPDATE Tasks SET status = 2, loadGuid = 'local' WHERE taskId = 'task-shippk-1'");

        prefs.edit().putStringSet(ctx.getString(R.string.pref_key_task_types), new HashSet<>(Arrays.asList(
                "ShipPK", "AccRC", "ShipRC", "AccRaw", "TransRawProd", "TransRawWH"))).commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_mm_getTasks));
        waitFor(() -> count("Tasks") == 7);
        // The known task keeps its local status and loadGuid, and the six new tasks arrive with
        // status 1.
        assertEquals(1, count("Tasks WHERE taskId = 'task-shippk-1' AND status = 2 AND loadGuid = 'local'"));
        assertEquals(6, count("Tasks WHERE status = 1"));
    }

    /** Tables as each older version of the app created them (its onCreate), before onUpgrade. */
    private static void createOldSchema(SQLiteDatabase db, int v) {
        // Shared start of every task table: an autoincrement _id and a taskId column, with each
        // table's other columns appended.
        String id = "(_id integer primary key autoincrement, taskId text, ";
        db.execSQL("CREATE TABLE Tasks" + id + "description text, status integer, type text, comment text, docDateStr text, "
                + "docDate date, number text, docNumber text, inventLocation text, warehouse text, createdOnScanner integer, "
                + "consignee text, docBarcode text, relatedTask text"
                + (v >= 2 ? ", consignor text, transportNumber text, loadGuid text)" : ")"));
        db.execSQL("CREATE TABLE TaskData" + id + "itemId text, qty double, palletBarcode text, palletDate date, "
                + "palletWeight double, sectionName text, sectionPriority integer)");
        db.execSQL("CREATE TABLE TaskItems" + id + "itemId text, itemName text, axItemId text, unit text, unitWeight double"
                + (v >= 2 ? ", mercury integer, price double, isWeight integer" : "")
                + (v >= 3 ? ", accWithoutPallets integer)" : ")"));
        db.execSQL("CREATE TABLE TaskItemBarcodes" + id + "itemId text, barcode text)");
        db.execSQL("CREATE TABLE TaskResults" + id + "itemId text, partion text, partionDate date, qty double)");
        db.execSQL("CREATE INDEX taskIdx ON Tasks (taskId)");
        db.execSQL("CREATE INDEX taskDataIdx ON TaskData (taskId)");
        db.execSQL("CREATE INDEX taskItemsIdx ON TaskItems (taskId, itemId)");
        db.execSQL("CREATE INDEX taskItemBarcodesIdx ON TaskItemBarcodes (taskId, itemId)");
        db.execSQL("CREATE INDEX taskResultsIdx ON TaskResults (taskId)");
        // TaskBatches and Dictionaries exist only from version 2; version 3 adds groupBarcode and
        // prop1.
        if (v >= 2) {
            db.execSQL("CREATE TABLE TaskBatches" + id + "itemId text, batchType text, pallets text, guid1C text, "
                    + "prodDateBegin date, prodDateEnd date, qty double, qtyFact double"
                    + (v >= 3 ? ", groupBarcode text)" : ")"));
            db.execSQL("CREATE TABLE Dictionaries (_id integer primary key autoincrement, name text, guid1C text, type text"
                    + (v >= 3 ? ", prop1 text)" : ")"));
            db.execSQL("CREATE INDEX taskItemBatchesIdx ON TaskBatches (taskId, itemId)");
            db.execSQL("CREATE INDEX dictionaryIdx ON Dictionaries (guid1C)");
        }
        // One task row that the upgrade must keep; it is checked after each reopen.
        db.execSQL("INSERT INTO Tasks (taskId, status, type) VALUES ('kept', 2, 'ShipPK')");
        // The stored version makes the helper run its upgrade from v when DBHandler opens the
        // file.
        db.setVersion(v);
    }

    /**
     * Describes a schema as a sorted set of strings, such as "table Tasks", "index taskIdx" and
     * "Tasks.taskId text" for each column, so two databases compare with equals whatever their
     * creation order.
     */
    private static TreeSet<String> schema(SQLiteDatabase db) {
        TreeSet<String> result = new TreeSet<>();
        List<String> tables = new ArrayList<>();
        // Leaves out SQLite's own objects, such as sqlite_sequence, which autoincrement tables
        // create.
        try (Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE name NOT LIKE 'sqlite%'", null)) {
            while (c.moveToNext()) {
                result.add(c.getString(0) + " " + c.getString(1));
                if (c.getString(0).equals("table")) tables.add(c.getString(1));
            }
        }
        for (String t : tables)
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + t + ")", null)) {
                while (c.moveToNext()) result.add(t + "." + c.getString(1) + " " + c.getString(2));
            }
        return result;
    }

    private static SQLiteDatabase reopen() throws Exception {
        // Closes the open database, then clears DBHandler's two static fields so the next
        // getInstance builds a fresh helper that opens the file again.
        DBHandler.getInstance(RuntimeEnvironment.getApplication()).close();
        for (String name : new String[] {"instance", "db_ins"}) {
            Field f = DBHandler.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        return db();
    }

    @Test
    public void databaseUpgradesFromEachOlderVersion() throws Exception {
        // The schema a fresh install creates, taken once as the target for every upgrade.
        TreeSet<String> current = schema(db());
        for (int v = 1; v <= 3; v++) {
            reopen();
            // The file is deleted and rebuilt with the old tables while DBHandler holds no open
            // handle.
            ctx.deleteDatabase(ctx.getString(R.string.DB_Name));
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(ctx.getString(R.string.DB_Name)), null);
            createOldSchema(old, v);
            old.close();

            SQLiteDatabase upgraded = reopen();
            // Each start version must reach version 4 with the same tables, indexes and column
            // types as a fresh install, and keep the 'kept' row.
            assertEquals(4, upgraded.getVersion());
            assertEquals("from " + v, current, schema(upgraded));
            assertEquals(1, count("Tasks WHERE taskId = 'kept' AND status = 2"));
        }
    }
}
