/*
 * Describes one item of a task: task and item ids, name, axItemId, unit, unit weight, and an
 * accWithoutPallets value stored as an int. Unlike DictObject and TaskBatchObject, fromCursor here
 * takes a whole cursor and builds from its first row only. It returns null when there is nothing
 * to read.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.database.Cursor;

public class TaskItemObject {

    private int id;
    private String taskId;
    private String itemId;
    private String itemName;
    private String axItemId;
    private String unit;
    /**
     * A boxed Double; fromCursor always fills it, with 0.0 when the column is absent.
     */
    private Double unitWeight;
    private int accWithoutPallets;


    public TaskItemObject(int id, String taskId, String itemId, String itemName, String axItemId, String unit, Double unitWeight, int accWithoutPallets) {
        this.id = id;
        this.taskId = taskId;
        this.itemId = itemId;
        this.itemName = itemName;
        this.axItemId = axItemId;
        this.unit = unit;
        this.unitWeight = unitWeight;
        this.accWithoutPallets = accWithoutPallets;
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

    public String getItemName() { return itemName; }

    public String getAxItemId() {
        return axItemId;
    }

    public String getUnit() {
        return unit;
    }

    public Double getUnitWeight() {return unitWeight;  }

    public int getAccWithoutPallets() { return accWithoutPallets; }

    /**
     * Returns null for a null or empty cursor, so callers must check the result before use.
     */
    public static TaskItemObject fromCursor(Cursor c)
    {
        TaskItemObject taskItem = null;
        if (c != null && c.getCount() != 0)
        {
            // Moves the cursor to its first row whatever its previous position, a side effect the
            // caller can observe. Any later rows are ignored.
            c.moveToFirst();
            // Missing columns fall back to 0, 0.0 or an empty string, matching the other
            // fromCursor readers.
            taskItem = new TaskItemObject(
                    c.getColumnIndex("_id") != -1 ? c.getInt(c.getColumnIndex("_id")) : 0,
                    c.getColumnIndex("taskId") != -1 ? c.getString(c.getColumnIndex("taskId")) : "",
                    c.getColumnIndex("itemId") != -1 ? c.getString(c.getColumnIndex("itemId")) : "",
                    c.getColumnIndex("itemName") != -1 ? c.getString(c.getColumnIndex("itemName")) : "",
                    c.getColumnIndex("axItemId") != -1 ? c.getString(c.getColumnIndex("axItemId")) : "",
                    c.getColumnIndex("unit") != -1 ? c.getString(c.getColumnIndex("unit")) : "",
                    c.getColumnIndex("unitWeight") != -1 ? c.getDouble(c.getColumnIndex("unitWeight")) : 0.0,
                    c.getColumnIndex("accWithoutPallets") != -1 ? c.getInt(c.getColumnIndex("accWithoutPallets")) : 0
            );
        }
        return taskItem;
    }

}
