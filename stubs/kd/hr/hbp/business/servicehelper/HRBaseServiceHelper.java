// Stand-in for the HR base platform's entity service helper: reads and writes one entity's rows in the in-memory store (ORM).
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    /**
     * selectProperties is ignored and rows carry all fields, unlike the platform, which loads only
     * the listed properties.
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject queryOne(Object pk) {
        return loadDynamicObject(new QFilter("id", "=", pk));
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        List<DynamicObject> rows = ORM.create().query(entityName, filter);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return ORM.create().query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public void update(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            updateOne(row);
        }
    }

    public void updateOne(DynamicObject row) {
        ORM.create().save(entityName, row);
    }

    public DynamicObject saveOne(DynamicObject row) {
        return ORM.create().save(entityName, row);
    }
}
