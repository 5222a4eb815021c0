/*
 * Holds one task result row read from a cursor: a row id, an item id, a partion string with its
 * date, a quantity, and the item's name and unit. fromCursor builds it, and the getters return the
 * values unchanged.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.database.Cursor;

public class TaskResultObject {
        private int id;
        private String itemId;
        private String partion;
        private String partionDate;
        /**
         * Named itemQty here, but it is filled from the constructor's qty parameter and the "qty"
         * column, and getQty returns it.
         */
        private double itemQty;
        private String itemName;
        private String unit;

        public TaskResultObject(int id,
                                String itemId,
                                String partion,
                                String partionDate,
                                double qty,
                                String itemName,
                                String unit) {
            this.id = id;
            this.itemId = itemId;
            this.partion = partion;
            this.partionDate = partionDate;
            this.itemQty = qty;
            this.itemName = itemName;
            this.unit = unit;
        }

        public int getId() {
            return id;
        }

        public String getItemId() {
            return itemId;
        }

        public String getPartion() {
            return partion;
        }

        public String getPartionDate() {
            return partionDate;
        }

        public double getQty() {
            return itemQty;
        }

        public String getItemName() {
            return itemName;
        }

        public String getUnit() {
            return unit;
        }

        /**
         * Maps the cursor's current row without moving or closing it. The cursor must be non-null,
         * because it is used directly. A missing column yields "" for text or 0 for numbers. For
         * instance, a query without partionDate gives an object whose getPartionDate returns an
         * empty string.
         */
        public static TaskResultObject fromCursor (Cursor c) {
            TaskResultObject to = new TaskResultObject(
                (c.getColumnIndex("_id") != -1 ?
                    c.getInt(c.getColumnIndex("_id")) : 0),
                (c.getColumnIndex("itemId") != -1 ?
                    c.getString(c.getColumnIndex("itemId")) : ""),
                (c.getColumnIndex("partion") != -1 ?
                    c.getString(c.getColumnIndex("partion")) : ""),
                (c.getColumnIndex("partionDate") != -1 ?
                    c.getString(c.getColumnIndex("partionDate")) : ""),
                (c.getColumnIndex("qty") != -1 ?
                    c.getDouble(c.getColumnIndex("qty")) : 0),
                (c.getColumnIndex("itemName") != -1 ?
                    c.getString(c.getColumnIndex("itemName")) : ""),
                (c.getColumnIndex("unit") != -1 ?
                    c.getString(c.getColumnIndex("unit")) : "")
            );

            return to;
        }
}
