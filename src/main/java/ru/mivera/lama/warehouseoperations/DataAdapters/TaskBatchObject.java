/*
 * Represents one batch line of a task: task and item identity, unit, batch type, pallets, guid1C,
 * a production date range, planned and actual quantities, a date interval and a group barcode.
 * fromCursor builds it from the cursor's current row. Afterwards the object is read-only, since
 * every field is private and only getters are exposed. Dates and pallets stay as text, and no
 * value is parsed or checked.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.database.Cursor;

public class TaskBatchObject {

    private int id;
    private String taskId;
    private String itemId;
    private String itemName;
    private String unit;
    private String batchType;
    private String pallets;
    private String guid1C;
    private String prodDateBegin;
    private String prodDateEnd;
    /**
     * Planned quantity, read as a double; it is 0 when the column is absent.
     */
    private double qty;
    /**
     * Actual quantity, independent of qty; nothing here compares or totals the two.
     */
    private double qtyFact;
    private String dateInterval;
    private String groupBarcode;

    /**
     * Arguments are stored as given, with no checks, so null strings pass through unchanged.
     */
    public TaskBatchObject(int id, String taskId, String itemId, String itemName, String unit, String batchType, String pallets, String guid1C, String prodDateBegin, String prodDateEnd, double qty, double qtyFact, String dateInterval, String groupBarcode) {
        this.id = id;
        this.taskId = taskId;
        this.itemId = itemId;
        this.itemName = itemName;
        this.unit = unit;
        this.batchType = batchType;
        this.pallets = pallets;
        this.guid1C = guid1C;
        this.prodDateBegin = prodDateBegin;
        this.prodDateEnd = prodDateEnd;
        this.qty = qty;
        this.qtyFact = qtyFact;
        this.dateInterval = dateInterval;
        this.groupBarcode = groupBarcode;
    }

    public int getId() {
        return id;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getUnit() {
        return unit;
    }

    public String getBatchType() {
        return batchType;
    }

    public String getPallets() {
        return pallets;
    }

    public String getGuid1C() {
        return guid1C;
    }

    public String getProdDateBegin() {
        return prodDateBegin;
    }

    public String getProdDateEnd() {
        return prodDateEnd;
    }

    public double getQty() {
        return qty;
    }

    public double getQtyFact() {
        return qtyFact;
    }

    public String getDateInterval() {
        return dateInterval;
    }

    public String getGroupBarcode() {
        return groupBarcode;
    }

    /**
     * Reads only the row the cursor is currently on and leaves its position unchanged, so the
     * caller must position it first. getColumnIndex returns -1 when the query did not select a
     * column. An absent _id, qty or qtyFact then falls back to 0, and any absent text column to an
     * empty string. For example, a query selecting only _id and itemName yields empty strings
     * elsewhere and quantities of 0.0.
     */
    public static TaskBatchObject fromCursor(Cursor c)
    {
        // Each ternary looks up the same name twice, once to test presence and once to read. The
        // values must follow the fourteen-parameter constructor order exactly, with the two
        // quantities after prodDateEnd.
        return (
                new TaskBatchObject(
                        c.getColumnIndex("_id") != -1 ? c.getInt(c.getColumnIndex("_id")) : 0,
                        c.getColumnIndex("taskId") != -1 ? c.getString(c.getColumnIndex("taskId")) : "",
                        c.getColumnIndex("itemId") != -1 ? c.getString(c.getColumnIndex("itemId")) : "",
                        c.getColumnIndex("itemName") != -1 ? c.getString(c.getColumnIndex("itemName")) : "",
                        c.getColumnIndex("unit") != -1 ? c.getString(c.getColumnIndex("unit")) : "",
                        c.getColumnIndex("batchType") != -1 ? c.getString(c.getColumnIndex("batchType")) : "",
                        c.getColumnIndex("pallets") != -1 ? c.getString(c.getColumnIndex("pallets")) : "",
                        c.getColumnIndex("guid1C") != -1 ? c.getString(c.getColumnIndex("guid1C")) : "",
                        c.getColumnIndex("prodDateBegin") != -1 ? c.getString(c.getColumnIndex("prodDateBegin")) : "",
                        c.getColumnIndex("prodDateEnd") != -1 ? c.getString(c.getColumnIndex("prodDateEnd")) : "",
                        c.getColumnIndex("qty") != -1 ? c.getDouble(c.getColumnIndex("qty")) : 0,
                        c.getColumnIndex("qtyFact") != -1 ? c.getDouble(c.getColumnIndex("qtyFact")) : 0,
                        c.getColumnIndex("dateInterval") != -1 ? c.getString(c.getColumnIndex("dateInterval")) : "",
                        c.getColumnIndex("groupBarcode") != -1 ? c.getString(c.getColumnIndex("groupBarcode")) : ""
                )
        );
    }
}
