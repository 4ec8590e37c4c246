/*
 * Wraps three remote calls to the hrpi app through HRMServiceHelper: employee lookup, superior by
 * rule, and main charge by organization. Each packs its arguments into an Object array and casts
 * the untyped result to the declared type.
 */
package kd.hr.ham.business.domain.service.impl.common;

import java.util.List;
import java.util.Map;

import kd.hr.ham.business.domain.service.common.IDispatchHRPIService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * @description: 人员信息（hrpi）服务调用
 */
@SuppressWarnings("unchecked")
public class DispatchHRPIServiceImpl implements IDispatchHRPIService {

    private static final String APP_ID = "hrpi";

    @Override
    public Map<String, Object> getEmployee(long employeeId) {
        // The long id is boxed to Long inside the argument array.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(APP_ID, "IHRPIEmployeeService",
                "getEmployee", new Object[]{employeeId});
    }

    @Override
    public Map<Long, List<Map<String, Object>>> invokeGetSuperiorByRule(List<Map<String, Object>> params) {
        // The result is treated as keyed by Long. Only its Map type is checked at runtime.
        return (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService(APP_ID, "IHRPIWorkRoleService",
                "getSuperiorByRule", new Object[]{params});
    }

    @Override
    public List<Map<String, Object>> invokeGetMainChargeInfoByOrg(List<Long> orgIds) {
        // The whole organization id list is sent as one argument.
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(APP_ID, "IHRPIChargeService",
                "getMainChargeInfoByOrg", new Object[]{orgIds});
    }
}
