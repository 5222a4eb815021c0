// Small stand-in for the ksoap2 client library, written for this project
// (only the members the app calls).
package org.ksoap2.serialization;

/** A named value of a SoapObject. The type is informational only. */
public class PropertyInfo {
    private String name;
    private Object value;
    private Object type;

    public PropertyInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
