// Stand-in for the HR base platform's row utilities: copy the property values of one row to another.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        for (String key : source.getProperties()) {
            Object value = source.get(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                copy.addAll(rows);
                value = copy;
            }
            target.set(key, value);
        }
    }
}
