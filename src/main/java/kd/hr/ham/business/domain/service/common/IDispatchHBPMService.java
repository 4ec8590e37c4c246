/*
 * Contract for the position service, adding dark positions from lists of parameter maps either
 * directly or by job. The instance is cached by ServiceFactory.
 */
package kd.hr.ham.business.domain.service.common;

import java.util.List;
import java.util.Map;

import kd.hr.ham.business.domain.service.ServiceFactory;

/**
 * 岗位（hbpm）服务
 */
public interface IDispatchHBPMService {

    static IDispatchHBPMService getInstance() {
        return (IDispatchHBPMService) ServiceFactory.getService(IDispatchHBPMService.class);
    }

    Map<String, Object> invokerAddDarkPosition(List<Map<String, Object>> params);

    Map<String, Object> invokerAddDarkPositionByJob(List<Map<String, Object>> params);
}
