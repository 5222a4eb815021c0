// Small stand-in for the ksoap2 client library, written for this project
// (only the members the app calls).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** An element with an ordered list of named properties; names may repeat. */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo p = new PropertyInfo();
        p.setName(name);
        p.setValue(value);
        return addProperty(p);
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    /** Value of the first property with this name. */
    public Object getProperty(String name) {
        PropertyInfo p = find(name);
        if (p == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return p.getValue();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public int getPropertyCount() {
        return properties.size();
    }

    /** The property itself (name and value) at this index. */
    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo p : properties) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo p : properties) {
            sb.append(p.getName()).append('=').append(p.getValue()).append("; ");
        }
        return sb.append('}').toString();
    }
}
