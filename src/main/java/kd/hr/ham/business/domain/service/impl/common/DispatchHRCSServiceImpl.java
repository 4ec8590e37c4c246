/*
 * Calls getHrBuByBusinessType on the hrcs app's IHRCSHrBuService remotely. It passes the
 * organization-to-business-type map and the business type as two arguments, and casts the result
 * to a list of maps.
 */
package kd.hr.ham.business.domain.service.impl.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.ham.business.domain.service.common.IDispatchHRCSService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * @description: HR业务单元（hrcs）服务调用
 */
public class DispatchHRCSServiceImpl implements IDispatchHRCSService {

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Long>> invokeGetHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType, long businessType) {
        return (List<Map<String, Long>>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSHrBuService",
                "getHrBuByBusinessType", new Object[]{orgId2BusinessType, businessType});
    }
}
