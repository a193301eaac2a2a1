// Stand-in for the host platform: one data row; nested rows are referenced rows, lists are collections.
package kd.bos.dataentity.entity;

import java.util.List;
import java.util.Map;

public class DynamicObject {
    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    /** Follows dotted paths such as org.name through referenced rows. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            DynamicObject reference = getDynamicObject(path.substring(0, dot));
            return reference == null ? null : reference.get(path.substring(dot + 1));
        }
        Object value = values.get(path);
        if (value instanceof Map) {
            return new DynamicObject((Map<String, Object>) value);
        }
        if (value instanceof List) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (Object row : (List<?>) value) {
                collection.add(new DynamicObject((Map<String, Object>) row));
            }
            return collection;
        }
        return value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public Object getPkValue() {
        return values.get("id");
    }
}
