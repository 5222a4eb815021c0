/*
 * Holds one dictionary row with an integer id, a name, a guid1C value and a type, built from the
 * cursor's current row by fromCursor. All fields are set once in the constructor and only read
 * afterwards.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.database.Cursor;

public class DictObject {

    private int id;
    private String name;
    private String guid1C;
    private String type;

    public DictObject(int id, String name, String guid1C, String type) {
        this.id = id;
        this.name = name;
        this.guid1C = guid1C;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGuid1C() { return guid1C; }

    public String getType() {
        return type;
    }

    /**
     * Reads the row the cursor is already on without moving it. getColumnIndex gives -1 for an
     * absent column, so a missing _id becomes 0 and any missing text column becomes an empty
     * string.
     */
    public static DictObject fromCursor(Cursor c)
    {
        return (
            new DictObject(
                c.getColumnIndex("_id") != -1 ? c.getInt(c.getColumnIndex("_id")) : 0,
                c.getColumnIndex("name") != -1 ? c.getString(c.getColumnIndex("name")) : "",
                c.getColumnIndex("guid1C") != -1 ? c.getString(c.getColumnIndex("guid1C")) : "",
                c.getColumnIndex("type") != -1 ? c.getString(c.getColumnIndex("type")) : ""
            )
        );
    }
}
