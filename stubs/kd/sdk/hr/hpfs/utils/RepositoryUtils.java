// Stand-in for the person-change engine's repository utility: queries an entity's rows in the in-memory store.
package kd.sdk.hr.hpfs.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class RepositoryUtils {

    /** 按条件查询（本替身返回整行，不按 selectFields 裁剪） */
    public static DynamicObject[] queryDynamicObjects(String entityNumber, String selectFields, QFilter[] filters) {
        return ORM.create().query(entityNumber, filters).toArray(new DynamicObject[0]);
    }
}
