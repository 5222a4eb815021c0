/*
 * Turns one task row from a database cursor into an immutable value object. It carries the task's
 * identifiers, status, type string, document fields, parties, locations and transport data.
 * fromCursor does the mapping and the getters hand the values out. TasksAdapter builds one per
 * bound row and reads its type to choose how the row is worded. Several fields are filled from
 * columns with different names, so the query's column names and this mapping must change together.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.database.Cursor;

public class TaskObject {
    /**
     * Local row id from the "_id" column. taskId is a separate string, and it is the value
     * TasksAdapter passes to its database lookups.
     */
    private int id;
    private String taskId;
    private String description;
    /**
     * Integer status, read as it is stored; nothing in this class interprets it.
     */
    private int status;
    /**
     * Raw type string. TasksAdapter converts it with CommonFunc.string1C2type to pick the row's
     * wording and its started check.
     */
    private String type;
    /**
     * Filled from the "docNumber" column, not from a column named pickupNumber.
     */
    private String pickupNumber;
    /**
     * Filled from the "docDateStr" column and kept as text; no date parsing happens here.
     */
    private String docDate;
    private String number;
    private int createdOnScanner;
    private String consignee;
    /**
     * Filled from the "docBarcode" column.
     */
    private String taskBarcode;
    private String inventLocation;
    private String relatedTask;
    private String warehouse;
    private String consignor;
    private String transportNumber;
    private String fromName;
    private String toName;
    private String transportNumberName;
    private String loadGuid;
    /**
     * Read with getLong from the column of the same name. It is 0 when the query does not select
     * that column.
     */
    private long lastTaskDoneDateTime;

    /**
     * Takes all twenty-one values in order and stores them unchanged. Here its only caller is
     * fromCursor, which applies the column defaults before calling it.
     */
    public TaskObject(int id,
                      String taskId,
                      String description,
                      int status,
                      String type,
                      String pickupNumber,
                      String docDate,
                      String number,
                      int createdOnScanner,
                      String consignee,
                      String taskBarcode,
                      String inventLocation,
                      String relatedTask,
                      String warehouse,
                      String consignor,
                      String transportNumber,
                      String fromName,
                      String toName,
                      String transportNumberName,
                      String loadGuid,
                      long lastTaskDoneDateTime) {
        this.id = id;
        this.taskId = taskId;
        this.description = description;
        this.status = status;
        this.type = type;
        this.pickupNumber = pickupNumber;
        this.docDate = docDate;
        this.number = number;
        this.createdOnScanner = createdOnScanner;
        this.consignee = consignee;
        this.taskBarcode = taskBarcode;
        this.inventLocation = inventLocation;
        this.relatedTask = relatedTask;
        this.warehouse = warehouse;
        this.consignor = consignor;
        this.transportNumber = transportNumber;
        this.fromName = fromName;
        this.toName = toName;
        this.transportNumberName = transportNumberName;
        this.loadGuid = loadGuid;
        this.lastTaskDoneDateTime = lastTaskDoneDateTime;
    }

    public int getId() {
        return id;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getPickupNumber() {
        return pickupNumber;
    }

    public String getDocDate() {
        return docDate;
    }

    public String getNumber() {
        return number;
    }

    public int getCreatedOnScanner() {
        return createdOnScanner;
    }

    public String getConsignee() {
        return consignee;
    }

    public String getTaskBarcode() {
        return taskBarcode;
    }

    public String getInventLocation() {
        return inventLocation;
    }

    public String getRelatedTask() {
        return relatedTask;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public String getConsignor() {
        return consignor;
    }

    public String getTransportNumber() {
        return transportNumber;
    }

    public String getFromName() {
        return fromName;
    }

    public String getToName() {
        return toName;
    }

    public String getTransportNumberName() {
        return transportNumberName;
    }

    public String getLoadGuid() {
        return loadGuid;
    }

    public long getLastTaskDoneDateTime() {
        return lastTaskDoneDateTime;
    }

    /**
     * Reads the cursor's current row without moving or closing it, so the caller positions the
     * cursor first. The cursor must be non-null, because getColumnIndex is called on it directly.
     * Each field takes its listed column, or "" or 0 when the query lacks that column. So a query
     * selecting only _id, taskId, type and description still builds an object, with every other
     * text field empty. The arguments must stay in the constructor's exact order: most of them are
     * Strings, so a swap would still compile and silently put data in the wrong field.
     */
    public static TaskObject fromCursor (Cursor curs) {
        TaskObject to = new TaskObject(
                (curs.getColumnIndex("_id") != -1 ?
                        curs.getInt(curs.getColumnIndex("_id")) : 0),
                (curs.getColumnIndex("taskId") != -1 ?
                        curs.getString(curs.getColumnIndex("taskId")) : ""),
                (curs.getColumnIndex("description") != -1 ?
                        curs.getString(curs.getColumnIndex("description")) : ""),
                (curs.getColumnIndex("status") != -1 ?
                        curs.getInt(curs.getColumnIndex("status")) : 0),
                (curs.getColumnIndex("type") != -1 ?
                        curs.getString(curs.getColumnIndex("type")) : ""),
                (curs.getColumnIndex("docNumber") != -1 ?
                        curs.getString(curs.getColumnIndex("docNumber")) : ""),
                (curs.getColumnIndex("docDateStr") != -1 ?
                        curs.getString(curs.getColumnIndex("docDateStr")) : ""),
                (curs.getColumnIndex("number") != -1 ?
                        curs.getString(curs.getColumnIndex("number")) : ""),
                (curs.getColumnIndex("createdOnScanner") != -1 ?
                        curs.getInt(curs.getColumnIndex("createdOnScanner")) : 0),
                (curs.getColumnIndex("consignee") != -1 ?
                        curs.getString(curs.getColumnIndex("consignee")) : ""),
                (curs.getColumnIndex("docBarcode") != -1 ?
                        curs.getString(curs.getColumnIndex("docBarcode")) : ""),
                (curs.getColumnIndex("inventLocation") != -1 ?
                        curs.getString(curs.getColumnIndex("inventLocation")) : ""),
                (curs.getColumnIndex("relatedTask") != -1 ?
                        curs.getString(curs.getColumnIndex("relatedTask")) : ""),
                (curs.getColumnIndex("warehouse") != -1 ?
                        curs.getString(curs.getColumnIndex("warehouse")) : ""),
                (curs.getColumnIndex("consignor") != -1 ?
                        curs.getString(curs.getColumnIndex("consignor")) : ""),
                (curs.getColumnIndex("transportNumber") != -1 ?
                        curs.getString(curs.getColumnIndex("transportNumber")) : ""),
                (curs.getColumnIndex("fromName") != -1 ?
                        curs.getString(curs.getColumnIndex("fromName")) : ""),
                (curs.getColumnIndex("toName") != -1 ?
                        curs.getString(curs.getColumnIndex("toName")) : ""),
                (curs.getColumnIndex("transportNumberName") != -1 ?
                        curs.getString(curs.getColumnIndex("transportNumberName")) : ""),
                (curs.getColumnIndex("loadGuid") != -1 ?
                        curs.getString(curs.getColumnIndex("loadGuid")) : ""),
                (curs.getColumnIndex("lastTaskDoneDateTime") != -1 ?
                        curs.getLong(curs.getColumnIndex("lastTaskDoneDateTime")) : 0)
        );

        return to;
    }
}
