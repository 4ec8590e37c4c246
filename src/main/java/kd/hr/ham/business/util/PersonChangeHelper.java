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
        DynamicObject ermanFile = new HRBaseServiceHelper("hspm_ermanfile").queryOne("employee", ermanfileId);
        if (ermanFile == null || ermanFile.getLong("employee") == 0L) {
            return null;
        }
        QFilter filter = new QFilter("employee", "=", ermanFile.getLong("employee"))
                .and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        DynamicObject baseLocation = new HRBaseServiceHelper("hrpi_baselocation").loadDynamicObject(filter);
        return baseLocation == null ? null : baseLocation.getLong("id");
    }
}
