/*
 * Holds one task item line read from a database cursor: the item's id, name and unit, its planned
 * and actual quantities, and a section name with an integer priority. Once built the values never
 * change. fromCursor turns a row into an object, and the getters return exactly what it stored.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.database.Cursor;

public class TaskItemShipRCObject {
    private String itemId;
    private String itemName;
    private String unit;
    private double qtyPlan;
    private double qtyFact;
    private String sectionName;
    private int sectionPriority;

    public TaskItemShipRCObject(String itemId,
                                String itemName,
                                String unit,
                                double qtyPlan,
                                double qtyFact,
                                String sectionName,
                                int sectionPriority){
        this.itemId = itemId;
        this.itemName = itemName;
        this.unit = unit;
        this.qtyPlan = qtyPlan;
        this.qtyFact = qtyFact;
        this.sectionName = sectionName;
        this.sectionPriority = sectionPriority;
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

    public double getQtyPlan() {
        return qtyPlan;
    }

    public double getQtyFact() {
        return qtyFact;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getSectionPriority() {
        return sectionPriority;
    }

    /**
     * Reads the row the cursor is currently on. The caller must position the cursor first, and
     * this method neither moves nor closes it. A null cursor returns null. A column the query did
     * not select gets a default instead of failing: an empty string for text and 0 for numbers. So
     * a query without qtyFact yields an object whose getQtyFact returns 0.
     */
    public static TaskItemShipRCObject fromCursor (Cursor curs) {
        if (curs == null) return null;

        TaskItemShipRCObject to = new TaskItemShipRCObject(
                (curs.getColumnIndex("itemId") != -1 ?
                        curs.getString(curs.getColumnIndex("itemId")) : ""),
                (curs.getColumnIndex("itemName") != -1 ?
                        curs.getString(curs.getColumnIndex("itemName")) : ""),
                (curs.getColumnIndex("unit") != -1 ?
                        curs.getString(curs.getColumnIndex("unit")) : ""),
                (curs.getColumnIndex("qtyPlan") != -1 ?
                        curs.getDouble(curs.getColumnIndex("qtyPlan")) : 0),
                (curs.getColumnIndex("qtyFact") != -1 ?
                        curs.getDouble(curs.getColumnIndex("qtyFact")) : 0),
                (curs.getColumnIndex("sectionName") != -1 ?
                        curs.getString(curs.getColumnIndex("sectionName")) : ""),
                (curs.getColumnIndex("sectionPriority") != -1 ?
                        curs.getInt(curs.getColumnIndex("sectionPriority")) : 0)

        );

        return to;
    }
}
