/*
 * Wraps remote calls to the hbpm app's IHBPMPositionService through HRMServiceHelper. Each passes
 * the parameter list as the single argument and returns the untyped result as a map.
 */
package kd.hr.ham.business.domain.service.impl.common;

import java.util.List;
import java.util.Map;

import kd.hr.ham.business.domain.service.common.IDispatchHBPMService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * @description: 岗位（hbpm）服务调用
 */
@SuppressWarnings("unchecked")
public class DispatchHBPMServiceImpl implements IDispatchHBPMService {

    private static final String APP_ID = "hbpm";

    /** 标准岗位创建虚拟岗位 */
    @Override
    public Map<String, Object> invokerAddDarkPosition(List<Map<String, Object>> params) {
        // At runtime the cast checks only that the result is a Map. The key and value types are
        // unchecked.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(APP_ID, "IHBPMPositionService",
                "addDarkPosition", new Object[]{params});
    }

    /** 岗位族创建虚拟岗位 */
    @Override
    public Map<String, Object> invokerAddDarkPositionByJob(List<Map<String, Object>> params) {
        // Same call shape as the standard-position variant, but it calls addDarkPositionByJob.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(APP_ID, "IHBPMPositionService",
                "addDarkPositionByJob", new Object[]{params});
    }
}
