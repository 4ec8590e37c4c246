/*
 * Contract for the HR business-unit service, finding business units for organizations grouped by
 * business type. It is resolved through ServiceFactory.
 */
package kd.hr.ham.business.domain.service.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.ham.business.domain.service.ServiceFactory;

/**
 * HR业务单元（hrcs）服务
 */
public interface IDispatchHRCSService {

    static IDispatchHRCSService getInstance() {
        return (IDispatchHRCSService) ServiceFactory.getService(IDispatchHRCSService.class);
    }

    List<Map<String, Long>> invokeGetHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType, long businessType);
}
