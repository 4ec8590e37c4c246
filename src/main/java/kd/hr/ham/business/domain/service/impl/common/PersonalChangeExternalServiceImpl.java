/*
 * Wraps remote calls to the hpfs app through HRMServiceHelper. Four calls go to
 * IHPFSPersonChangeService: single and batch cross validation, and position info for part-time and
 * transfer bills. Change record detail goes to IHPFSChgRecordService. Each packs its arguments
 * into an Object array and casts the untyped result to a map.
 */
package kd.hr.ham.business.domain.service.impl.common;

import java.util.List;
import java.util.Map;

import kd.hr.ham.business.domain.service.common.IPersonalChangeExternalService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * @description: 人员异动（hpfs）服务调用
 */
@SuppressWarnings("unchecked")
public class PersonalChangeExternalServiceImpl implements IPersonalChangeExternalService {

    private static final String APP_ID = "hpfs";
    /**
     * Shared by four of the five methods. getChgDetailByRecordId uses another service in the same
     * app.
     */
    private static final String PERSON_CHANGE_SERVICE = "IHPFSPersonChangeService";

    @Override
    public Map<String, Object> invokerPerChgCrossValidate(Map<String, Object> params) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(APP_ID, PERSON_CHANGE_SERVICE,
                "crossValidate", new Object[]{params});
    }

    @Override
    public Map<String, Object> invokerPerChgCrossValidateBatch(List<Map<String, Object>> params) {
        // The whole list is sent as one argument and one map comes back for the batch.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(APP_ID, PERSON_CHANGE_SERVICE,
                "crossValidateBatch", new Object[]{params});
    }

    /** 兼职单的任职信息 */
    @Override
    public Map<String, Object> queryParttimePositionInfoById(Long billId) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(APP_ID, PERSON_CHANGE_SERVICE,
                "queryParttimePositionInfoById", new Object[]{billId});
    }

    /** 调动单的调入岗位 */
    @Override
    public Map<String, Object> queryTransferPositionInfoById(Long billId) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(APP_ID, PERSON_CHANGE_SERVICE,
                "queryTransferPositionInfoById", new Object[]{billId});
    }

    /** 异动记录明细 */
    @Override
    public Map<String, Object> getChgDetailByRecordId(Long recordId) {
        // The only call here that goes to the change record service.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(APP_ID, "IHPFSChgRecordService",
                "getChgDetailByRecordId", new Object[]{recordId});
    }
}
