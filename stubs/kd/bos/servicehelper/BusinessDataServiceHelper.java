// Stand-in for the Kingdee Cosmic platform's business-data service: loads rows from the in-memory store, keyed by id.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** 按条件加载，键为行的 Long 型 id；selectFields 不影响结果，行带全部字段 */
    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : ORM.create().query(entityNumber, filters)) {
            rows.put(row.getLong("id"), row);
        }
        return rows;
    }
}
