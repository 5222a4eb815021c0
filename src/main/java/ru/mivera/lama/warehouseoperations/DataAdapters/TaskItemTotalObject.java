/*
 * Carries one item line of a task as read from a database cursor. It holds a row id, the item's
 * id, name and unit, a pallet barcode and date, planned and actual quantities, and three integer
 * values: mercury, isWeight and accWithoutPallets. Objects are built once, through fromCursor or
 * the constructor. Their values are exposed only through getters, so nothing changes after
 * creation.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.database.Cursor;

public class TaskItemTotalObject {
    private int id;
    private String itemId;
    private String itemName;
    private String unit;
    private String palletBarcode;
    private String palletDate;
    private double qtyPlan;
    private double qtyFact;
    /**
     * This field and the two below it are kept as plain ints, exactly as read from their columns.
     * No boolean conversion happens here, so callers compare them against the stored numbers
     * themselves.
     */
    private int mercury;
    private int isWeight;
    private int accWithoutPallets;

    public TaskItemTotalObject(int id,
                               String itemId,
                               String itemName,
                               String unit,
                               String palletBarcode,
                               String palletDate,
                               double qtyPlan,
                               double qtyFact,
                               int mercury,
                               int isWeight,
                               int accWithoutPallets) {
        this.id = id;
        this.itemId = itemId;
        this.itemName = itemName;
        this.unit = unit;
        this.palletBarcode = palletBarcode;
        this.palletDate = palletDate;
        this.qtyPlan = qtyPlan;
        this.qtyFact = qtyFact;
        this.mercury = mercury;
        this.isWeight = isWeight;
        this.accWithoutPallets = accWithoutPallets;
    }

    public int getId() {
        return id;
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

    public String getPalletBarcode() {
        return palletBarcode;
    }

    public String getPalletDate() {
        return palletDate;
    }

    public double getQtyPlan() {
        return qtyPlan;
    }

    public double getQtyFact() {
        return qtyFact;
    }

    public int getMercury() {
        return mercury;
    }

    public int getIsWeight() {
        return isWeight;
    }

    public int getAccWithoutPallets() {
        return accWithoutPallets;
    }

    /**
     * Maps the cursor's current row to an object without moving or closing the cursor. A null
     * cursor returns null. The row id comes from the "_id" column, and every other field comes
     * from the column of the same name. A column missing from the query gives "" for text and 0
     * for numbers. For example, a query selecting only _id and itemId yields an object with
     * qtyPlan 0 and an empty palletBarcode.
     */
    public static TaskItemTotalObject fromCursor(Cursor curs) {
        if (curs == null) return null;

        TaskItemTotalObject to = new TaskItemTotalObject(
                (curs.getColumnIndex("_id") != -1 ?
                        curs.getInt(curs.getColumnIndex("_id")) : 0),
                (curs.getColumnIndex("itemId") != -1 ?
                        curs.getString(curs.getColumnIndex("itemId")) : ""),
                (curs.getColumnIndex("itemName") != -1 ?
                        curs.getString(curs.getColumnIndex("itemName")) : ""),
                (curs.getColumnIndex("unit") != -1 ?
                        curs.getString(curs.getColumnIndex("unit")) : ""),
                (curs.getColumnIndex("palletBarcode") != -1 ?
                        curs.getString(curs.getColumnIndex("palletBarcode")) : ""),
                (curs.getColumnIndex("palletDate") != -1 ?
                        curs.getString(curs.getColumnIndex("palletDate")) : ""),
                (curs.getColumnIndex("qtyPlan") != -1 ?
                        curs.getDouble(curs.getColumnIndex("qtyPlan")) : 0),
                (curs.getColumnIndex("qtyFact") != -1 ?
                        curs.getDouble(curs.getColumnIndex("qtyFact")) : 0),
                (curs.getColumnIndex("mercury") != -1 ?
                        curs.getInt(curs.getColumnIndex("mercury")) : 0),
                (curs.getColumnIndex("isWeight") != -1 ?
                        curs.getInt(curs.getColumnIndex("isWeight")) : 0),
                (curs.getColumnIndex("accWithoutPallets") != -1 ?
                        curs.getInt(curs.getColumnIndex("accWithoutPallets")) : 0)
        );

        return to;
    }

}
