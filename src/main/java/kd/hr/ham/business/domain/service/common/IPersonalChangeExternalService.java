/*
 * Contract for calls to the external person-change service: single and batch cross validation,
 * part-time and transfer position details of a bill, and the change detail of a record. Parameters
 * and results are plain maps, and the instance comes from ServiceFactory.
 */
package kd.hr.ham.business.domain.service.common;

import java.util.List;
import java.util.Map;

import kd.hr.ham.business.domain.service.ServiceFactory;

/**
 * 人员异动外部服务
 */
public interface IPersonalChangeExternalService {

    static IPersonalChangeExternalService getInstance() {
        return (IPersonalChangeExternalService) ServiceFactory.getService(IPersonalChangeExternalService.class);
    }

    Map<String, Object> invokerPerChgCrossValidate(Map<String, Object> params);

    Map<String, Object> invokerPerChgCrossValidateBatch(List<Map<String, Object>> params);

    Map<String, Object> queryParttimePositionInfoById(Long billId);

    Map<String, Object> queryTransferPositionInfoById(Long billId);

    Map<String, Object> getChgDetailByRecordId(Long recordId);
}
