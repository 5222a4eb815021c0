// Small stand-in for the ksoap2 client library, written for this project
// (only the members the app calls).
package org.ksoap2.serialization;

import java.util.Objects;

/** A text-only element of a reply. */
public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SoapPrimitive && Objects.equals(value, ((SoapPrimitive) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
