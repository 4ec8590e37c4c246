/*
 * Finds an employee's current base-location record, either directly from an employee id or by
 * first reading the employee off an employment file.
 */
package kd.hr.ham.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员异动辅助
 */
public class PersonChangeHelper {

    /**
     * 雇佣档案所属员工当前的常驻工作地记录id，无则返回 null
     */
    public static Long getDispatchBaseLocationId(long ermanfileId) {
        // Only the employee field is loaded; a missing file or an empty employee gives null
        // without a second query.
        DynamicObject ermanFile = new HRBaseServiceHelper("hspm_ermanfile").queryOne("employee", ermanfileId);
        if (ermanFile == null || ermanFile.getLong("employee") == 0L) {
            return null;
        }
        DynamicObject baseLocation = getCurrentBaseLocation(ermanFile.getLong("employee"));
        return baseLocation == null ? null : baseLocation.getLong("id");
    }

    /**
     * 员工当前的常驻工作地记录，无则返回 null
     */
    public static DynamicObject getCurrentBaseLocation(long employeeId) {
        // Only the row flagged as the current version counts; older versions for the same employee
        // are ignored.
        QFilter filter = new QFilter("employee", "=", employeeId).and(new QFilter("iscurrentversion", "=", "1"));
        return new HRBaseServiceHelper("hrpi_baselocation").loadDynamicObject(filter);
    }
}
