/*
 * Contract for the personnel information service: reading an employee, superiors by rule and main
 * leaders of organizations. The instance comes from ServiceFactory.
 */
package kd.hr.ham.business.domain.service.common;

import java.util.List;
import java.util.Map;

import kd.hr.ham.business.domain.service.ServiceFactory;

/**
 * 人员信息（hrpi）服务
 */
public interface IDispatchHRPIService {

    static IDispatchHRPIService getInstance() {
        return (IDispatchHRPIService) ServiceFactory.getService(IDispatchHRPIService.class);
    }

    Map<String, Object> getEmployee(long employeeId);

    Map<Long, List<Map<String, Object>>> invokeGetSuperiorByRule(List<Map<String, Object>> params);

    List<Map<String, Object>> invokeGetMainChargeInfoByOrg(List<Long> orgIds);
}
