/*
 * Keeps a warehouse scanner's work in one SQLite file: task headers, items with their barcodes,
 * planned pallet lines, scanned results, production batches and a reference dictionary. Tables are
 * linked only through the text keys taskId and itemId, so inserts check for existing rows
 * themselves and delete methods clear each dependent table by hand. Rows arrive from ksoap2
 * SoapObject replies or from scanning, and leave as raw-SQL Cursors that the caller must close.
 * getInstance must run first, because it opens the shared writable connection that every write
 * method uses. fillTasks stores headers with status 1, fillTaskItems and createTask set status 2,
 * and getNotDoneTasks lists only those two.
 */
package ru.mivera.lama.warehouseoperations.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.ItemOnPalletObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskBatchObject;
import ru.mivera.lama.warehouseoperations.R;

/**
 * Extends SQLiteOpenHelper, so the framework runs onCreate on a new file and onUpgrade when
 * R.integer.DB_Version is higher than the file's version. The constructor is private, so
 * getInstance is the only way to obtain the helper.
 */
public class DBHandler extends SQLiteOpenHelper {

    /**
     * The single helper. It is created once inside the synchronized getInstance and never cleared
     * afterwards, not even by close.
     */
    private static DBHandler instance;
    /**
     * Writable connection opened by getInstance. Writers call beginTransaction, insert, update and
     * execSQL on it directly, so it is null until getInstance has run. Readers go through
     * getReadableDatabase, which SQLiteOpenHelper answers with this same open database, so reads
     * made inside a writer's transaction see that transaction's uncommitted rows.
     */
    private static SQLiteDatabase db_ins;
    /**
     * Application context, kept for resolving the localized error strings that addTaskResult
     * returns.
     */
    private static Context applCtx;

    /**
     * Table names, used both in the DDL below and in every query. Each task table carries a taskId
     * text column that ties its rows to a Tasks row.
     */
    public static final String DB_TASK_ITEMS = "TaskItems";
    public static final String DB_TASK_DATA = "TaskData";
    public static final String DB_TASK_ITEMBARCODES = "TaskItemBarcodes";
    public static final String DB_TASK_RESULTS = "TaskResults";
    public static final String DB_TASKS = "Tasks";
    public static final String DB_TASK_BATCHES = "TaskBatches";
    public static final String DB_DICTIONARIES = "Dictionaries";
    /**
     * Alias names for the three joins of Dictionaries in getNotDoneTasks and getTasksInfo. That
     * SQL spells the same aliases as literals, so the constants and the literals have to change
     * together.
     */
    public static final String DB_DICT_FROM = "DictFrom";
    public static final String DB_DICT_TO = "DictTo";
    public static final String DB_DICT_CAR = "DictCar";

    /**
     * Column names also serve as the names callers pass to getColumnIndex on returned cursors.
     * qtyPlan, fromName, toName, transportNumberName and dateInterval belong to no table and exist
     * only as aliases in query output. qtyFact is both a TaskBatches column and an alias for
     * summed result quantities.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TASK_ID = "taskId";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_ITEM_ID = "itemId";
    public static final String COLUMN_ITEM_NAME = "itemName";
    public static final String COLUMN_AX_ITEM_ID = "axItemId";
    public static final String COLUMN_UNIT = "unit";
    public static final String COLUMN_UNIT_WEIGHT = "unitWeight";
    public static final String COLUMN_QTY = "qty";
    public static final String COLUMN_BARCODE = "barcode";
    public static final String COLUMN_PALLET_BARCODE = "palletBarcode";
    public static final String COLUMN_PALLET_DATE = "palletDate";
    public static final String COLUMN_PALLET_WEIGHT = "palletWeight";
    public static final String COLUMN_PARTION = "partion";
    public static final String COLUMN_PARTION_DATE = "partionDate";
    public static final String COLUMN_SECTION_NAME = "sectionName";
    public static final String COLUMN_SECTION_PRIORITY = "sectionPriority";
    public static final String COLUMN_DOC_DATE_STR = "docDateStr";
    public static final String COLUMN_DOC_NUMBER = "docNumber";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_INVENT_LOCATION = "inventLocation";
    public static final String COLUMN_WAREHOUSE = "warehouse";
    public static final String COLUMN_DOC_DATE = "docDate";
    public static final String COLUMN_CREATED_ON_SCANNER = "createdOnScanner";
    public static final String COLUMN_BATCHTYPE = "batchType";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_GUID_1C = "guid1C";
    public static final String COLUMN_QTY_PLAN = "qtyPlan";
    public static final String COLUMN_QTY_FACT = "qtyFact";
    public static final String COLUMN_PROD_DATE_BEGIN = "prodDateBegin";
    public static final String COLUMN_PROD_DATE_END = "prodDateEnd";
    public static final String COLUMN_PALLETS = "pallets";
    public static final String COLUMN_FROM_NAME = "fromName";
    public static final String COLUMN_TO_NAME = "toName";
    public static final String COLUMN_DOC_BARCODE = "docBarcode";
    public static final String COLUMN_RELATED_TASK = "relatedTask";
    public static final String COLUMN_CONSIGNEE = "consignee";
    public static final String COLUMN_CONSIGNOR = "consignor";
    public static final String COLUMN_TRANSPORT_NUMBER = "transportNumber";
    public static final String COLUMN_TRANSPORT_NUMBER_NAME = "transportNumberName";
    public static final String COLUMN_LOAD_GUID = "loadGuid";
    public static final String COLUMN_MERCURY = "mercury";
    public static final String COLUMN_IS_WEIGHT = "isWeight";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_DATE_INTERVAL = "dateInterval";
    public static final String COLUMN_PROP1 = "prop1";
    public static final String COLUMN_GROUP_BARCODE = "groupBarcode";
    public static final String COLUMN_ACC_WITHOUT_PALLETS = "accWithoutPallets";
    public static final String COLUMN_LAST_TASK_DONE_DATETIME = "lastTaskDoneDateTime";

    /**
     * Statements without a WHERE clause. clearDB runs the six task ones and rewriteDictionaries
     * runs the Dictionaries one, each inside a transaction.
     */
    private static final String DB_DELETE_DICTIONARIES = "DELETE FROM Dictionaries";
    private static final String DB_DELETE_TASKS = "DELETE FROM Tasks";
    private static final String DB_DELETE_TASK_ITEMBARCODES = "DELETE FROM TaskItemBarcodes";
    private static final String DB_DELETE_TASK_ITEMS = "DELETE FROM TaskItems";
    private static final String DB_DELETE_TASK_DATA = "DELETE FROM TaskData";
    private static final String DB_DELETE_TASK_RESULTS = "DELETE FROM TaskResults";
    private static final String DB_DELETE_TASK_BATCHES = "DELETE FROM TaskBatches";

    /**
     * Indexes match the lookups below. TaskData, Tasks and TaskResults are searched by taskId.
     * TaskItems, TaskBatches and TaskItemBarcodes are searched by taskId together with itemId,
     * which these composite indexes cover in that order.
     */
    private static final String DB_CREATEINDEX_TASK_DATA =
        "CREATE INDEX taskDataIdx ON " + DB_TASK_DATA + " (" + COLUMN_TASK_ID + ")";

    private static final String DB_CREATEINDEX_TASKS =
        "CREATE INDEX taskIdx ON " + DB_TASKS + " (" + COLUMN_TASK_ID + ")";

    private static final String DB_CREATEINDEX_TASK_ITEMS =
        "CREATE INDEX taskItemsIdx ON " + DB_TASK_ITEMS + " (" + COLUMN_TASK_ID + ", " + COLUMN_ITEM_ID + ")";

    private static final String DB_CREATEINDEX_TASK_BATCHES =
        "CREATE INDEX taskItemBatchesIdx ON " + DB_TASK_BATCHES + " (" + COLUMN_TASK_ID + ", " + COLUMN_ITEM_ID + ")";

    private static final String DB_CREATEINDEX_TASK_ITEMBARCODES =
        "CREATE INDEX taskItemBarcodesIdx ON " + DB_TASK_ITEMBARCODES + " (" + COLUMN_TASK_ID + ", " + COLUMN_ITEM_ID + ")";

    private static final String DB_CREATEINDEX_TASK_RESULTS =
        "CREATE INDEX taskResultsIdx ON " + DB_TASK_RESULTS + " (" + COLUMN_TASK_ID + ")";

    /**
     * guid1C is the key that the DictFrom, DictTo and DictCar joins and getDictionaryByGuid1C
     * match on.
     */
    private static final String DB_CREATEINDEX_DICTIONARIES =
        "CREATE INDEX dictionaryIdx ON " + DB_DICTIONARIES + " (" + COLUMN_GUID_1C + ")";

    /**
     * TaskData holds the planned lines. fillTaskItems writes one row per item and pallet barcode,
     * with its date, weight and section. The batch loaders write one palletless row per item and
     * keep adding to its qty. Values in the date columns are expected as YYYY-MM-DD text, because
     * dateVisualTransform slices them by character position.
     */
    private static final String DB_CREATE_TASK_DATA =
            "CREATE TABLE " + DB_TASK_DATA + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_TASK_ID + " text, " +
                    COLUMN_ITEM_ID + " text, " +
                    COLUMN_QTY + " double, " +
                    COLUMN_PALLET_BARCODE + " text, " +
                    COLUMN_PALLET_DATE + " date, " +
                    COLUMN_PALLET_WEIGHT + " double, " +
                    COLUMN_SECTION_NAME + " text, " +
                    COLUMN_SECTION_PRIORITY + " integer" +
                    ")";

    /**
     * Tasks holds one header per taskId. relatedTask is the parent task's taskId or an empty
     * string. consignor, consignee and transportNumber hold guid1C keys that the queries resolve
     * through Dictionaries. createdOnScanner is 1 for tasks made by createTask and 0 for loaded
     * ones. lastTaskDoneDateTime is in epoch milliseconds.
     */
    private static final String DB_CREATE_TASKS =
            "CREATE TABLE " + DB_TASKS + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_TASK_ID + " text, " +
                    COLUMN_DESCRIPTION + " text, " +
                    COLUMN_STATUS + " integer, " +
                    COLUMN_TYPE + " text, " +
                    COLUMN_COMMENT + " text, " +
                    COLUMN_DOC_DATE_STR + " text, " +
                    COLUMN_DOC_DATE + " date, " +
                    COLUMN_NUMBER + " text, " +
                    COLUMN_DOC_NUMBER + " text, " +
                    COLUMN_INVENT_LOCATION + " text, " +
                    COLUMN_WAREHOUSE + " text, " +
                    COLUMN_CREATED_ON_SCANNER + " integer, " +
                    COLUMN_CONSIGNEE + " text, " +
                    COLUMN_DOC_BARCODE + " text, " +
                    COLUMN_RELATED_TASK + " text, " +
                    COLUMN_CONSIGNOR + " text, " +
                    COLUMN_TRANSPORT_NUMBER + " text, " +
                    COLUMN_LOAD_GUID + " text, " +
                    COLUMN_LAST_TASK_DONE_DATETIME + " integer" +
                    ")";

    /**
     * TaskItems is kept to one row per item and task by the loaders checking getItemRowId or
     * getItemInfo before inserting; addTaskItem is the exception and does not check. mercury,
     * isWeight and accWithoutPallets are stored as 0 or 1.
     */
    private static final String DB_CREATE_TASK_ITEMS =
            "CREATE TABLE " + DB_TASK_ITEMS + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_TASK_ID + " text, " +
                    COLUMN_ITEM_ID + " text, " +
                    COLUMN_ITEM_NAME + " text, " +
                    COLUMN_AX_ITEM_ID + " text, " +
                    COLUMN_UNIT + " text, " +
                    COLUMN_UNIT_WEIGHT + " double, " +
                    COLUMN_MERCURY + " integer, " +
                    COLUMN_PRICE + " double, " +
                    COLUMN_IS_WEIGHT + " integer, " +
                    COLUMN_ACC_WITHOUT_PALLETS + " integer" +
                    ")";

    /**
     * TaskItemBarcodes lists an item's scannable barcodes. isWeightByItemId treats an item with no
     * rows here as weighed. getTasksItemByBC and getTaskItemRowIdByItemBarcode resolve scans
     * through this table.
     */
    private static final String DB_CREATE_TASK_ITEMBARCODES =
             "CREATE TABLE " + DB_TASK_ITEMBARCODES + "(" +
                     COLUMN_ID + " integer primary key autoincrement, " +
                     COLUMN_TASK_ID + " text, " +
                     COLUMN_ITEM_ID + " text, " +
                     COLUMN_BARCODE + " text" +
                    ")";

    /**
     * TaskBatches holds production batches per item. batchType holds CommonFunc.batchType2string
     * values. pallets is a comma-joined list of pallet barcodes that addTaskBatch appends to. The
     * production dates are text or an empty string. qty is the planned amount and qtyFact the
     * scanned one. groupBarcode is set by assignGroupBarcodeInBatch.
     */
    private static final String DB_CREATE_TASK_BATCHES =
            "CREATE TABLE " + DB_TASK_BATCHES + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_TASK_ID + " text, " +
                    COLUMN_ITEM_ID + " text, " +
                    COLUMN_BATCHTYPE + " text, " +
                    COLUMN_PALLETS + " text, " +
                    COLUMN_GUID_1C + " text, " +
                    COLUMN_PROD_DATE_BEGIN + " date, " +
                    COLUMN_PROD_DATE_END + " date, " +
                    COLUMN_QTY + " double, " +
                    COLUMN_QTY_FACT + " double, " +
                    COLUMN_GROUP_BARCODE + " text" +
                    ")";

    /**
     * TaskResults holds scanned lines. addTaskResult stores the pallet barcode in partion and its
     * production date in partionDate. addTaskResultRC puts a production date and a shift number in
     * those same two columns.
     */
    private static final String DB_CREATE_TASK_RESULTS =
            "CREATE TABLE " + DB_TASK_RESULTS + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_TASK_ID + " text, " +
                    COLUMN_ITEM_ID + " text, " +
                    COLUMN_PARTION + " text, " +
                    COLUMN_PARTION_DATE + " date, " +
                    COLUMN_QTY + " double" +
                    ")";

    /**
     * Dictionaries holds reference rows: type, name, guid1C and an optional prop1.
     * rewriteDictionaries replaces them all at once, and clearDB leaves them in place.
     */
    private static final String DB_CREATE_DICTIONARIES =
            "CREATE TABLE " + DB_DICTIONARIES + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_NAME + " text, " +
                    COLUMN_GUID_1C + " text, " +
                    COLUMN_TYPE + " text, " +
                    COLUMN_PROP1 + " text" +
                    ")";

    /**
     * Synchronized, so concurrent first calls still build only one helper. The first call takes
     * the database name and version from resources and opens the writable connection. Later calls
     * ignore their context argument and return the existing helper.
     */
    public static synchronized DBHandler getInstance(Context context){
        if (instance == null) {
            instance = new DBHandler(context,
                    context.getResources().getString(R.string.DB_Name),
                    null,
                    context.getResources().getInteger(R.integer.DB_Version));
            // Opening here runs onCreate or onUpgrade on first access. It also fills db_ins, which
            // the write methods use without checking for null.
            db_ins = instance.getWritableDatabase();
        }
        return instance;
    }

    private DBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // Both the helper and applCtx get the application context, so the long-lived singleton
        // does not hold on to the caller's Activity or Service.
        super(context.getApplicationContext(), name, factory, version);
        applCtx = context.getApplicationContext();
    }

    /**
     * Builds the complete current schema for a new file: all seven tables first, then their
     * indexes, because an index can only be created on an existing table. onUpgrade must produce
     * the same columns for older files, so a column added here needs a matching step there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_TASKS);
        db.execSQL(DB_CREATE_TASK_DATA);
        db.execSQL(DB_CREATE_TASK_ITEMS);
        db.execSQL(DB_CREATE_TASK_ITEMBARCODES);
        db.execSQL(DB_CREATE_TASK_RESULTS);
        db.execSQL(DB_CREATE_TASK_BATCHES);
        db.execSQL(DB_CREATE_DICTIONARIES);
        db.execSQL(DB_CREATEINDEX_TASKS);
        db.execSQL(DB_CREATEINDEX_TASK_DATA);
        db.execSQL(DB_CREATEINDEX_TASK_ITEMS);
        db.execSQL(DB_CREATEINDEX_TASK_ITEMBARCODES);
        db.execSQL(DB_CREATEINDEX_TASK_RESULTS);
        db.execSQL(DB_CREATEINDEX_TASK_BATCHES);
        db.execSQL(DB_CREATEINDEX_DICTIONARIES);
    }

    /**
     * Upgrades step by step through a switch with no breaks between cases. Each case applies one
     * version's changes, updVersion counts how far the file has come, and a case stops once
     * updVersion equals newVersion. For oldVersion 1 and newVersion 3: case 1 runs and makes
     * updVersion 2, case 2 runs and makes it 3, and case 3 breaks at once.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int updVersion = oldVersion;
        // All steps share one transaction, so a failing ALTER rolls back every step already
        // applied in this call.
        db.beginTransaction();
        try
        {
            switch(oldVersion)
            {
                case 1:
                    // Each case tests the target before doing any work, so a migration can stop at
                    // any intermediate version.
                    if (newVersion - updVersion == 0) break;
                    db.execSQL("ALTER TABLE " + DB_TASKS + " ADD COLUMN " + COLUMN_CONSIGNOR + " text;");
                    db.execSQL("ALTER TABLE " + DB_TASKS + " ADD COLUMN " + COLUMN_TRANSPORT_NUMBER + " text;");
                    db.execSQL("ALTER TABLE " + DB_TASKS + " ADD COLUMN " + COLUMN_LOAD_GUID + " text;");
                    db.execSQL("ALTER TABLE " + DB_TASK_ITEMS + " ADD COLUMN " + COLUMN_MERCURY + " integer;");
                    db.execSQL("ALTER TABLE " + DB_TASK_ITEMS + " ADD COLUMN " + COLUMN_PRICE + " double;");
                    db.execSQL("ALTER TABLE " + DB_TASK_ITEMS + " ADD COLUMN " + COLUMN_IS_WEIGHT + " integer;");
                    // Version 1 files have neither TaskBatches nor Dictionaries, so both tables
                    // and their indexes are created here from the full current DDL.
                    db.execSQL(DB_CREATE_TASK_BATCHES);
                    db.execSQL(DB_CREATEINDEX_TASK_BATCHES);
                    db.execSQL(DB_CREATE_DICTIONARIES);
                    db.execSQL(DB_CREATEINDEX_DICTIONARIES);
                    updVersion++;
                case 2:
                    if (newVersion - updVersion == 0) break;
                    // Case 1 creates Dictionaries and TaskBatches with their current columns already.
                    if (oldVersion > 1) db.execSQL("ALTER TABLE " + DB_DICTIONARIES + " ADD COLUMN " + COLUMN_PROP1 + " text;");
                    db.execSQL("ALTER TABLE " + DB_TASK_ITEMS + " ADD COLUMN " + COLUMN_ACC_WITHOUT_PALLETS + " integer;");
                    if (oldVersion > 1) db.execSQL("ALTER TABLE " + DB_TASK_BATCHES + " ADD COLUMN " + COLUMN_GROUP_BARCODE + " text;");
                    updVersion++;
                case 3:
                    if (newVersion - updVersion == 0) break;
                    // Adds lastTaskDoneDateTime, which updateLastTaskDoneDateTime writes and
                    // getTasksInfo reads.
                    db.execSQL("ALTER TABLE " + DB_TASKS + " ADD COLUMN " + COLUMN_LAST_TASK_DONE_DATETIME + " integer;");
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Closes the shared writable connection when the singleton exists. The instance reference
     * itself stays set.
     */
    @Override
    public synchronized void close() {
        if (instance != null) {
            db_ins.close();
        }
    }

    //region FROM classes
    //Трансформация даты в относительно-читаемый вид
    public String dateVisualTransform(String alias, String columnName) {
        // Returns SQL text, not a value. For a column holding YYYY-MM-DD text, SUBSTR positions 9,
        // 6 and 1 pick the day, month and year and join them as DD.MM.YYYY. alias and columnName
        // are pasted in unquoted, so they must be plain table and column names.
        return String.format("SUBSTR(%s.%s, 9, 2) || '.' || SUBSTR(%s.%s, 6, 2) || '.' || SUBSTR(%s.%s, 1, 4)",
                alias, columnName,
                alias, columnName,
                alias, columnName);
    }

    //Формирование контсрукции CASE для даты двух периодов
    public String dateIntervalByTwoDates(String alias, String columnName1, String columnName2, String dateTransform1, String dateTransform2) {
        // Builds a nested CASE over two date columns; dateTransform1 and dateTransform2 are SQL
        // expressions such as those from dateVisualTransform. A non-empty begin and end give
        // begin-end, shown as DD.MM.YYYY-DD.MM.YYYY. A non-empty begin with an empty end gives the
        // begin alone. An empty begin gives the fixed label, whatever the end holds. A NULL begin
        // also gets the label, because NULL <> '' is not true in SQL.
        return String.format("CASE WHEN %s.%s <> '' THEN CASE WHEN %s.%s <> '' THEN %s || '-' || %s ELSE %s END ELSE %s END",
                alias, columnName1,
                alias, columnName2,
                dateTransform1,
                dateTransform2,
                dateTransform1,
                "'Без дат выработки'");
    }

    //Функция получения списка активных заданий:
    //  заполненные
    //  незаполненные
    public Cursor getNotDoneTasks(ComplexTypes.taskType docType, String docNumber) {
        // Lists top-level active tasks of one type, with names resolved from Dictionaries. In the
        // positional format, %17$s, %14$s and %18$s are consignor, consignee and transportNumber.
        // They are joined to DictFrom, DictTo and DictCar by guid1C and returned as fromName,
        // toName and transportNumberName. The LEFT OUTER joins keep tasks whose key has no
        // dictionary row, with NULL names.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %1$s.%3$s, %1$s.%4$s, %1$s.%5$s, %1$s.%6$s, %1$s.%7$s, %1$s.%8$s, %1$s.%9$s, " +
                        "%1$s.%10$s, %1$s.%11$s, %1$s.%12$s, %1$s.%13$s, %1$s.%14$s, %1$s.%15$s, %1$s.%16$s, " +
                        "%1$s.%17$s, %1$s.%18$s, DictFrom.%19$s AS %20$s, DictTo.%21$s AS %22$s, DictCar.%23$s AS %24$s " +
                        "FROM %1$s " +
                        "LEFT OUTER JOIN %25$s DictFrom on DictFrom.%26$s = %1$s.%17$s " +
                        "LEFT OUTER JOIN %25$s DictTo on DictTo.%26$s = %1$s.%14$s " +
                        "LEFT OUTER JOIN %25$s DictCar on DictCar.%26$s = %1$s.%18$s " +
                        "WHERE %1$s.%6$s = ? AND (%1$s.%5$s = ? OR %1$s.%5$s = ?) AND %1$s.%16$s = ? ",
                DB_TASKS, COLUMN_ID, COLUMN_TASK_ID, COLUMN_DESCRIPTION, COLUMN_STATUS,
                COLUMN_TYPE, COLUMN_COMMENT, COLUMN_DOC_DATE_STR, COLUMN_NUMBER, COLUMN_DOC_NUMBER,
                COLUMN_INVENT_LOCATION, COLUMN_WAREHOUSE, COLUMN_CREATED_ON_SCANNER, COLUMN_CONSIGNEE, COLUMN_DOC_BARCODE,
                COLUMN_RELATED_TASK, COLUMN_CONSIGNOR, COLUMN_TRANSPORT_NUMBER, COLUMN_NAME, COLUMN_FROM_NAME,
                COLUMN_NAME, COLUMN_TO_NAME, COLUMN_NAME, COLUMN_TRANSPORT_NUMBER_NAME, DB_DICTIONARIES, COLUMN_GUID_1C);

        // Binds type to docType.toString(), status to 1 or 2, and relatedTask to an empty string.
        // Tasks that name a parent are therefore left out of this list.
        String[] args = new String[]{ docType.toString(), "1", "2", "" };
        // docNumber must not be null. An empty string skips the filter; otherwise LIKE matches the
        // text anywhere in docNumber, so 123 finds any number containing 123. A % or _ typed by
        // the user acts as a wildcard.
        if (!docNumber.equals("")) {
            q = String.format("%s AND %s.%s LIKE ? ", q, DB_TASKS, COLUMN_DOC_NUMBER);
            args = new String[]{ docType.toString(), "1", "2", "", "%" + docNumber + "%" };
        }

        // docDateStr is text, so the descending order is by string comparison. ShipRC lists add
        // inventLocation to break ties within the same date string.
        q = String.format("%s ORDER BY %s.%s DESC", q, DB_TASKS, COLUMN_DOC_DATE_STR);
        if (docType == ComplexTypes.taskType.ShipRC)
            q = String.format("%s, %s.%s", q, DB_TASKS, COLUMN_INVENT_LOCATION);

        return getReadableDatabase().rawQuery(q, args);
    }

    public int getTaskStatus(String taskId) {
        // Returns the status of the first matching Tasks row. It returns 0 when taskId is unknown,
        // a value that no writer in this class stores.
        int ret = 0;
        String q = String.format("SELECT %s FROM %s WHERE %s = ?",
                COLUMN_STATUS,
                DB_TASKS,
                COLUMN_TASK_ID);

        Cursor tempCursor = getReadableDatabase().rawQuery(q, new String[] { taskId });
        if (tempCursor.moveToNext()) {
            ret = tempCursor.getInt(tempCursor.getColumnIndex(COLUMN_STATUS));
        }
        tempCursor.close();

        return ret;
    }

    public Cursor getTaskItemsFromTask(String taskId) {
        // Returns one row per item and pallet barcode of a task. The query starts from TaskData,
        // so every planned line appears. qtyPlan is TaskData.qty. qtyFact is the SUM of
        // TaskResults.qty over results whose partion equals the line's palletBarcode and whose
        // partionDate equals its palletDate, and it is NULL when none match. Rows are ordered by
        // pallet barcode. _id comes from TaskItems, so it is NULL for a line whose item has no
        // TaskItems row.
        String q = String.format("SELECT " +
                        "%1$s.%2$s AS %2$s, %3$s.%4$s, %3$s.%5$s AS %6$s, %1$s.%7$s, " +
                        "SUM(%8$s.%5$s) AS %9$s, %3$s.%10$s, %3$s.%11$s, %1$s.%12$s, " +
                        "%3$s.%13$s, %3$s.%14$s " +
                        "FROM %3$s " +
                        "LEFT JOIN %1$s ON %1$s.%4$s = %3$s.%4$s AND %1$s.%15$s = %3$s.%15$s " +
                        "LEFT OUTER JOIN %8$s on %8$s.%4$s = %3$s.%4$s AND %8$s.%15$s = %3$s.%15$s AND %8$s.%16$s = %3$s.%10$s AND %8$s.%17$s = %3$s.%11$s " +
                        "WHERE %3$s.%15$s = ? " +
                        "GROUP BY %3$s.%4$s, %3$s.%10$s " +
                        "ORDER BY %3$s.%10$s",
                DB_TASK_ITEMS, COLUMN_ID,
                DB_TASK_DATA, COLUMN_ITEM_ID, COLUMN_QTY, COLUMN_QTY_PLAN,
                COLUMN_ITEM_NAME,
                DB_TASK_RESULTS, COLUMN_QTY_FACT,
                COLUMN_PALLET_BARCODE, COLUMN_PALLET_DATE, COLUMN_UNIT,
                COLUMN_SECTION_NAME, COLUMN_SECTION_PRIORITY,
                COLUMN_TASK_ID,
                COLUMN_PARTION, COLUMN_PARTION_DATE);

        return getReadableDatabase().rawQuery(q, new String[]{ taskId });
    }

    public String getRelatedTask(String taskId) {
        String ret = "";
        // Looks in the opposite direction to getParentTask. It finds the task whose relatedTask
        // equals the given id and returns that task's own taskId. With several such tasks it
        // returns the first; with none it returns an empty string.
        String q = String.format("SELECT %s FROM %s WHERE %s = ?",
                COLUMN_TASK_ID,
                DB_TASKS,
                COLUMN_RELATED_TASK);

        Cursor tempCursor = getReadableDatabase().rawQuery(q, new String[] { taskId });
        if (tempCursor.moveToNext()) {
            ret = tempCursor.getString(tempCursor.getColumnIndex(COLUMN_TASK_ID));
        }
        tempCursor.close();

        return ret;
    }

    public String getParentTask(String taskId) {
        String ret = "";

        // Reads relatedTask from the task's own header through getTasksInfo. An empty string means
        // the task has no parent; it also comes back when the task is unknown.
        Cursor tempCursor = getTasksInfo(taskId);
        if (tempCursor.moveToNext()) {
            ret = tempCursor.getString(tempCursor.getColumnIndex(COLUMN_RELATED_TASK));
        }
        tempCursor.close();

        return ret;
    }

    public Cursor getTasksInfo(String taskId) {
        // Same joins as getNotDoneTasks, for a single taskId, with loadGuid and
        // lastTaskDoneDateTime added. In this map %17$s, %14$s and %18$s again name consignor,
        // consignee and transportNumber. fillTasks and createTask both rely on this cursor.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %1$s.%3$s, %1$s.%4$s, %1$s.%5$s, %1$s.%6$s, %1$s.%7$s," +
                        " %1$s.%8$s, %1$s.%9$s, %1$s.%10$s, %1$s.%11$s, %1$s.%12$s, %1$s.%13$s," +
                        " %1$s.%14$s, %1$s.%15$s, %1$s.%16$s, %1$s.%17$s, %1$s.%18$s, %1$s.%19$s," +
                        " %1$s.%20$s, DictFrom.%21$s AS %22$s, DictTo.%23$s AS %24$s, DictCar.%25$s AS %26$s " +
                        "FROM %1$s " +
                        "LEFT OUTER JOIN %27$s DictFrom on DictFrom.%28$s = %1$s.%17$s " +
                        "LEFT OUTER JOIN %27$s DictTo on DictTo.%28$s = %1$s.%14$s " +
                        "LEFT OUTER JOIN %27$s DictCar on DictCar.%28$s = %1$s.%18$s " +
                        "WHERE %1$s.%3$s = ?",
                DB_TASKS, COLUMN_ID, COLUMN_TASK_ID, COLUMN_DESCRIPTION, COLUMN_STATUS,
                COLUMN_TYPE, COLUMN_COMMENT, COLUMN_DOC_DATE_STR, COLUMN_NUMBER, COLUMN_DOC_NUMBER, COLUMN_INVENT_LOCATION,
                COLUMN_WAREHOUSE, COLUMN_CREATED_ON_SCANNER, COLUMN_CONSIGNEE, COLUMN_DOC_BARCODE, COLUMN_RELATED_TASK,
                COLUMN_CONSIGNOR, COLUMN_TRANSPORT_NUMBER, COLUMN_LOAD_GUID, COLUMN_LAST_TASK_DONE_DATETIME,
                COLUMN_NAME, COLUMN_FROM_NAME,
                COLUMN_NAME, COLUMN_TO_NAME,
                COLUMN_NAME, COLUMN_TRANSPORT_NUMBER_NAME,
                DB_DICTIONARIES,
                COLUMN_GUID_1C);

        return getReadableDatabase().rawQuery(q, new String[] { taskId });
    }

    public Cursor getItemInfo(String taskId, String itemId) {
        // Returns the TaskItems row of one item in one task, with every column. getItemRowId and
        // addTaskResult use the row count to test whether the item belongs to the task.
        String q = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s " +
                        "FROM %s " +
                        "WHERE %s = ? AND %s = ?",
                COLUMN_ID, COLUMN_TASK_ID, COLUMN_ITEM_ID, COLUMN_ITEM_NAME, COLUMN_AX_ITEM_ID,
                COLUMN_UNIT, COLUMN_UNIT_WEIGHT, COLUMN_MERCURY, COLUMN_PRICE, COLUMN_IS_WEIGHT, COLUMN_ACC_WITHOUT_PALLETS,
                DB_TASK_ITEMS,
                COLUMN_TASK_ID, COLUMN_ITEM_ID);

        return getReadableDatabase().rawQuery(q, new String[] { taskId, itemId });
    }

    public Cursor getItemInfo(String taskId, String itemId, String palletBarcode) {
        // Returns the item only when TaskData has a line for it under the given pallet barcode.
        // The condition on TaskData.palletBarcode sits in WHERE, so rows the LEFT JOIN would keep
        // without a pallet line are dropped. fillTaskItems uses an empty result to detect a pallet
        // line that is not stored yet.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %1$s.%3$s, %1$s.%4$s, %1$s.%5$s, %6$s.%7$s " +
                        "FROM %1$s " +
                        "LEFT JOIN %8$s ON %8$s.%2$s = %1$s.%2$s AND %8$s.%9$s = %1$s.%9$s " +
                        "WHERE %1$s.%9$s = ? AND %1$s.%2$s = ? AND %6$s.%7$s = ?",
                DB_TASK_ITEMS, COLUMN_ITEM_ID, COLUMN_ITEM_NAME, COLUMN_UNIT, COLUMN_AX_ITEM_ID,
                DB_TASK_DATA, COLUMN_PALLET_BARCODE,
                DB_TASK_DATA,
                COLUMN_TASK_ID);

        return getReadableDatabase().rawQuery(q, new String[] { taskId, itemId, palletBarcode });
    }

    /**
     * An empty pdEnd leaves the end date unchecked, so any batch with the same begin date matches.
     */
    public Cursor getBatchByProdDate(String taskId, String itemId, String pdBegin, String pdEnd) {
        // Finds batches of one item in a task by production begin date. It returns every
        // TaskBatches column, because addTaskBatch builds a TaskBatchObject from the row.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %1$s.%3$s, %1$s.%4$s, %1$s.%5$s, %1$s.%6$s, %1$s.%7$s, " +
                        "%1$s.%8$s, %1$s.%9$s, %1$s.%10$s, %1$s.%11$s, %1$s.%12$s " +
                        "FROM %1$s " +
                        "WHERE %1$s.%3$s = ? AND %1$s.%4$s = ? AND %1$s.%8$s = ?",
                DB_TASK_BATCHES, COLUMN_ID, COLUMN_TASK_ID, COLUMN_ITEM_ID, COLUMN_BATCHTYPE, COLUMN_PALLETS,
                COLUMN_GUID_1C, COLUMN_PROD_DATE_BEGIN, COLUMN_PROD_DATE_END, COLUMN_QTY, COLUMN_QTY_FACT, COLUMN_GROUP_BARCODE);

        // The end-date condition and its bound argument are added under the same test, so the
        // number of placeholders always matches the argument array.
        if (!pdEnd.equals(""))
            q = String.format("%s AND %s.%s = ?", q, DB_TASK_BATCHES, COLUMN_PROD_DATE_END);

        if (!pdEnd.equals(""))
            return getReadableDatabase().rawQuery(q, new String[] { taskId, itemId, pdBegin, pdEnd });
        else
            return getReadableDatabase().rawQuery(q, new String[] { taskId, itemId, pdBegin});
    }

    public Cursor getTasksItemByBC(String taskId, String itemBC) {
        String q = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?",
                COLUMN_ITEM_ID,
                DB_TASK_ITEMBARCODES,
                COLUMN_TASK_ID, COLUMN_BARCODE);

        Cursor c = getReadableDatabase().rawQuery(q, new String[] { taskId, itemBC });
        // Returns null, not an empty cursor, when the barcode is unknown in this task, so callers
        // must check for null. With a match, the first item id found is passed to getItemInfo, and
        // that cursor is returned for the caller to close.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        else {
            c.moveToFirst();
            String itemId = c.getString(c.getColumnIndex(COLUMN_ITEM_ID));
            c.close();
            return getItemInfo(taskId, itemId);
        }
    }

    public boolean isWeightByItemId(String taskId, String itemId) {
        //true - у товара нет штрих-кодов в задании (весовой)
        //false - у товара есть штрих-коды
        String q = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?",
                COLUMN_BARCODE,
                DB_TASK_ITEMBARCODES,
                COLUMN_TASK_ID, COLUMN_ITEM_ID);

        Cursor c = getReadableDatabase().rawQuery(q, new String[] { taskId, itemId });
        // Answers from barcode presence only. The isWeight column stored by fillTaskItems is not
        // read here.
        boolean ret = !c.moveToNext();
        c.close();

        return ret;
    }

    public Cursor getItemInfoByAXCode(String taskId, String axCode) {
        // Like getItemInfo, but keyed on axItemId. The loaders store 0 there when the AxCode
        // element is empty, so all such items of a task share that value.
        String q = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s " +
                        "FROM %s " +
                        "WHERE %s = ? AND %s = ?",
                COLUMN_ID, COLUMN_TASK_ID, COLUMN_ITEM_ID, COLUMN_ITEM_NAME, COLUMN_AX_ITEM_ID,
                COLUMN_UNIT, COLUMN_UNIT_WEIGHT, COLUMN_MERCURY, COLUMN_PRICE, COLUMN_IS_WEIGHT, COLUMN_ACC_WITHOUT_PALLETS,
                DB_TASK_ITEMS,
                COLUMN_TASK_ID, COLUMN_AX_ITEM_ID);

        return getReadableDatabase().rawQuery(q, new String[] { taskId, axCode });
    }

    public Cursor getTaskItemsShipRC(String taskId) {
        // Item list for ShipRC tasks: one row per item, ordered by sectionPriority so the list
        // follows the loaded section priorities. qtyFact sums TaskResults.qty for the item
        // regardless of pallet. For an item with one planned line and results of 3 and 4, qtyPlan
        // is that line's qty and qtyFact is 7.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %3$s.%4$s, %1$s.%5$s AS %6$s, SUM(%7$s.%5$s) AS %8$s, " +
                        "%3$s.%9$s, %1$s.%10$s, %1$s.%11$s " +
                        "FROM %1$s " +
                        "LEFT JOIN %3$s ON %3$s.%2$s = %1$s.%2$s AND %3$s.%12$s = %1$s.%12$s " +
                        "LEFT OUTER JOIN %7$s on %7$s.%2$s = %1$s.%2$s AND %7$s.%12$s = %1$s.%12$s " +
                        "WHERE %1$s.%12$s = ? " +
                        "GROUP BY %1$s.%2$s " +
                        "ORDER BY %1$s.%11$s",
                DB_TASK_DATA, COLUMN_ITEM_ID,
                DB_TASK_ITEMS, COLUMN_ITEM_NAME,
                COLUMN_QTY, COLUMN_QTY_PLAN,
                DB_TASK_RESULTS, COLUMN_QTY_FACT,
                COLUMN_UNIT, COLUMN_SECTION_NAME, COLUMN_SECTION_PRIORITY,
                COLUMN_TASK_ID
        );

        return getReadableDatabase().rawQuery(q, new String[] { taskId });
    }

    public Cursor getFromTaskData(String taskId, String itemId) {
        // Returns every TaskData row of the item. addTaskBatch, addTaskResult, delTaskResultLine
        // and addByGroupBarcode read only the first row.
        String q = String.format("SELECT %s, %s " +
                        "FROM %s " +
                        "WHERE %s = ? AND %s = ?",
                COLUMN_ID, COLUMN_QTY,
                DB_TASK_DATA,
                COLUMN_TASK_ID, COLUMN_ITEM_ID);
        return getReadableDatabase().rawQuery(q, new String[] { taskId, itemId });
    }

    public Cursor getFromTaskResult(String id) {
        // Reads one result line by its _id, together with the item's name and unit. The join to
        // TaskItems is inner, so a result whose item has no TaskItems row yields no row at all.
        // delTaskResultLine reads this cursor for the ShipPK quantity correction.
        String q = String.format("SELECT %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s " +
                        "FROM %s JOIN %s on %s.%s = %s.%s AND %s.%s = %s.%s " +
                        "WHERE %s.%s = ?",
                DB_TASK_RESULTS, COLUMN_TASK_ID, DB_TASK_RESULTS, COLUMN_ITEM_ID, DB_TASK_RESULTS, COLUMN_QTY,
                DB_TASK_RESULTS, COLUMN_PARTION, DB_TASK_RESULTS, COLUMN_PARTION_DATE,
                DB_TASK_ITEMS, COLUMN_ITEM_NAME, DB_TASK_ITEMS, COLUMN_UNIT,
                DB_TASK_RESULTS,
                DB_TASK_ITEMS, DB_TASK_ITEMS, COLUMN_TASK_ID, DB_TASK_RESULTS, COLUMN_TASK_ID,
                DB_TASK_ITEMS, COLUMN_ITEM_ID, DB_TASK_RESULTS, COLUMN_ITEM_ID,
                DB_TASK_RESULTS, COLUMN_ID);

        return getReadableDatabase().rawQuery(q, new String[]{ id });
    }

    public int getTaskItemRowIdByItemBarcode(String taskId, String barcode) {
        int ret = 0;
        String q = String.format("SELECT %s.%s AS %s FROM %s " +
                        "JOIN %s on %s.%s = %s.%s AND %s.%s = %s.%s " +
                        "WHERE %s.%s = ? AND %s.%s = ?",
                DB_TASK_ITEMS, COLUMN_ID, COLUMN_ID, DB_TASK_ITEMS,
                DB_TASK_ITEMBARCODES, DB_TASK_ITEMBARCODES, COLUMN_TASK_ID, DB_TASK_ITEMS, COLUMN_TASK_ID,
                DB_TASK_ITEMBARCODES, COLUMN_ITEM_ID, DB_TASK_ITEMS, COLUMN_ITEM_ID,
                DB_TASK_ITEMBARCODES, COLUMN_TASK_ID,
                DB_TASK_ITEMBARCODES, COLUMN_BARCODE);

        Cursor c = getReadableDatabase().rawQuery(q, new String[]{ taskId, barcode });
        // Loops to the end, so when several items share the barcode the _id of the last row read
        // wins. 0 means no match.
        while (c.moveToNext()) {
            ret = c.getInt(c.getColumnIndex(COLUMN_ID));
        }
        c.close();

        return ret;
    }

    public int getTaskItemRowIdByAxItemCode(String taskId, String axCode) {
        int ret = 0;
        String q = String.format("SELECT %s.%s AS %s FROM %s " +
                        "WHERE %s.%s = ? AND %s.%s = ?",
                DB_TASK_ITEMS, COLUMN_ID, COLUMN_ID, DB_TASK_ITEMS,
                DB_TASK_ITEMS, COLUMN_TASK_ID,
                DB_TASK_ITEMS, COLUMN_AX_ITEM_ID);

        Cursor c = getReadableDatabase().rawQuery(q, new String[]{ taskId, axCode });
        // Same pattern, keyed on the AX code: the last matching _id, or 0 when there is none.
        while (c.moveToNext()) {
            ret = c.getInt(c.getColumnIndex(COLUMN_ID));
        }
        c.close();

        return ret;
    }

    /**
     * An empty itemId returns the batches of every item in the task. With isPK, None-typed batches are kept only when their fact is non-zero; other
     * batch types are always kept.
     */
    public Cursor getBatchesByItemId(String taskId, String itemId, boolean isPK) {
        // In the positional format, %7$s is TaskItems.unit, %15$s is the CASE expression built
        // from both production dates and returned as dateInterval, and %17$s is groupBarcode. The
        // LEFT JOIN keeps batches whose item has no TaskItems row, with NULL name and unit.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %1$s.%3$s, %1$s.%4$s, %5$s.%6$s, %5$s.%7$s, %1$s.%8$s, " +
                        "%1$s.%9$s, %1$s.%10$s, %1$s.%11$s, %1$s.%12$s, %1$s.%13$s, %1$s.%14$s, %15$s as %16$s, %1$s.%17$s " +
                        "FROM %1$s " +
                        "LEFT JOIN %5$s ON %5$s.%3$s = %1$s.%3$s AND %5$s.%4$s = %1$s.%4$s " +
                        "WHERE %1$s.%3$s = ?",
                DB_TASK_BATCHES,
                COLUMN_ID,
                COLUMN_TASK_ID,
                COLUMN_ITEM_ID,
                DB_TASK_ITEMS, COLUMN_ITEM_NAME,
                COLUMN_UNIT,
                COLUMN_BATCHTYPE,
                COLUMN_PALLETS,
                COLUMN_GUID_1C,
                COLUMN_PROD_DATE_BEGIN,
                COLUMN_PROD_DATE_END,
                COLUMN_QTY, COLUMN_QTY_FACT, dateIntervalByTwoDates(DB_TASK_BATCHES, COLUMN_PROD_DATE_BEGIN, COLUMN_PROD_DATE_END, dateVisualTransform(DB_TASK_BATCHES, COLUMN_PROD_DATE_BEGIN), dateVisualTransform(DB_TASK_BATCHES, COLUMN_PROD_DATE_END)), COLUMN_DATE_INTERVAL,
                COLUMN_GROUP_BARCODE);

        // The None type string is pasted into the SQL text as a literal rather than bound, so the
        // argument arrays below need no extra entry. With isPK, a None batch with qtyFact 0 is
        // hidden, while a None batch with qtyFact 5, or a batch of any other type, stays.
        if (isPK)
            q = String.format("%s AND ((%s.%s = '%s' AND %s.%s <> 0) OR %s.%s <> '%s')", q, DB_TASK_BATCHES, COLUMN_BATCHTYPE, CommonFunc.batchType2string(ComplexTypes.batchType.None), DB_TASK_BATCHES, COLUMN_QTY_FACT, DB_TASK_BATCHES, COLUMN_BATCHTYPE, CommonFunc.batchType2string(ComplexTypes.batchType.None));

        // The item filter is appended last, so the bound arguments stay in the order taskId,
        // itemId.
        if (itemId.equals(""))
            return getReadableDatabase().rawQuery(q, new String[]{ taskId });

        q = String.format("%s AND %s.%s = ?", q, DB_TASK_BATCHES, COLUMN_ITEM_ID);
        return getReadableDatabase().rawQuery(q, new String[]{ taskId, itemId });
    }
    public Cursor getDictionaryByType(ComplexTypes.dictType dt)
    {
        // Lists one dictionary type, sorted by name. The type is converted with
        // CommonFunc.dictType2string, so it must match the Type text stored by
        // rewriteDictionaries.
        String q = String.format("SELECT %s, %s, %s, %s, %s " +
                        "FROM Dictionaries " +
                        "WHERE %s = ? " +
                        "ORDER BY %s",
                COLUMN_ID, COLUMN_TYPE, COLUMN_NAME, COLUMN_GUID_1C, COLUMN_PROP1,
                COLUMN_TYPE,
                COLUMN_NAME);

        return getReadableDatabase().rawQuery(q, new String[] { CommonFunc.dictType2string(dt) });
    }

    public Cursor getDictionaryByGuid1C(String guid) {
        // Looks up dictionary rows by guid1C across all types.
        String q = String.format("SELECT %s, %s, %s, %s, %s " +
                        "FROM Dictionaries " +
                        "WHERE %s = ?",
                COLUMN_ID, COLUMN_TYPE, COLUMN_NAME, COLUMN_GUID_1C, COLUMN_PROP1,
                COLUMN_GUID_1C);

        return getReadableDatabase().rawQuery(q, new String[] { guid });
    }

    /**
     * The same columns as getBatchesByItemId except unit, for a single batch by its _id.
     */
    public Cursor getBatchByRowId(int rowId) {
        // Same positional layout as getBatchesByItemId with unit removed, so from %7$s onward
        // every index is one lower. The rowId is bound as text.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %1$s.%3$s, %1$s.%4$s, %5$s.%6$s, %1$s.%7$s, %1$s.%8$s, " +
                        "%1$s.%9$s, %1$s.%10$s, %1$s.%11$s, %1$s.%12$s, %1$s.%13$s, %14$s as %15$s, %1$s.%16$s " +
                        "FROM %1$s " +
                        "LEFT JOIN %5$s ON %5$s.%3$s = %1$s.%3$s AND %5$s.%4$s = %1$s.%4$s " +
                        "WHERE %1$s.%2$s = ?",
                DB_TASK_BATCHES,
                COLUMN_ID,
                COLUMN_TASK_ID,
                COLUMN_ITEM_ID,
                DB_TASK_ITEMS, COLUMN_ITEM_NAME,
                COLUMN_BATCHTYPE,
                COLUMN_PALLETS,
                COLUMN_GUID_1C,
                COLUMN_PROD_DATE_BEGIN,
                COLUMN_PROD_DATE_END,
                COLUMN_QTY, COLUMN_QTY_FACT, dateIntervalByTwoDates(DB_TASK_BATCHES, COLUMN_PROD_DATE_BEGIN, COLUMN_PROD_DATE_END, dateVisualTransform(DB_TASK_BATCHES, COLUMN_PROD_DATE_BEGIN), dateVisualTransform(DB_TASK_BATCHES, COLUMN_PROD_DATE_END)), COLUMN_DATE_INTERVAL,
                COLUMN_GROUP_BARCODE);

        return getReadableDatabase().rawQuery(q, new String[] { String.valueOf(rowId) });
    }

    public Cursor getTaskItemByRowId(String taskId, int itemRowId) {
        // Returns one item by its TaskItems _id. qtyPlan comes from its TaskData line, and qtyFact
        // is the SUM of TaskBatches.qtyFact. Batches are joined through TaskData.itemId, so an
        // item without a TaskData row gets NULL for both. Two batches of 3 and 4 with one TaskData
        // row give qtyFact 7.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %1$s.%3$s, %1$s.%4$s, %1$s.%5$s, %1$s.%6$s, %1$s.%7$s, %1$s.%8$s, " +
                        "%11$s.%12$s AS %13$s, SUM(%9$s.%10$s) AS %10$s " +
                        "FROM %1$s " +
                        "LEFT JOIN %11$s ON %11$s.%3$s = %1$s.%3$s AND %11$s.%14$s = %1$s.%14$s " +
                        "LEFT JOIN %9$s ON %9$s.%3$s = %11$s.%3$s AND %9$s.%14$s = %11$s.%14$s " +
                        "WHERE %1$s.%14$s = ? AND %1$s.%2$s = ? " +
                        "GROUP BY %1$s.%3$s",
                DB_TASK_ITEMS, COLUMN_ID, COLUMN_ITEM_ID, COLUMN_ITEM_NAME,
                COLUMN_UNIT, COLUMN_MERCURY, COLUMN_IS_WEIGHT, COLUMN_ACC_WITHOUT_PALLETS,
                DB_TASK_BATCHES, COLUMN_QTY_FACT,
                DB_TASK_DATA, COLUMN_QTY, COLUMN_QTY_PLAN,
                COLUMN_TASK_ID);

        return getReadableDatabase().rawQuery(q, new String[] {taskId, String.valueOf(itemRowId) });
    }

    public Cursor getTaskItemFromTaskByBatches(String taskId) {
        // Same shape as getTaskItemByRowId, for every item of the task, with price added.
        // getSumByFactQtyFromTask multiplies its qtyFact by its price.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %1$s.%3$s, %1$s.%4$s, %1$s.%5$s, %1$s.%6$s, %1$s.%7$s, %1$s.%8$s, %1$s.%9$s, " +
                        "%12$s.%13$s AS %14$s, SUM(%10$s.%11$s) AS %11$s " +
                        "FROM %1$s " +
                        "LEFT JOIN %12$s ON %12$s.%3$s = %1$s.%3$s AND %12$s.%15$s = %1$s.%15$s " +
                        "LEFT JOIN %10$s ON %10$s.%3$s = %12$s.%3$s AND %10$s.%15$s = %12$s.%15$s " +
                        "WHERE %1$s.%15$s = ? " +
                        "GROUP BY %1$s.%3$s",
                DB_TASK_ITEMS, COLUMN_ID, COLUMN_ITEM_ID, COLUMN_ITEM_NAME,
                COLUMN_UNIT, COLUMN_MERCURY, COLUMN_PRICE, COLUMN_IS_WEIGHT, COLUMN_ACC_WITHOUT_PALLETS,
                DB_TASK_BATCHES, COLUMN_QTY_FACT,
                DB_TASK_DATA, COLUMN_QTY, COLUMN_QTY_PLAN,
                COLUMN_TASK_ID);

        return getReadableDatabase().rawQuery(q, new String[] {taskId });
    }

    public boolean findGroupBarcodeInBatch(String taskId, String barcode) {
        // Returns true when any batch of the task already carries this group barcode.
        String q = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?",
                COLUMN_ID,
                DB_TASK_BATCHES,
                COLUMN_TASK_ID,
                COLUMN_GROUP_BARCODE);

        Cursor c = getReadableDatabase().rawQuery(q, new String[]{ taskId, barcode });
        boolean ret = c.moveToFirst();
        c.close();

        return ret;
    }

    public double getSumByFactQtyFromTask(String taskId) {

        double ret = 0.0;
        Cursor c = getTaskItemFromTaskByBatches(taskId);
        // Adds qtyFact times price for each item row: a fact of 10 at 2.5 plus a fact of 4 at 1
        // gives 29.
        while (c.moveToNext()) {
            ret += c.getDouble(c.getColumnIndex(COLUMN_QTY_FACT)) *
                   c.getDouble(c.getColumnIndex(COLUMN_PRICE));
        }

        c.close();

        return ret;
    }
    //endregion

    //region FOR classes
    //Формируем данные о поддонах по заданию
    public Cursor getTaskItemsByPallet(String taskId, String palletBarcode){
        // Returns the planned lines of one pallet barcode in a task, with item data. The TaskData
        // fields come from the pallet line, and the filter on TaskData.palletBarcode keeps only
        // items that have such a line. The pallet helpers below and addTaskResultRCGroup all read
        // this cursor.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %3$s.%4$s, %3$s.%5$s, %3$s.%6$s, %3$s.%7$s, " +
                        "%1$s.%8$s, %1$s.%9$s, %1$s.%10$s " +
                        "FROM %1$s " +
                        "LEFT JOIN %3$s ON %3$s.%8$s = %1$s.%8$s AND %3$s.%11$s = %1$s.%11$s " +
                        "WHERE %1$s.%11$s = ? AND %3$s.%7$s = ?",
                DB_TASK_ITEMS,
                COLUMN_UNIT_WEIGHT,
                DB_TASK_DATA, COLUMN_PALLET_WEIGHT, COLUMN_QTY, COLUMN_PALLET_DATE, COLUMN_PALLET_BARCODE,
                COLUMN_ITEM_ID, COLUMN_ITEM_NAME, COLUMN_UNIT,
                COLUMN_TASK_ID);

        return getReadableDatabase().rawQuery(q, new String[] { taskId, palletBarcode });
    }

    /**
     * Rewrites pallets and groupBarcode of one batch. A null qtyFact leaves both quantities alone.
     * Otherwise qtyFact is written, and when updateQty is false qty is set to the same value too.
     * On an SQLException the trace is printed and the transaction ends without being marked
     * successful, so the update is rolled back.
     */
    public void updateTaskItemBatch(int rowId, String pallets, String groupBarcode, Double qtyFact, boolean updateQty)
    {
        ContentValues cv = new ContentValues();
        try {
            db_ins.beginTransaction();
            cv.clear();
            cv.put(COLUMN_PALLETS, pallets);
            cv.put(COLUMN_GROUP_BARCODE, groupBarcode);
            if (qtyFact != null) {
                cv.put(COLUMN_QTY_FACT, qtyFact);
                if (!updateQty)
                    cv.put(COLUMN_QTY, qtyFact);
            }
            db_ins.update(DB_TASK_BATCHES, cv, COLUMN_ID + " = " + rowId, null);

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }
    }

    //Вес поддона, с учетом весовых товаров
    public Double getPalletQtyFromTask(String taskId, String palletBarcode) {
        // Sums qty over the pallet's lines. When the last line read belongs to a weighed item, it
        // adds the pallet weight taken from the last weighed line. Lines of 5 and 7, whose last
        // item has no barcodes and a palletWeight of 20, give 32. If that last item has barcodes,
        // the result is 12.
        Double ret = 0.0;
        Double palletWeight = 0.0;
        boolean isWeight = false;
        Cursor c = getTaskItemsByPallet(taskId, palletBarcode);
        while (c.moveToNext()) {
            String itemId = c.getString(c.getColumnIndex(COLUMN_ITEM_ID));
            Double itemQty = c.getDouble(c.getColumnIndex(COLUMN_QTY));
            isWeight = isWeightByItemId(taskId, itemId);
            if (isWeight) {
                palletWeight = c.getDouble(c.getColumnIndex(COLUMN_PALLET_WEIGHT));
            }
            ret += itemQty;
        }
        c.close();
        if (isWeight)
            ret += palletWeight;

        return ret;
    }

    public String getPalletItemFromTask(String taskId, String palletBarcode) {
        String palletItemCode = "";
        String palletItemName = "";
        Cursor c = getTaskItemsByPallet(taskId, palletBarcode);
        // Uses only the first line of the pallet and returns "code. name". Each part falls back to
        // a fixed not-found text when it is empty, which includes a pallet with no lines.
        if (c.moveToNext()) {
            palletItemCode = c.getString(c.getColumnIndex(COLUMN_ITEM_ID));
            palletItemName = c.getString(c.getColumnIndex(COLUMN_ITEM_NAME));
        }
        c.close();

        return String.format("%s. %s",
                palletItemCode.equals("") ? "Код не найден" : palletItemCode,
                palletItemName.equals("") ? "Наименование не найдено" : palletItemName);
    }

    public ComplexTypes.qtyType getPalletQtyType(String taskId, String palletBarcode) {
        Cursor c = getTaskItemsByPallet(taskId, palletBarcode);
        boolean isWeight = false;

        // Each line overwrites the flag, so the last line read decides between Weight and Piece. A
        // pallet without lines is Piece.
        while (c.moveToNext()) {
            isWeight = isWeightByItemId(taskId, c.getString(c.getColumnIndex(COLUMN_ITEM_ID)));
        }
        c.close();

        return isWeight ? ComplexTypes.qtyType.Weight : ComplexTypes.qtyType.Piece;
    }

    public Cursor getTaskItemsTotals(String taskId) {
        // Totals per item across the task. The inner JOIN to TaskData drops items without a
        // planned line. qtyPlan is a single TaskData.qty chosen by the GROUP BY, not a sum, and
        // palletBarcode and palletDate likewise come from one of the item's lines. qtyFact sums
        // the item's results over all pallets.
        String q = String.format("SELECT " +
                        "%2$s.%1$s AS %1$s, %3$s.%4$s AS %4$s, %3$s.%6$s AS %11$s, " +
                        "SUM(%5$s.%6$s) AS %13$s, %2$s.%7$s AS %7$s, %2$s.%8$s AS %8$s, " +
                        "%3$s.%9$s AS %9$s, %3$s.%10$s " +
                        "FROM %2$s JOIN %3$s on %3$s.%12$s = %2$s.%12$s AND %3$s.%4$s = %2$s.%4$s " +
                        "LEFT OUTER JOIN %5$s on %5$s.%12$s = %3$s.%12$s AND %5$s.%4$s = %3$s.%4$s " +
                        "WHERE %2$s.%12$s = ? GROUP BY %2$s.%4$s",
                COLUMN_ID, DB_TASK_ITEMS, DB_TASK_DATA, COLUMN_ITEM_ID,
                DB_TASK_RESULTS, COLUMN_QTY, COLUMN_ITEM_NAME, COLUMN_UNIT,
                COLUMN_PALLET_BARCODE, COLUMN_PALLET_DATE, COLUMN_QTY_PLAN,
                COLUMN_TASK_ID, COLUMN_QTY_FACT
        );

        return getReadableDatabase().rawQuery(q, new String[]{ taskId });
    }

    public Cursor getTaskItemsTotalsByPallet(String taskId) {

        // Totals per item, with results matched per pallet. qtyPlan sums TaskData.qty over the
        // item's lines, and qtyFact sums results whose partion equals each line's barcode. Lines
        // P1 of 10 and P2 of 15, with one result of 10 on P1, give qtyPlan 25 and qtyFact 10.
        String q = String.format("SELECT " +
                "%2$s.%1$s AS %1$s, %3$s.%4$s AS %4$s, SUM(%3$s.%5$s) AS %7$s, SUM(%6$s.%5$s) AS %8$s, " +
                "%2$s.%9$s AS %9$s, %2$s.%10$s AS %10$s, %3$s.%11$s AS %11$s, %3$s.%12$s " +
                "FROM %2$s JOIN %3$s on %3$s.%14$s = %2$s.%14$s AND %3$s.%4$s = %2$s.%4$s " +
                "LEFT OUTER JOIN %6$s on %6$s.%14$s = %3$s.%14$s AND %6$s.%4$s = %3$s.%4$s AND %6$s.%13$s = %3$s.%11$s " +
                "WHERE %2$s.%14$s = ? GROUP BY %2$s.%4$s",
            COLUMN_ID, DB_TASK_ITEMS, DB_TASK_DATA, COLUMN_ITEM_ID,
            COLUMN_QTY, DB_TASK_RESULTS, COLUMN_QTY_PLAN, COLUMN_QTY_FACT, COLUMN_ITEM_NAME, COLUMN_UNIT,
            COLUMN_PALLET_BARCODE, COLUMN_PALLET_DATE, COLUMN_PARTION,
            COLUMN_TASK_ID
        );

        return getReadableDatabase().rawQuery(q, new String[]{ taskId });
    }

    public Cursor getTaskResultsData(String taskId) {
        // Lists a task's result lines with item name and unit. The LEFT OUTER JOIN keeps results
        // whose item is missing from TaskItems, with NULL name and unit. _id is the TaskResults
        // row id that changeResultQty and delTaskResultLine take.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %1$s.%3$s, %1$s.%4$s, %1$s.%5$s, %1$s.%6$s AS %6$s, %7$s.%8$s AS %8$s, %7$s.%9$s AS %9$s " +
                        "FROM %1$s " +
                        "LEFT OUTER JOIN %7$s on %7$s.%10$s = %1$s.%10$s AND %7$s.%2$s = %1$s.%2$s " +
                        "WHERE %1$s.%10$s = ?",
                DB_TASK_RESULTS, COLUMN_ITEM_ID, COLUMN_PARTION, COLUMN_PARTION_DATE, COLUMN_QTY, COLUMN_ID,
                DB_TASK_ITEMS, COLUMN_ITEM_NAME, COLUMN_UNIT,
                COLUMN_TASK_ID);

        return getReadableDatabase().rawQuery(q, new String[] { taskId });
    }

    public Cursor getTaskResultsDataByItemId(String taskId, String itemId) {
        // Same as getTaskResultsData, limited to one item.
        String q = String.format("SELECT " +
                        "%1$s.%2$s, %1$s.%3$s, %1$s.%4$s, %1$s.%5$s, %1$s.%6$s AS %6$s, %7$s.%8$s AS %8$s, %7$s.%9$s AS %9$s " +
                        "FROM %1$s " +
                        "LEFT OUTER JOIN %7$s on %7$s.%10$s = %1$s.%10$s AND %7$s.%2$s = %1$s.%2$s " +
                        "WHERE %1$s.%10$s = ? AND %1$s.%2$s = ?",
                DB_TASK_RESULTS, COLUMN_ITEM_ID, COLUMN_PARTION, COLUMN_PARTION_DATE, COLUMN_QTY, COLUMN_ID,
                DB_TASK_ITEMS, COLUMN_ITEM_NAME, COLUMN_UNIT,
                COLUMN_TASK_ID);

        return getReadableDatabase().rawQuery(q, new String[] { taskId, itemId });
    }

    public Cursor getPalletResults(String taskId, String barcode) {

        // Result lines recorded on one pallet barcode, which addTaskResult stores in partion.
        String q = String.format("SELECT %s, %s, %s FROM %s WHERE %s = ? AND %s = ?",
                COLUMN_TASK_ID, COLUMN_ITEM_ID, COLUMN_PARTION_DATE,
                DB_TASK_RESULTS,
                COLUMN_TASK_ID,
                COLUMN_PARTION);

        return getReadableDatabase().rawQuery(q, new String[] { taskId, barcode });
    }

    public Cursor getPalletData(String taskId, String barcode) {

        // Planned lines of one pallet barcode: the TaskData counterpart of getPalletResults.
        String q = String.format("SELECT %s, %s, %s FROM %s WHERE %s = ? AND %s = ?",
                COLUMN_TASK_ID, COLUMN_ITEM_ID, COLUMN_PALLET_DATE,
                DB_TASK_DATA,
                COLUMN_TASK_ID,
                COLUMN_PALLET_BARCODE);

        return getReadableDatabase().rawQuery(q, new String[] { taskId, barcode });
    }

    //Проверка, забрал ли поддон номенклатуру с текущего задания
    public boolean checkPalletInTask(String taskId, String barcode) {
        // True when the pallet already has at least one result line in this task.
        Cursor c = getPalletResults(taskId, barcode);
        boolean ret = c.moveToFirst();
        c.close();

        return ret;
    }

    //Проверка на продукцию разной даты выработки по результатам
    public boolean checkPalletDateByResult(String taskId, String barcode, String palletDate) {
        // Starts true, so a pallet without result lines passes. The first line whose date differs
        // from palletDate makes it false.
        boolean ret = true;

        Cursor c = getPalletResults(taskId, barcode);
        while(c.moveToNext()) {
            // addTaskResult leaves an empty date NULL, so NULL reads as "".
            String partionDate = c.getString(c.getColumnIndex(COLUMN_PARTION_DATE));
            if (!(partionDate == null ? "" : partionDate).equals(palletDate)) {
                ret = false;
                break;
            }
        }
        c.close();

        return ret;
    }

    //Проверка на продукцию разной даты выработки по данным задания
    public boolean checkPalletDateByData(String taskId, String barcode, String palletDate) {
        // Same check against the planned lines in TaskData. An empty pallet passes, and each
        // stored date must equal palletDate exactly, text for text.
        boolean ret = true;

        Cursor c = getPalletData(taskId, barcode);
        while(c.moveToNext()) {
            if (!c.getString(c.getColumnIndex(COLUMN_PALLET_DATE)).equals(palletDate)) {
                ret = false;
                break;
            }
        }
        c.close();

        return ret;
    }

    //Проверка на забранный поддон с номенклатурой, отличной от паллетной
    public String findItemOnPalletByResults(String taskId, String barcode, String itemId) {
        // Returns the first other item id found among the pallet's result lines. It returns an
        // empty string when every line is for itemId or there are no lines. addTaskResult turns a
        // non-empty answer into its error message.
        String ret = "";

        Cursor c = getPalletResults(taskId, barcode);
        while(c.moveToNext()) {
            if (!c.getString(c.getColumnIndex(COLUMN_ITEM_ID)).equals(itemId)) {
                ret = c.getString(c.getColumnIndex(COLUMN_ITEM_ID));
                break;
            }
        }
        c.close();

        return ret;
    }

    public String findItemOnPalletByData(String taskId, String barcode, String itemId) {
        String ret = "";

        // Same search over the planned lines in TaskData. addTaskResult runs it against the parent
        // task.
        Cursor c = getPalletData(taskId, barcode);
        while(c.moveToNext()) {
            if (!c.getString(c.getColumnIndex(COLUMN_ITEM_ID)).equals(itemId)) {
                ret = c.getString(c.getColumnIndex(COLUMN_ITEM_ID));
                break;
            }
        }
        c.close();

        return ret;
    }

    /**
     * Reads the last task created on the scanner; with none, numbering starts at the default.
     * The digits are kept and incremented: "T00000041" gives "T00000042".
     */
    public String getNewCreatedTaskNumber() {
        String ret = "T00000001";
        // The subquery takes the highest _id among scanner-made tasks, so the base is the most
        // recently inserted one, not the one with the highest number.
        String q = String.format("SELECT %s, %s FROM %s WHERE %s = (SELECT MAX(%s) FROM %s WHERE %s = ?)",
                COLUMN_DOC_NUMBER,
                COLUMN_ID, DB_TASKS,
                COLUMN_ID,
                COLUMN_ID, DB_TASKS,
                COLUMN_CREATED_ON_SCANNER);

        // createdOnScanner is bound as the string 1. SQLite converts it to match the integer
        // column before comparing.
        Cursor temp = getReadableDatabase().rawQuery(q, new String[] { String.valueOf(1) });
        if (temp.moveToNext()) {
            ret = temp.getString(temp.getColumnIndex(COLUMN_DOC_NUMBER));
            // Only the digits of the stored number are kept before one is added. The result is
            // padded back to eight digits with ASCII digits under Locale.US, and a value past
            // 99999999 simply grows longer.
            ret = ret.replaceAll("[^0-9]", "");
            ret = String.format(Locale.US, "T%08d", Integer.parseInt(ret) + 1);
        }
        temp.close();

        return ret;
    }

    public Cursor getTasksByTaskBarcode(String taskBarcode) {
        // Finds tasks by document barcode and returns the plain Tasks columns, without the
        // Dictionaries joins and without loadGuid or lastTaskDoneDateTime.
        String q = String.format("SELECT " +
                        "%2$s, %3$s, %4$s, %5$s, %6$s, " +
                        "%7$s, %8$s, %9$s, %10$s, %11$s, " +
                        "%12$s, %13$s, %14$s, %15$s, %16$s, " +
                        "%17$s, %18$s " +
                        "FROM %1$s " +
                        "WHERE %19$s = ?",
                DB_TASKS,
                COLUMN_ID, COLUMN_TASK_ID, COLUMN_DESCRIPTION, COLUMN_STATUS, COLUMN_TYPE,
                COLUMN_COMMENT, COLUMN_DOC_DATE_STR, COLUMN_NUMBER, COLUMN_DOC_NUMBER, COLUMN_INVENT_LOCATION,
                COLUMN_WAREHOUSE, COLUMN_CREATED_ON_SCANNER, COLUMN_CONSIGNEE, COLUMN_DOC_BARCODE, COLUMN_RELATED_TASK,
                COLUMN_CONSIGNOR, COLUMN_TRANSPORT_NUMBER,
                COLUMN_DOC_BARCODE);

        return getReadableDatabase().rawQuery(q, new String[] { taskBarcode });
    }

    /**
     * Inserts a scanner-made header with status 2, createdOnScanner 1, the next number from
     * getNewCreatedTaskNumber and a fresh random loadGuid. Null optional arguments are stored as
     * empty strings. It returns getTasksInfo for taskId, which is empty if the insert did not
     * happen.
     */
    public Cursor createTask(String taskId, ComplexTypes.taskType docType, String docDateStr, String createdAt, String relatedTaskId, String consignor, String consignee, String transportNumber){
        ContentValues cv = new ContentValues();
        try {
            db_ins.beginTransaction();
            cv.clear();
            cv.put(COLUMN_TASK_ID, taskId);
            cv.put(COLUMN_DESCRIPTION, "Создано на ТСД " + createdAt);
            cv.put(COLUMN_STATUS, 2);
            cv.put(COLUMN_TYPE, CommonFunc.taskType2string(docType));
            cv.put(COLUMN_DOC_DATE_STR, docDateStr);
            // The generated number goes into docNumber, the column getNewCreatedTaskNumber reads
            // next time; number gets a fixed marker text.
            cv.put(COLUMN_DOC_NUMBER, getNewCreatedTaskNumber());
            cv.put(COLUMN_NUMBER, "(создание)");
            cv.put(COLUMN_CREATED_ON_SCANNER, 1);
            cv.put(COLUMN_RELATED_TASK, relatedTaskId == null ? "" : relatedTaskId);
            cv.put(COLUMN_CONSIGNOR, consignor == null ? "" : consignor);
            cv.put(COLUMN_CONSIGNEE, consignee == null ? "" : consignee);
            cv.put(COLUMN_TRANSPORT_NUMBER, transportNumber == null ? "" : transportNumber);
            cv.put(COLUMN_LOAD_GUID, UUID.randomUUID().toString());

            db_ins.insert(DB_TASKS, null, cv);

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }

        return getTasksInfo(taskId);
    }


    /**
     * Replaces the whole dictionary with the server's list. The delete and the inserts share one
     * transaction, so if anything throws, the old rows stay. Only SQLException is caught and
     * printed; other exceptions propagate after the rollback.
     */
    public void rewriteDictionaries(SoapObject dicts) {
        ContentValues cv = new ContentValues();
        try {
            db_ins.beginTransaction();

            db_ins.execSQL(DB_DELETE_DICTIONARIES);

            for(int i = 0; i < dicts.getPropertyCount(); i++) {
                SoapObject dict = (SoapObject)dicts.getProperty(i);

                cv.clear();
                cv.put(COLUMN_TYPE, dict.getProperty("Type").toString());
                cv.put(COLUMN_NAME, dict.getProperty("Name").toString());
                cv.put(COLUMN_GUID_1C, dict.getProperty("GUID").toString());
                // Prop1 is optional for each entry; without it the column stays NULL.
                if (dict.hasProperty("Prop1"))
                    cv.put(COLUMN_PROP1, dict.getProperty("Prop1").toString());

                db_ins.insert(DB_DICTIONARIES, null, cv);
            }

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }
    }

    public boolean assignGroupBarcodeInBatch(String taskId, String barcode) {
        try {
            db_ins.beginTransaction();

            // Stamps the scanned group barcode onto every batch of the task that has a positive
            // fact and no group barcode yet. Batches already grouped keep their barcode, and empty
            // batches stay ungrouped. Rows whose groupBarcode is NULL are not matched, because
            // NULL = '' is not true.
            String q = String.format("UPDATE %s SET %s = ? WHERE %s > 0 AND %s = '' AND %s = ?",
                    DB_TASK_BATCHES,
                    COLUMN_GROUP_BARCODE,
                    COLUMN_QTY_FACT,
                    COLUMN_GROUP_BARCODE,
                    COLUMN_TASK_ID);

            db_ins.execSQL(q, new String[] { barcode, taskId });

            db_ins.setTransactionSuccessful();
            return true;
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            db_ins.endTransaction();
        }
    }

    public boolean clearGroupBarcodeInBatch(String taskId) {
        try {
            db_ins.beginTransaction();

            // Clears the group barcode on every batch of the task, whatever its fact. Returns
            // false only on SQLException.
            String q = String.format("UPDATE %s SET %s = '' WHERE %s = ?",
                    DB_TASK_BATCHES,
                    COLUMN_GROUP_BARCODE,
                    COLUMN_TASK_ID);

            db_ins.execSQL(q, new String[] { taskId });

            db_ins.setTransactionSuccessful();
            return true;
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            db_ins.endTransaction();
        }
    }

    /**
     * Stores task headers from the server's list in one transaction. A task already present under
     * its GUID is skipped, not updated, so repeated downloads do not duplicate or overwrite local
     * headers and their scanning state.
     */
    public void fillTasks(SoapObject taskList) {
        ContentValues cv = new ContentValues();
        try {
            db_ins.beginTransaction();

            for(int i = 0; i < taskList.getPropertyCount(); i++) {
                SoapObject task = (SoapObject)taskList.getProperty(i);
                String taskId = task.getProperty("GUID").toString();
                // getTasksInfo reads through the same connection, so a GUID that repeats within
                // this one list is also skipped after its first insert.
                Cursor c = getTasksInfo(taskId);
                boolean taskExists = c.moveToFirst();
                c.close();
                if (taskExists) continue;

                cv.clear();
                cv.put(COLUMN_TASK_ID, taskId);
                cv.put(COLUMN_DESCRIPTION, String.format("%s (%s)",
                        task.getProperty("Number").toString(),
                        task.getProperty("Warehouse").toString()));
                cv.put(COLUMN_STATUS, 1);
                // The server's DocType text goes through CommonFunc.string1C2type and back through
                // taskType2string, so the stored type uses the app's own names.
                cv.put(COLUMN_TYPE, CommonFunc.taskType2string(CommonFunc.string1C2type(task.getProperty("DocType").toString())));
                // The text "anyType{}" stands for an empty element here and becomes an empty
                // comment. An empty InventLocation likewise becomes a fixed not-filled label.
                cv.put(COLUMN_COMMENT, !task.getProperty("Comment").toString().equals("anyType{}") ? task.getProperty("Comment").toString() : "");
                cv.put(COLUMN_DOC_DATE_STR, task.getProperty("Date").toString());
                cv.put(COLUMN_NUMBER, task.getProperty("Number").toString());
                cv.put(COLUMN_DOC_NUMBER, task.getProperty("PickUpNumber").toString());
                cv.put(COLUMN_INVENT_LOCATION, !task.getProperty("InventLocation").toString().equals("anyType{}") ? task.getProperty("InventLocation").toString() : "Не заполнено");
                cv.put(COLUMN_WAREHOUSE, task.getProperty("Warehouse").toString());
                cv.put(COLUMN_CREATED_ON_SCANNER, 0);
                cv.put(COLUMN_RELATED_TASK, "");
                cv.put(COLUMN_TRANSPORT_NUMBER, "");
                cv.put(COLUMN_LOAD_GUID, UUID.randomUUID().toString());

                // Consignee and Consignor are optional. When they are absent the columns stay
                // NULL, and the dictionary joins return NULL names.
                if (task.hasProperty("Consignee")) {
                    cv.put(COLUMN_CONSIGNEE, task.getProperty("Consignee").toString());
                }

                if (task.hasProperty("Consignor"))
                    cv.put(COLUMN_CONSIGNOR, task.getProperty("Consignor").toString());

                cv.put(COLUMN_DOC_BARCODE, task.getProperty("DocBarCode").toString());

                db_ins.insert(DB_TASKS, null, cv);
            }

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }
    }

    /**
     * Stores the current time in epoch milliseconds on the task's header; the value is bound as
     * text into the integer column.
     */
    public void updateLastTaskDoneDateTime(String taskId) {
        db_ins.beginTransaction();
        String q = String.format("UPDATE %s SET %s = ? WHERE %s = ?",
                DB_TASKS,
                COLUMN_LAST_TASK_DONE_DATETIME,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { String.valueOf(System.currentTimeMillis()), taskId });
        db_ins.setTransactionSuccessful();
        db_ins.endTransaction();
    }

    /**
     * Empties every task table in one transaction. No Tasks row survives, so the next fillTasks
     * stores all headers anew.
     */
    public void clearDB() {
        db_ins.beginTransaction();
        db_ins.execSQL(DB_DELETE_TASKS);
        db_ins.execSQL(DB_DELETE_TASK_DATA);
        db_ins.execSQL(DB_DELETE_TASK_ITEMS);
        db_ins.execSQL(DB_DELETE_TASK_ITEMBARCODES);
        //таблица DICTIONARIES не очищается
        db_ins.execSQL(DB_DELETE_TASK_RESULTS);
        db_ins.execSQL(DB_DELETE_TASK_BATCHES);
        db_ins.setTransactionSuccessful();
        db_ins.endTransaction();
    }

    /**
     * Deletes every result line recorded on one pallet barcode of the task, which are the lines
     * getPalletResults returns.
     */
    public void clearResultsByPallet(String taskId, String palletBarcode) {
        db_ins.beginTransaction();

        String q = String.format("DELETE FROM %s WHERE %s = ? AND %s = ?",
                DB_TASK_RESULTS,
                COLUMN_TASK_ID, COLUMN_PARTION);

        db_ins.execSQL(q, new String[] { taskId, palletBarcode });

        db_ins.setTransactionSuccessful();
        db_ins.endTransaction();
    }

    public void removeItemBatch(int rowId) {
        db_ins.beginTransaction();
        String q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_BATCHES,
                COLUMN_ID);

        db_ins.execSQL(q, new String[] { String.valueOf(rowId) });
        db_ins.setTransactionSuccessful();
        db_ins.endTransaction();
    }

    /**
     * A positive newQty replaces the line's qty. Zero or a negative value deletes the line, so
     * entering 0 or -1 removes it. newQty must parse as a double and is bound as text.
     */
    public void changeResultQty(int rowId, String newQty) {
        db_ins.beginTransaction();

        if (Double.parseDouble(newQty) > 0) {
            String q = String.format("UPDATE %s SET %s = ? WHERE %s = ?",
                    DB_TASK_RESULTS,
                    COLUMN_QTY,
                    COLUMN_ID);

            db_ins.execSQL(q, new String[]{newQty, String.valueOf(rowId)});
        }
        else {
            String q = String.format("DELETE FROM %s WHERE %s = ?",
                    DB_TASK_RESULTS,
                    COLUMN_ID);

            db_ins.execSQL(q, new String[]{String.valueOf(rowId)});
        }
        db_ins.setTransactionSuccessful();
        db_ins.endTransaction();
    }

    /**
     * For TransRawProd and TransRawWH, the batch's qty and qtyFact both become newQty. For AccRaw
     * the two statements split by type: a None batch gets both set, any other type only its fact,
     * and each statement touches no row in the other case. Other task types change nothing, though
     * the empty transaction still commits.
     */
    public void changeBatchQty(int rowId, String newQty, ComplexTypes.taskType docType) {
        db_ins.beginTransaction();

        switch (docType) {
            case TransRawProd:
            case TransRawWH:
                String q = String.format("UPDATE %s SET %s = ?, %s = ? WHERE %s = ?",
                        DB_TASK_BATCHES,
                        COLUMN_QTY,
                        COLUMN_QTY_FACT,
                        COLUMN_ID);

                db_ins.execSQL(q, new String[]{newQty, newQty, String.valueOf(rowId)});
                break;
            case AccRaw: {
                // q is the variable declared under the previous case label. A switch body is one
                // scope in Java, so it is reassigned here.
                q = String.format("UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s = ?",
                        DB_TASK_BATCHES,
                        COLUMN_QTY,
                        COLUMN_QTY_FACT,
                        COLUMN_ID,
                        COLUMN_BATCHTYPE);

                db_ins.execSQL(q, new String[]{newQty, newQty, String.valueOf(rowId), CommonFunc.batchType2string(ComplexTypes.batchType.None)} );

                q = String.format("UPDATE %s SET %s = ? WHERE %s = ? AND %s <> ?",
                        DB_TASK_BATCHES,
                        COLUMN_QTY_FACT,
                        COLUMN_ID,
                        COLUMN_BATCHTYPE);

                db_ins.execSQL(q, new String[]{newQty,String.valueOf(rowId), CommonFunc.batchType2string(ComplexTypes.batchType.None)});
            }
            break;
        }

        db_ins.setTransactionSuccessful();
        db_ins.endTransaction();
    }

    /**
     * Deletes all result lines of the task. For ShipPK tasks, whose TaskData quantities
     * addTaskResult also raises, the TaskData and TaskItems rows are deleted too. Barcodes and
     * batches are kept.
     */
    public void clearResults(String taskId, ComplexTypes.taskType docType) {
        db_ins.beginTransaction();

        String q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_RESULTS,
                COLUMN_TASK_ID);

        db_ins.execSQL(q, new String[] { taskId });

        if (docType == ComplexTypes.taskType.ShipPK) {
            q = String.format("DELETE FROM %s WHERE %s = ?",
                    DB_TASK_DATA,
                    COLUMN_TASK_ID);

            db_ins.execSQL(q, new String[] { taskId });

            q = String.format("DELETE FROM %s WHERE %s = ?",
                    DB_TASK_ITEMS,
                    COLUMN_TASK_ID);

            db_ins.execSQL(q, new String[] { taskId });
        }

        db_ins.setTransactionSuccessful();
        db_ins.endTransaction();
    }

    /**
     * Removes every row that depends on the task, across all five dependent tables, but keeps the
     * Tasks header, so the task stays listed.
     */
    public void clearBatchesFull(String taskId) {
        db_ins.beginTransaction();

        String q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_DATA,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_ITEMS,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_ITEMBARCODES,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_RESULTS,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_BATCHES,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        db_ins.setTransactionSuccessful();
        db_ins.endTransaction();
    }

    /**
     * Returns batches to their loaded state. None batches with a begin date are deleted. None
     * batches without a date, such as the placeholder fillTaskItems inserts, are zeroed. All other
     * batches keep qty but lose their fact, pallets and group barcode. A NULL begin date matches
     * neither of the first two statements.
     */
    public void clearBatches(String taskId) {

        db_ins.beginTransaction();

        //Партии без типа с датой выработки удаляем
        String q = String.format("DELETE FROM %s WHERE %s = ? AND %s = ? AND %s <> ''",
                DB_TASK_BATCHES,
                COLUMN_TASK_ID,
                COLUMN_BATCHTYPE,
                COLUMN_PROD_DATE_BEGIN);

        db_ins.execSQL(q, new String[] { taskId, CommonFunc.batchType2string(ComplexTypes.batchType.None) });

        //Партии без типа и без даты выработки обнуляем
        q = String.format("UPDATE %s SET %s = 0, %s = 0, %s = '', %s = '' WHERE %s = ? AND %s = ? AND %s = ''",
                DB_TASK_BATCHES,
                COLUMN_QTY,
                COLUMN_QTY_FACT,
                COLUMN_PALLETS,
                COLUMN_GROUP_BARCODE,
                COLUMN_TASK_ID,
                COLUMN_BATCHTYPE,
                COLUMN_PROD_DATE_BEGIN);

        db_ins.execSQL(q, new String[] { taskId, CommonFunc.batchType2string(ComplexTypes.batchType.None) });

        //У остальных партий обнуляем факт
        q = String.format("UPDATE %s SET %s = 0, %s = '', %s = '' WHERE %s = ? AND %s <> ?",
                DB_TASK_BATCHES,
                COLUMN_QTY_FACT,
                COLUMN_PALLETS,
                COLUMN_GROUP_BARCODE,
                COLUMN_TASK_ID,
                COLUMN_BATCHTYPE);

        db_ins.execSQL(q, new String[] { taskId, CommonFunc.batchType2string(ComplexTypes.batchType.None) });

        db_ins.setTransactionSuccessful();
        db_ins.endTransaction();
    }

    /**
     * Deletes the header and every dependent row of the task across six tables in one transaction.
     * Dictionaries is untouched.
     */
    public void deleteTask(String taskId) {
        db_ins.beginTransaction();

        String q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASKS,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_DATA,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_ITEMS,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_ITEMBARCODES,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_RESULTS,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_BATCHES,
                COLUMN_TASK_ID);
        db_ins.execSQL(q, new String[] { taskId });

        db_ins.setTransactionSuccessful();
        db_ins.endTransaction();
    }

    /**
     * Returns the TaskItems _id for itemId, or 0 when absent.
     */
    public int getItemRowId(String taskId, String itemId) {
        int rowId = 0;
        Cursor c = getItemInfo(taskId, itemId);
        if (c.moveToNext())
            rowId = c.getInt(c.getColumnIndex(COLUMN_ID));

        c.close();

        return rowId;
    }

    /**
     * Loads items and batches for a scanned group barcode from the server reply. The unit, item id
     * and group barcode are declared outside the loop, so an element that lacks Unit, Item or
     * TrayBarCode reuses the previous element's values. A new item gets a TaskItems row, a
     * TaskData row with qty 0 and its barcodes. Each series becomes a new TaskBatches row, without
     * checking for an identical one.
     */
    public void addByGroupBarcode(String taskId, SoapObject batches) {

        /*
        + данные по номенклатуре - в TaskItems
        + данные по количеству - в TaskData
        + данные по сериям продукции - в TaskBatches
        */

        ContentValues cv = new ContentValues();
        try {
            db_ins.beginTransaction();

            String itemId = "";
            double qty;
            double qtyFact;

            String batchType;
            String guid1C;
            String pallets;
            String prodDateBegin;
            String prodDateEnd = "";
            String groupBarcode = "";

            double unitWeight = 0.0;
            String unitName = "";

            for(int i = 0; i < batches.getPropertyCount(); i++) {
                //Batch info [GUID + partion]
                SoapObject batch = (SoapObject)batches.getProperty(i);

                // Unit
                if (batch.hasProperty("Unit")) {
                    SoapObject unit = (SoapObject) batch.getProperty("Unit");
                    unitName = unit.getProperty("Name").toString();
                    if (unit.hasProperty("Weight"))
                        unitWeight = Double.parseDouble(unit.getProperty("Weight").toString());
                }

                // Нужно записать данные по номенклатуре для каждой серии
                if (batch.hasProperty("Item")) {
                    SoapObject item = (SoapObject)batch.getProperty("Item");
                    String itemName = item.getProperty("Name").toString();
                    itemId = item.getProperty("Code").toString();
                    String axCode = item.getProperty("AxCode").toString();
                    boolean mercury = item.getProperty("Mercury").toString().equals("true");
                    boolean accWithoutPallets = item.getProperty("AccWithoutPallets").toString().equals("true");

                    if (getItemRowId(taskId, itemId) == 0){     //При повторном приходе от 1С уникальность номенклатуры не нарушаем
                        //Шапка
                        cv.clear();
                        cv.put(COLUMN_TASK_ID, taskId);
                        cv.put(COLUMN_ITEM_ID, itemId);
                        cv.put(COLUMN_ITEM_NAME, itemName);
                        // An empty AxCode, which arrives as "anyType{}", is stored as 0.
                        cv.put(COLUMN_AX_ITEM_ID, axCode.equals("anyType{}") ? "0" : axCode);
                        cv.put(COLUMN_MERCURY, mercury ? 1 : 0);
                        cv.put(COLUMN_ACC_WITHOUT_PALLETS, accWithoutPallets ? 1 : 0);
                        cv.put(COLUMN_IS_WEIGHT, 0);
                        cv.put(COLUMN_PRICE, 0);
                        cv.put(COLUMN_UNIT, unitName);
                        cv.put(COLUMN_UNIT_WEIGHT, unitWeight);

                        db_ins.insert(DB_TASK_ITEMS, null, cv);

                        //Количество
                        cv.clear();
                        cv.put(COLUMN_TASK_ID, taskId);
                        cv.put(COLUMN_ITEM_ID, itemId);
                        cv.put(COLUMN_QTY, 0);

                        db_ins.insert(DB_TASK_DATA, null, cv);

                        //Штрих-коды номенклатуры
                        if (item.hasProperty("BarCodes")) {
                            SoapObject barCodes = (SoapObject) item.getProperty("BarCodes");
                            for (int j = 0; j < barCodes.getPropertyCount(); j++) {
                                String barCode = ((SoapPrimitive) barCodes.getProperty(j)).getValue().toString();

                                cv.clear();
                                cv.put(COLUMN_TASK_ID, taskId);
                                cv.put(COLUMN_ITEM_ID, itemId);
                                cv.put(COLUMN_BARCODE, barCode);

                                db_ins.insert(DB_TASK_ITEMBARCODES, null, cv);
                            }
                        }
                    }
                }

                // Once seen, TrayBarCode stays as the group barcode for later elements that lack
                // it, and it is stamped onto each series stored after it.
                if (batch.hasProperty("TrayBarCode"))
                    groupBarcode = batch.getProperty("TrayBarCode").toString();

                //Серийность
                if (batch.hasProperty("BatchList")){
                    double sumQty = 0;
                    SoapObject serials = (SoapObject)batch.getProperty("BatchList");

                    for(int j = 0; j < serials.getPropertyCount(); j++) {
                        SoapObject series = (SoapObject)serials.getProperty(j);

                        guid1C = series.getProperty("GUID1C").toString();
                        batchType = series.getProperty("BatchType").toString();
                        prodDateBegin = series.getProperty("ProdDateBegin").toString();
                        //Дата окончания сохраняется от предыдущей серии, если не пришла
                        if (series.hasProperty("ProdDateEnd"))
                            prodDateEnd = series.getProperty("ProdDateEnd").toString();
                        // Amount and AmountFact must parse as doubles.
                        pallets = series.getProperty("Pallets").toString();
                        qty = Double.parseDouble(series.getProperty("Amount").toString());
                        qtyFact = Double.parseDouble(series.getProperty("AmountFact").toString());

                        // sumQty adds AmountFact, not Amount, so the TaskData qty grows by the
                        // facts of this element's series.
                        sumQty += qtyFact;

                        cv.clear();
                        cv.put(COLUMN_TASK_ID, taskId);
                        cv.put(COLUMN_ITEM_ID, itemId);
                        cv.put(COLUMN_BATCHTYPE, batchType);
                        cv.put(COLUMN_GUID_1C, guid1C.equals("anyType{}") ? "" : guid1C);
                        cv.put(COLUMN_PALLETS, pallets);
                        // The date 0001-01-01 is stored as an empty string, the form that
                        // clearBatches and the date-interval CASE treat as no date.
                        cv.put(COLUMN_PROD_DATE_BEGIN, prodDateBegin.equals("0001-01-01") ? "" : prodDateBegin);
                        cv.put(COLUMN_PROD_DATE_END, prodDateEnd.equals("0001-01-01") ? "" : prodDateEnd);
                        cv.put(COLUMN_QTY, qty);
                        cv.put(COLUMN_QTY_FACT, qtyFact);
                        cv.put(COLUMN_GROUP_BARCODE, groupBarcode);

                        db_ins.insert(DB_TASK_BATCHES, null, cv);
                    }

                    //Количество для данной номенклатуры пересчитываем
                    Cursor temp = getFromTaskData(taskId, itemId);
                    // The stored qty is added on top: a TaskData qty of 5 and series facts of 3
                    // and 2 make 10. Only the first TaskData row is read, but the update writes
                    // the sum to every row of the item.
                    if (temp.moveToNext())
                        sumQty += temp.getDouble(temp.getColumnIndex(COLUMN_QTY));     //текущее
                    cv.clear();
                    cv.put(COLUMN_QTY, sumQty);     //планируемое
                    db_ins.update(DB_TASK_DATA, cv, String.format("%s = ? AND %s = ?",
                                    COLUMN_TASK_ID,
                                    COLUMN_ITEM_ID),
                            new String[] { taskId, itemId });
                }
            }

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }
    }

    /**
     * Registers the item carried on a scanned pallet and returns a TaskBatchObject describing it,
     * without writing any TaskBatches row. As in addByGroupBarcode, fields missing from an element
     * keep the previous element's values. The object is rebuilt for each element, so the last one
     * wins, and null comes back when the reply has no elements.
     */
    public TaskBatchObject addTaskItemByPalletBarcode(String taskId, SoapObject takenItemOnPallet) {
        TaskBatchObject result = null;

        ContentValues cv = new ContentValues();
        try {
            db_ins.beginTransaction();

            String itemId = "";
            String itemName = "";
            String prodDateBegin = "";
            String prodDateEnd = "";
            String palletInfo = "";

            double unitWeight = 0.0;
            String unitName = "";

            for(int i = 0; i < takenItemOnPallet.getPropertyCount(); i++) {
                SoapObject item = (SoapObject)takenItemOnPallet.getProperty(i);

                if (item.hasProperty("Unit")) {
                    SoapObject unit = (SoapObject) item.getProperty("Unit");
                    unitName = unit.getProperty("Name").toString();
                    if (unit.hasProperty("Weight"))
                        unitWeight = Double.valueOf(unit.getProperty("Weight").toString());
                }

                if (item.hasProperty("Item")) {
                    SoapObject nomenclature = (SoapObject)item.getProperty("Item");
                    itemName = nomenclature.getProperty("Name").toString();
                    itemId = nomenclature.getProperty("Code").toString();
                    String axCode = nomenclature.getProperty("AxCode").toString();
                    boolean mercury = nomenclature.getProperty("Mercury").toString().equals("true");
                    boolean accWithoutPallets = nomenclature.getProperty("AccWithoutPallets").toString().equals("true");

                    if (getItemRowId(taskId, itemId) == 0){     //При повторном приходе от 1С уникальность номенклатуры не нарушаем
                        //Шапка
                        cv.clear();
                        cv.put(COLUMN_TASK_ID, taskId);
                        cv.put(COLUMN_ITEM_ID, itemId);
                        cv.put(COLUMN_ITEM_NAME, itemName);
                        cv.put(COLUMN_AX_ITEM_ID, axCode.equals("anyType{}") ? "0" : axCode);
                        cv.put(COLUMN_MERCURY, mercury ? 1 : 0);
                        cv.put(COLUMN_ACC_WITHOUT_PALLETS, accWithoutPallets ? 1 : 0);
                        cv.put(COLUMN_IS_WEIGHT, 0);
                        cv.put(COLUMN_PRICE, 0);
                        cv.put(COLUMN_UNIT, unitName);
                        cv.put(COLUMN_UNIT_WEIGHT, unitWeight);

                        db_ins.insert(DB_TASK_ITEMS, null, cv);

                        //Количество
                        cv.clear();
                        cv.put(COLUMN_TASK_ID, taskId);
                        cv.put(COLUMN_ITEM_ID, itemId);
                        cv.put(COLUMN_QTY, 0);

                        db_ins.insert(DB_TASK_DATA, null, cv);

                        //Штрих-коды номенклатуры
                        if (nomenclature.hasProperty("BarCodes")) {
                            SoapObject barCodes = (SoapObject) nomenclature.getProperty("BarCodes");
                            for (int j = 0; j < barCodes.getPropertyCount(); j++) {
                                String barCode = ((SoapPrimitive) barCodes.getProperty(j)).getValue().toString();

                                cv.clear();
                                cv.put(COLUMN_TASK_ID, taskId);
                                cv.put(COLUMN_ITEM_ID, itemId);
                                cv.put(COLUMN_BARCODE, barCode);

                                db_ins.insert(DB_TASK_ITEMBARCODES, null, cv);
                            }
                        }
                    }
                }

                // TrayBarCode and the dates keep the previous element's values when absent, like
                // the unit fields.
                if (item.hasProperty("TrayBarCode"))
                    palletInfo = item.getProperty("TrayBarCode").toString();

                if (item.hasProperty("ProdDateBegin"))
                    prodDateBegin = item.getProperty("ProdDateBegin").toString();

                if (item.hasProperty("ProdDateEnd"))
                    prodDateEnd = item.getProperty("ProdDateEnd").toString();

                // Built with row id 0 and zero quantities, carrying palletInfo, the production
                // dates and CommonFunc.transformToDateInterval of those dates.
                result = new TaskBatchObject(
                        0,                      //rowid
                        taskId, itemId, itemName, "", "",
                        palletInfo, "",
                        prodDateBegin, prodDateEnd,
                        0.0, 0.0,
                        CommonFunc.transformToDateInterval(prodDateBegin, prodDateEnd),
                        ""
                );
            }

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }

        return result;
    }

    /**
     * Records a scanned pallet against a batch chosen by production dates. The item's first
     * TaskData row must exist, because its qty is read without a check, and qty must parse as a
     * double. The amount is added to that TaskData qty. It is then added to an existing batch with
     * the same dates, or used to start a new None batch.
     */
    public void addTaskBatch(String taskId, String itemId, String palletBarcode, String prodDateBegin, String prodDateEnd, String qty) {
        ContentValues cv = new ContentValues();
        try {
            db_ins.beginTransaction();

            double currentQty;

            Cursor temp = getFromTaskData(taskId, itemId);
            temp.moveToNext();
            currentQty = temp.getDouble(temp.getColumnIndex(COLUMN_QTY));
            cv.clear();
            cv.put(COLUMN_QTY, currentQty + Double.valueOf(qty));
            // The update targets that one TaskData row by its _id.
            db_ins.update(DB_TASK_DATA, cv, COLUMN_ID + " = " + temp.getInt(temp.getColumnIndex(COLUMN_ID)), null);
            temp.close();

            temp = getBatchByProdDate(taskId, itemId, prodDateBegin, prodDateEnd);

            if (temp.moveToNext()) {
                TaskBatchObject batch = TaskBatchObject.fromCursor(temp);
                cv.clear();
                // The pallet is appended to the comma-joined list, and the amount is added to both
                // qty and qtyFact. Pallets "P1" with qty 4 and fact 4, plus pallet P2 with 3,
                // become "P1,P2" with 7 and 7.
                cv.put(COLUMN_PALLETS, String.format("%s,%s", batch.getPallets(), palletBarcode));
                cv.put(COLUMN_QTY, batch.getQty() + Double.valueOf(qty));
                cv.put(COLUMN_QTY_FACT, batch.getQtyFact() + Double.valueOf(qty));

                db_ins.update(DB_TASK_BATCHES, cv,
                        COLUMN_ID + " = " + TaskBatchObject.fromCursor(temp).getId(),
                        null);
            }
            else {
                // No batch with these dates exists yet, so a new None batch starts with this
                // pallet and with qty and qtyFact both equal to the scanned amount.
                cv.clear();
                cv.put(COLUMN_TASK_ID, taskId);
                cv.put(COLUMN_ITEM_ID, itemId);
                cv.put(COLUMN_BATCHTYPE, CommonFunc.batchType2string(ComplexTypes.batchType.None));
                cv.put(COLUMN_PALLETS, palletBarcode);
                cv.put(COLUMN_GUID_1C, "");
                cv.put(COLUMN_PROD_DATE_BEGIN, prodDateBegin);
                cv.put(COLUMN_PROD_DATE_END, prodDateEnd);
                cv.put(COLUMN_QTY, qty);
                cv.put(COLUMN_QTY_FACT, qty);
                cv.put(COLUMN_GROUP_BARCODE, "");

                db_ins.insert(DB_TASK_BATCHES, null, cv);
            }
            temp.close();

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }
    }

    /**
     * Adds one item sent by the server, with its barcodes. Unlike the other loaders it does not
     * check whether the item is already in the task, so a second call for the same code adds
     * another set of rows. price and unitWeight are left NULL.
     */
    public void addTaskItem(String taskId, SoapObject itemObj) {
        ContentValues cv = new ContentValues();

        try {
            db_ins.beginTransaction();

            String itemName = itemObj.getProperty("Name").toString();
            String itemId = itemObj.getProperty("Code").toString();
            String axCode = itemObj.getProperty("AxCode").toString();
            boolean mercury = itemObj.getProperty("Mercury").toString().equals("true");
            boolean accWithoutPallets = itemObj.getProperty("AccWithoutPallets").toString().equals("true");
            // Unit is read without a hasProperty test, unlike in the batch loaders.
            SoapObject unit = (SoapObject)itemObj.getProperty("Unit");
            String unitName = unit.getProperty("Name").toString();

            //Шапка
            cv.clear();
            cv.put(COLUMN_TASK_ID, taskId);
            cv.put(COLUMN_ITEM_ID, itemId);
            cv.put(COLUMN_ITEM_NAME, itemName);
            cv.put(COLUMN_AX_ITEM_ID, axCode.equals("anyType{}") ? "0" : axCode);
            cv.put(COLUMN_MERCURY, mercury ? 1 : 0);
            cv.put(COLUMN_IS_WEIGHT, 0);
            cv.put(COLUMN_ACC_WITHOUT_PALLETS, accWithoutPallets ? 1 : 0);
            cv.put(COLUMN_UNIT, unitName);

            db_ins.insert(DB_TASK_ITEMS, null, cv);

            //Количество
            cv.clear();
            cv.put(COLUMN_TASK_ID, taskId);
            cv.put(COLUMN_ITEM_ID, itemId);

            // This TaskData row gets no qty, so the column stays NULL until something writes one.
            db_ins.insert(DB_TASK_DATA, null, cv);

            //Штрих-коды
            SoapObject barCodes = (SoapObject)itemObj.getProperty("BarCodes");
            for(int j = 0; j < barCodes.getPropertyCount(); j++) {
                String barCode = ((SoapPrimitive)barCodes.getProperty(j)).getValue().toString();

                cv.clear();
                cv.put(COLUMN_TASK_ID, taskId);
                cv.put(COLUMN_ITEM_ID, itemId);
                cv.put(COLUMN_BARCODE, barCode);

                db_ins.insert(DB_TASK_ITEMBARCODES,null,cv);
            }

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }
    }

    /**
     * Returns the _id of the first batch of the item whose guid1C matches, or 0. An empty guid
     * matches batches stored with an empty guid1C, such as the placeholder that fillTaskItems
     * inserts.
     */
    public int getBatchByGuid1C(String taskId, String itemId, String guid1C) {
        int ret = 0;

        String q = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ? AND %s = ?",
                COLUMN_ID,
                DB_TASK_BATCHES,
                COLUMN_TASK_ID, COLUMN_ITEM_ID, COLUMN_GUID_1C);

        Cursor c = getReadableDatabase().rawQuery(q, new String[] { taskId, itemId, guid1C });
        if (c.moveToNext())
            ret = c.getInt(c.getColumnIndex(COLUMN_ID));

        c.close();

        return ret;
    }

    /**
     * Returns the _id of the first batch of the item with this begin date, or 0. End date and type
     * are ignored.
     */
    public int getBatchByDate(String taskId, String itemId, String prodDateBegin) {
        int ret = 0;

        String q = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ? AND %s = ?",
                COLUMN_ID,
                DB_TASK_BATCHES,
                COLUMN_TASK_ID, COLUMN_ITEM_ID, COLUMN_PROD_DATE_BEGIN);

        Cursor c = getReadableDatabase().rawQuery(q, new String[] { taskId, itemId, prodDateBegin });
        if (c.moveToNext())
            ret = c.getInt(c.getColumnIndex(COLUMN_ID));

        c.close();

        return ret;
    }

    /**
     * Creates an empty None batch for a begin date and returns its _id by looking it up again by
     * that date. If an older batch has the same date, the id returned is whichever row the lookup
     * finds first. If the insert failed and no batch has that date, it returns 0.
     */
    public int createBatchByDate(String taskId, String itemId, String prodDateBegin) {
        ContentValues cv = new ContentValues();
        try {
            db_ins.beginTransaction();

            cv.clear();
            cv.put(COLUMN_TASK_ID, taskId);
            cv.put(COLUMN_ITEM_ID, itemId);
            cv.put(COLUMN_BATCHTYPE, CommonFunc.batchType2string(ComplexTypes.batchType.None));
            cv.put(COLUMN_PALLETS, "");
            cv.put(COLUMN_GUID_1C, "");
            cv.put(COLUMN_PROD_DATE_BEGIN, prodDateBegin);
            cv.put(COLUMN_PROD_DATE_END, "");
            cv.put(COLUMN_QTY, 0);
            cv.put(COLUMN_QTY_FACT, 0);
            cv.put(COLUMN_GROUP_BARCODE, "");

            db_ins.insert(DB_TASK_BATCHES, null, cv);

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }

        return getBatchByDate(taskId, itemId, prodDateBegin);
    }

    /**
     * Stores one result line per item in the list, all sharing the same two header values.
     * prodDate goes into partion and shiftNumber into partionDate, and the quantity is the item's
     * qtyFact.
     */
    public void addTaskResultRC(String taskId, String prodDate, String shiftNumber, List<ItemOnPalletObject> items) {
        ContentValues cv = new ContentValues();
        try {
            db_ins.beginTransaction();

            for (ItemOnPalletObject i : items) {
                cv.clear();
                cv.put(COLUMN_TASK_ID, taskId);
                cv.put(COLUMN_ITEM_ID, i.getItemId());
                cv.put(COLUMN_PARTION, prodDate);
                cv.put(COLUMN_PARTION_DATE, shiftNumber);
                cv.put(COLUMN_QTY, i.getQtyFact());

                db_ins.insert(DB_TASK_RESULTS, null, cv);
            }

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }
    }

    public void addTaskResultRCGroup(String taskId, String groupBarcode) {
        ContentValues cv = new ContentValues();
        // The cursor is opened before the transaction starts and closed in finally. Every planned
        // line under the group barcode becomes a result line with its pallet barcode, pallet date
        // and planned qty, so the whole group counts as scanned at once.
        Cursor groupCur = getTaskItemsByPallet(taskId, groupBarcode);

        try {
            db_ins.beginTransaction();

            while (groupCur.moveToNext()) {
                cv.clear();
                cv.put(COLUMN_TASK_ID, taskId);
                cv.put(COLUMN_ITEM_ID, groupCur.getString(groupCur.getColumnIndex(COLUMN_ITEM_ID)));
                cv.put(COLUMN_PARTION, groupCur.getString(groupCur.getColumnIndex(COLUMN_PALLET_BARCODE)));
                cv.put(COLUMN_PARTION_DATE, groupCur.getString(groupCur.getColumnIndex(COLUMN_PALLET_DATE)));
                // The quantity is read as text and bound into the double column.
                cv.put(COLUMN_QTY, groupCur.getString(groupCur.getColumnIndex(COLUMN_QTY)));

                db_ins.insert(DB_TASK_RESULTS, null, cv);
            }

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            groupCur.close();
            db_ins.endTransaction();
        }
    }

    /**
     * Per element: a TaskItems row and its barcodes are written only for a new item, and a
     * TaskData line only for a pallet not yet stored; batches follow. Scalar fields are reset for
     * each element; within one element a series that lacks a batch field keeps the previous
     * series' value.
     */
    public void fillTaskItems(String taskId, SoapObject items) {
        ContentValues cv = new ContentValues();
        try {
            db_ins.beginTransaction();
            String itemId;
            double qty;
            String itemName;
            String axCode;
            String unitName;
            boolean mercury;
            boolean isWeight;
            boolean accWithoutPallets;
            boolean itemExists;
            double unitWeight;
            Double price;
            String barcode;
            String palletDate;
            double palletWeight;
            String section;
            int sectionPriority;

            for (int i = 0; i < items.getPropertyCount(); i++){
                SoapObject item = (SoapObject)items.getProperty(i);

                // These fields are reset for every element, so a missing Unit, Amount or
                // PalletWeight yields an empty name or zero instead of the previous element's
                // value.
                unitWeight = 0.0;
                unitName = "";
                price = 0.0;
                palletWeight = 0.0;
                qty = 0.0;

                if (item.hasProperty("Unit")) {
                    SoapObject unit = (SoapObject) item.getProperty("Unit");
                    unitName = unit.getProperty("Name").toString();
                    if (unit.hasProperty("Weight"))
                        unitWeight = Double.valueOf(unit.getProperty("Weight").toString());
                }

                // Amount becomes the pallet line's planned qty; without it the line is stored with
                // 0.
                if (item.hasProperty("Amount"))
                    qty = Double.valueOf(item.getProperty("Amount").toString());

                // Date and BarCode default to empty strings, so an element without BarCode looks
                // up and stores its pallet line under an empty barcode.
                palletDate = item.hasProperty("Date") ? item.getProperty("Date").toString() : "";
                barcode = item.hasProperty("BarCode") ? item.getProperty("BarCode").toString() : "";
                if (item.hasProperty("PalletWeight"))
                    palletWeight = Double.valueOf(item.getProperty("PalletWeight").toString());

                section = item.hasProperty("Section") ? item.getProperty("Section").toString() : "";
                // Priority must parse as an integer. A missing Priority means 0, which sorts first
                // in getTaskItemsShipRC.
                sectionPriority = item.hasProperty("Priority") ? Integer.valueOf(item.getProperty("Priority").toString()) : 0;

                // An empty Price element, which arrives as "anyType{}", counts as 0.
                if (item.hasProperty("Price"))
                    price = item.getProperty("Price").toString().equals("anyType{}")
                            ? 0.0
                            : Double.valueOf(item.getProperty("Price").toString());

                if (item.hasProperty("Item")) {
                    SoapObject nomenclature = (SoapObject) item.getProperty("Item");
                    itemId = nomenclature.getProperty("Code").toString();
                    itemName = nomenclature.getProperty("Name").toString();
                    axCode = nomenclature.getProperty("AxCode").toString();
                    mercury = nomenclature.getProperty("Mercury").toString().equals("true");
                    isWeight = nomenclature.getProperty("isWeight").toString().equals("true");
                    accWithoutPallets = nomenclature.getProperty("AccWithoutPallets").toString().equals("true");
                    // itemExists stays true both when the item was already stored and when this
                    // pallet line already exists. It becomes false only when a new TaskItems row
                    // is written below.
                    itemExists = true;

                    // A match means this item is already stored under this pallet barcode, so for
                    // this element nothing is written except possibly batches.
                    Cursor temp = getItemInfo(taskId, itemId, barcode);

                    //Если такой строки на паллете ещё нет
                    if (temp.getCount() == 0) {
                        // Falls back to the item-only lookup to decide whether the TaskItems row
                        // and barcodes must be written before the pallet line is added.
                        temp.close();
                        temp = getItemInfo(taskId, itemId);

                        //если такая номенклатура уже есть, то переходим сразу к заполнению данных по паллетам
                        if (temp.getCount() == 0) {
                            //если такой номенклатуры нет на ТСД, то забиваем новую строку
                            cv.clear();
                            cv.put(COLUMN_TASK_ID, taskId);
                            cv.put(COLUMN_ITEM_ID, itemId);
                            cv.put(COLUMN_ITEM_NAME, itemName);
                            cv.put(COLUMN_AX_ITEM_ID, axCode.equals("anyType{}") ? "0" : axCode);
                            cv.put(COLUMN_UNIT, unitName);
                            cv.put(COLUMN_UNIT_WEIGHT, unitWeight);
                            cv.put(COLUMN_MERCURY, mercury ? 1 : 0);
                            cv.put(COLUMN_PRICE, price);
                            cv.put(COLUMN_IS_WEIGHT, isWeight ? 1 : 0);
                            cv.put(COLUMN_ACC_WITHOUT_PALLETS, accWithoutPallets ? 1 : 0);

                            db_ins.insert(DB_TASK_ITEMS, null, cv);

                            //Штрих-коды
                            if (nomenclature.hasProperty("BarCodes")) {
                                SoapObject barCodes = (SoapObject) nomenclature.getProperty("BarCodes");
                                for (int j = 0; j < barCodes.getPropertyCount(); j++) {
                                    String itemBarcode = ((SoapPrimitive) barCodes.getProperty(j)).getValue().toString();

                                    cv.clear();
                                    cv.put(COLUMN_TASK_ID, taskId);
                                    cv.put(COLUMN_ITEM_ID, itemId);
                                    cv.put(COLUMN_BARCODE, itemBarcode);

                                    db_ins.insert(DB_TASK_ITEMBARCODES, null, cv);
                                }
                            }

                            // Marks the item as new, so the placeholder batch below is inserted
                            // for it.
                            itemExists = false;
                        }

                        //Данные по паллете
                        cv.clear();
                        cv.put(COLUMN_TASK_ID, taskId);
                        cv.put(COLUMN_ITEM_ID, itemId);
                        cv.put(COLUMN_QTY, qty);
                        cv.put(COLUMN_PALLET_BARCODE, barcode);
                        cv.put(COLUMN_PALLET_DATE, palletDate);
                        cv.put(COLUMN_PALLET_WEIGHT, palletWeight);
                        cv.put(COLUMN_SECTION_NAME, section);
                        cv.put(COLUMN_SECTION_PRIORITY, sectionPriority);

                        db_ins.insert(DB_TASK_DATA, null, cv);
                    }
                    temp.close();
                }
                else {
                    // An element without Item files its batches under an empty item id. Since it
                    // is not mercury, it also gets the placeholder batch.
                    itemId = "";
                    mercury = false;
                    itemExists = false;
                }

                //работаем с данными по партиям
                if (item.hasProperty("BatchList"))
                {
                    cv.clear();
                    cv.put(COLUMN_TASK_ID, taskId);
                    cv.put(COLUMN_ITEM_ID, itemId);
                    cv.put(COLUMN_BATCHTYPE, CommonFunc.batchType2string(ComplexTypes.batchType.None));
                    cv.put(COLUMN_PALLETS, "");
                    cv.put(COLUMN_GUID_1C, "");
                    cv.put(COLUMN_PROD_DATE_BEGIN, "");
                    cv.put(COLUMN_PROD_DATE_END, "");
                    cv.put(COLUMN_QTY, 0);
                    cv.put(COLUMN_QTY_FACT, 0);
                    cv.put(COLUMN_GROUP_BARCODE, "");

                    // A new non-mercury item gets one None batch with no dates and zero
                    // quantities. getBatchByGuid1C finds this row by its empty guid1C, so a later
                    // series whose guid is empty is not stored separately.
                    if (!mercury && !itemExists)
                        db_ins.insert(DB_TASK_BATCHES, null, cv);

                    String guid = "";
                    String batchType = CommonFunc.batchType2string(ComplexTypes.batchType.None);
                    String pallets = "";
                    String prodDateBegin = "";
                    String prodDateEnd = "";
                    double batchQty = 0.0;
                    double batchFactQty = 0.0;

                    SoapObject batches = (SoapObject)item.getProperty("BatchList");
                    for (int j = 0; j < batches.getPropertyCount(); j++){
                        SoapObject tb = (SoapObject)batches.getProperty(j);

                        if (tb.hasProperty("GUID1C"))
                            guid = tb.getProperty("GUID1C").toString();

                        if (tb.hasProperty("BatchType"))
                            batchType = tb.getProperty("BatchType").toString();

                        if (tb.hasProperty("Pallets")) pallets = tb.getProperty("Pallets").toString();
                        if (tb.hasProperty("ProdDateBegin")) prodDateBegin = tb.getProperty("ProdDateBegin").toString();
                        if (tb.hasProperty("ProdDateEnd")) prodDateEnd = tb.getProperty("ProdDateEnd").toString();
                        if (tb.hasProperty("Amount")) batchQty = Double.parseDouble(tb.getProperty("Amount").toString());
                        if (tb.hasProperty("AmountFact")) batchFactQty = Double.parseDouble(tb.getProperty("AmountFact").toString());

                        //Проверяем по guid1C - есть такая серия или нет
                        //если нет, то добавляем в списке
                        int batchRowId = getBatchByGuid1C(taskId, itemId, guid);
                        // Series are deduplicated by guid1C, so reloading the same task adds only
                        // the series not stored yet.
                        if (batchRowId == 0) {
                            cv.clear();
                            cv.put(COLUMN_TASK_ID, taskId);
                            cv.put(COLUMN_ITEM_ID, itemId);
                            cv.put(COLUMN_BATCHTYPE, batchType);
                            cv.put(COLUMN_PALLETS, pallets.equals("anyType{}") ? "" : pallets);
                            cv.put(COLUMN_GUID_1C, guid);
                            cv.put(COLUMN_PROD_DATE_BEGIN, prodDateBegin);
                            cv.put(COLUMN_PROD_DATE_END, prodDateEnd);
                            cv.put(COLUMN_QTY, batchQty);
                            cv.put(COLUMN_QTY_FACT, batchFactQty);
                            cv.put(COLUMN_GROUP_BARCODE, "");

                            db_ins.insert(DB_TASK_BATCHES, null, cv);
                        }
                    }
                }
            }

            // Status 2 is written in the same transaction. A load that throws therefore leaves the
            // task at its previous status, with no partial rows.
            cv.clear();
            cv.put(COLUMN_STATUS, 2);
            db_ins.update(DB_TASKS, cv, "taskId = ?", new String[] { taskId });

            db_ins.setTransactionSuccessful();
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }
        finally {
            db_ins.endTransaction();
        }
    }

    /**
     * Validates a scan and records it, returning an empty string on success or an error message.
     * Checks run in this order. The item must belong to the task. The pallet must not already hold
     * another item's result. Except for ShipRC, all results on the pallet must share palletDate.
     * For a child task, the parent's planned lines for the pallet must hold only this item and,
     * except for ShipRC, the same date. The insert runs without an explicit transaction.
     */
    public String addTaskResult(String taskId, String itemId, String pallet, String palletDate, double qty, ComplexTypes.taskType docType) {
        //Проверка: номенклатуры из задания или нет
        Cursor itemCur = getItemInfo(taskId, itemId);
        boolean itemNotInTask = itemCur.getCount() == 0;
        itemCur.close();
        if (itemNotInTask)
            return applCtx.getString(R.string.err_item_not_from_task);

        //Проверка 1
        //Паллета уже забрана с другой номенкратурой
        String result = findItemOnPalletByResults(taskId, pallet, itemId);
        if (!result.equals(""))
            return String.format(applCtx.getString(R.string.err_pallet_is_taken), pallet, result);

        //Проверка: даты выработки всех забираемых поддонов должны быть одинаковыми
        if (docType != ComplexTypes.taskType.ShipRC && !checkPalletDateByResult(taskId, pallet, palletDate))
            return String.format(applCtx.getString(R.string.err_pallet_with_other_date), pallet);

        //Проверки 2, 3 - продолжение - уже по родительскому заданию
        //- паллета забрана с родительского задания с другой номенклатурой
        //- даты выработки не совпадают с датами выработки с родительского задания

        String relatedTaskId = getParentTask(taskId);
        // An empty parent id means a top-level task, so the two parent checks are skipped.
        if (!relatedTaskId.equals("")) {
            //Проверка 2
            result = findItemOnPalletByData(relatedTaskId, pallet, itemId);
            if (!result.equals(""))
                return String.format(applCtx.getString(R.string.err_pallet_is_taken_in_related_task), pallet, result);

            //Проверка 3
            if (docType != ComplexTypes.taskType.ShipRC && !checkPalletDateByData(relatedTaskId, pallet, palletDate))
                return String.format(applCtx.getString(R.string.err_pallet_with_other_date_in_related_task), pallet);
        }

        ContentValues cv = new ContentValues();
        try {
            cv.clear();
            cv.put(COLUMN_TASK_ID, taskId);
            cv.put(COLUMN_ITEM_ID, itemId);
            cv.put(COLUMN_PARTION, pallet);
            // An empty palletDate leaves partionDate NULL instead of storing an empty string.
            if (!palletDate.equals(""))
                cv.put(COLUMN_PARTION_DATE, palletDate);
            cv.put(COLUMN_QTY, qty);

            db_ins.insert(DB_TASK_RESULTS,null,cv);

            // For ShipPK, the item's first TaskData row also has its qty raised by the scanned
            // amount, so that row must exist. delTaskResultLine subtracts the amount again.
            if (docType == ComplexTypes.taskType.ShipPK) {
                //Для номенклатуры в заданиии
                //Пересчитываем количество отсканированного
                Cursor temp = getFromTaskData(taskId, itemId);
                temp.moveToNext();
                double currentQty = temp.getDouble(temp.getColumnIndex(COLUMN_QTY));
                temp.close();

                cv.clear();
                cv.put(COLUMN_QTY, currentQty + qty);

                db_ins.update(DB_TASK_DATA,cv, "taskId = ? AND itemId = ?", new String[] { taskId, itemId });
            }

            return "";
        }
        catch(android.database.SQLException ex) {
            // Only SQLException becomes a message. The insert and the ShipPK update are separate
            // statements, so the insert stays if the update fails.
            return String.format(applCtx.getString(R.string.error), ex.getMessage());
        }
    }

    /**
     * Deletes a result line by its _id. For ShipPK it first subtracts the line's qty from the
     * item's TaskData qty, undoing what addTaskResult added: a stored 10 with a line of 4 becomes
     * 6. In that case the line must exist and join to TaskItems, because the cursor is read
     * without a check.
     */
    public boolean delTaskResultLine(String rowId, ComplexTypes.taskType docType) {

        if (docType == ComplexTypes.taskType.ShipPK) {
            //Для ПК тут же скорректируем количество отсканированного
            Cursor temp = getFromTaskResult(rowId);
            temp.moveToNext();
            String itemId = temp.getString(temp.getColumnIndex(COLUMN_ITEM_ID));
            String taskId = temp.getString(temp.getColumnIndex(COLUMN_TASK_ID));
            double qty = temp.getDouble(temp.getColumnIndex(COLUMN_QTY));
            temp.close();

            temp = getFromTaskData(taskId, itemId);
            temp.moveToNext();
            double currentQty = temp.getDouble(temp.getColumnIndex(COLUMN_QTY));
            temp.close();

            ContentValues cv = new ContentValues();
            cv.clear();
            cv.put(COLUMN_QTY, currentQty - qty);

            // The value is the stored qty minus the line's qty, written to every TaskData row of
            // the item.
            db_ins.update(DB_TASK_DATA,cv, "taskId = ? AND itemId = ?", new String[] { taskId, itemId });
        }

        String q = String.format("DELETE FROM %s WHERE %s = ?",
                DB_TASK_RESULTS,
                COLUMN_ID);

        try {
            db_ins.execSQL(q, new String[] { rowId });
        }
        catch (android.database.SQLException ex) {
            ex.printStackTrace();
        }

        // Returns true even when the delete throws, because the SQLException is only printed.
        return true;
    }

    //endregion
}
