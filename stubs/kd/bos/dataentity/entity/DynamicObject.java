// Stand-in for the Kingdee Cosmic platform's data row: property values by key, dotted reads through references, "x_id" for a reference's id.
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private static final String ID_SUFFIX = "_id";

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** 已赋值的属性 */
    public Set<String> getProperties() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (!values.containsKey(key) && key.endsWith(ID_SUFFIX)) {
            Object ref = values.get(key.substring(0, key.length() - ID_SUFFIX.length()));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : ref;
        }
        return values.get(key);
    }

    public void set(String key, Object value) {
        if (!values.containsKey(key) && key.endsWith(ID_SUFFIX)) {
            String refKey = key.substring(0, key.length() - ID_SUFFIX.length());
            Object ref = values.get(refKey);
            if (!(ref instanceof DynamicObject && Objects.equals(((DynamicObject) ref).get("id"), value))) {
                values.put(refKey, value);
            }
            return;
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(new DynamicObjectType(key), this);
        values.put(key, collection);
        return collection;
    }

    /** 多语言文本 */
    public String getLocaleString(String key) {
        return Objects.toString(get(key), "");
    }

    public Object getPkValue() {
        return get("id");
    }

    @Override
    public String toString() {
        return type.getExtendName() + "#" + get("id");
    }
}
