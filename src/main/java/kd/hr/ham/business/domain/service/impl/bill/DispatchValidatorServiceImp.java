/*
 * Validates outbound-dispatch bills for unsubmit, delete and terminate, returning one
 * DyObjValidateContext per bill. The unsubmit overload that takes a form id and the delete method
 * first run a platform pre-operation and log its result as JSON. They then copy each bill's
 * reported error onto its context through buildData and test status predicates built by
 * ValidateProducer.produce. The other unsubmit overload and terminate check status only. The
 * boolean results of the predicate tests are discarded.
 */
package kd.hr.ham.business.domain.service.impl.bill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.service.bill.IDispatchValidatorService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.domain.service.validator.ValidateContext;
import kd.hr.ham.business.domain.service.validator.ValidateProducer;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description <h3>外派单据校验服务</h3>
 */
public class DispatchValidatorServiceImp implements IDispatchValidatorService {

    /**
     * Used only to write pre-operation results at info level.
     */
    private static final Log log = LogFactory.getLog(DispatchValidatorServiceImp.class);

    /**
     * This status-only variant runs no pre-operation, so contexts carry only the billstatus check.
     */
    @Override
    public List<DyObjValidateContext> batchUnSubmitValidate(List<DynamicObject> dynamicObjects) {
        // 命令式校验
        List<DyObjValidateContext> dyObjValidateContexts = ValidateProducer.init(dynamicObjects);
        validateStatus(dyObjValidateContexts);
        return dyObjValidateContexts;
    }

    @Override
    public List<DyObjValidateContext> batchUnSubmitValidate(List<DynamicObject> dynamicObjects, String billFormId) {
        // 命令式校验
        List<DyObjValidateContext> dyObjValidateContexts = ValidateProducer.init(dynamicObjects);
        // 调用服务端预操作，已触发或结果的单据禁止操作
        // preunsubmit
        List ids = dynamicObjects.stream().map(temp -> (Long) temp.get("id")).collect(Collectors.toList());
        // Ids come from casting each bill's id to Long, so every bill must carry a Long id.
        OperationResult opResult = OperationServiceHelper.executeOperate("preunsubmit", billFormId, ids.toArray(), OperateOption.create());
        // The whole OperationResult is serialised with fastjson on every call, including calls
        // with no errors.
        log.info("IDispatchValidatorService preunsubmit opResult: {}", JSONObject.toJSONString(opResult));
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        // buildData runs only when the pre-operation reports errors or validation messages.
        if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            buildData(dynamicObjects, dyObjValidateContexts, allErrorOrValidateInfo);
        }
        // The status check runs for every bill, whether or not buildData added an entry for it.
        validateStatus(dyObjValidateContexts);
        return dyObjValidateContexts;
    }

    /**
     * Both unsubmit overloads share this check. It passes only when billstatus equals
     * ALREADYSUBMIT, and it reads no other field.
     */
    private void validateStatus(List<DyObjValidateContext> dyObjValidateContexts) {
        dyObjValidateContexts.forEach(dyObjValidateContext -> {
            String errorMsg = ResManager.loadKDString(
                    "只有发起方可以撤销发起方审批状态为“派出/派入已提交”的单据。", "DispatchValidatorServiceImp_0",
                    "hr-ham-common");
            Predicate<DyObjValidateContext> predicate = ValidateProducer.produce("billstatus", errorMsg,
                    dynamicObjValidateContext -> {
                DynamicObject dynamicObject = dynamicObjValidateContext.getDynamicObject();
                String audiStatus = dynamicObject.getString("billstatus");
                return HRStringUtils.equals(audiStatus, DispatchAuditStatusEnum.ALREADYSUBMIT.getCode());
                    });
            predicate.test(dyObjValidateContext);
        });
    }

    @Override
    public List<DyObjValidateContext> batchDeleteValidate(List<DynamicObject> dynamicObjects, String billFormId) {
        // 命令式校验
        List<DyObjValidateContext> dyObjValidateContexts = ValidateProducer.init(dynamicObjects);
        // 调用服务端预操作，已触发或结果的单据禁止操作
        // preDelete
        List ids = dynamicObjects.stream().map(temp -> (Long) temp.get("id")).collect(Collectors.toList());
        // The predelete pre-operation runs on all ids before any status check.
        OperationResult opResult = OperationServiceHelper.executeOperate("predelete", billFormId, ids.toArray(), OperateOption.create());
        // Logs the full pre-operation result in the same way as unsubmit.
        log.info("IDispatchValidatorService predelete opResult: {}", JSONObject.toJSONString(opResult));
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            buildData(dynamicObjects, dyObjValidateContexts, allErrorOrValidateInfo);
        }
        dyObjValidateContexts.forEach(dyObjValidateContext -> {
            // 外派单据状态校验
            String errorMsg = ResManager.loadKDString(
                    "只有发起方可以删除审批状态为“待派出/派入部门提交”的单据。", "DispatchValidatorServiceImp_1",
                    "hr-ham-common");
            Predicate<DyObjValidateContext> predicate = ValidateProducer.produce("billstatus", errorMsg,
                    dynamicObjValidateContext -> {
                DynamicObject dynamicObject = dynamicObjValidateContext.getDynamicObject();
                String audiStatus = dynamicObject.getString("billstatus");
                String dispatchStatus = dynamicObject.getString("dispatchstatus");
                // Both conditions must hold. For example, TEMPSTORAGE with WAIT_DISPATCH passes,
                // while TEMPSTORAGE with APPROVING_DISPATCH fails.
                return HRStringUtils.equals(audiStatus, DispatchAuditStatusEnum.TEMPSTORAGE.getCode())
                        && HRStringUtils.equals(dispatchStatus, DispatchStatusEnum.WAIT_DISPATCH.getCode());
                    });
            predicate.test(dyObjValidateContext);
        });

        return dyObjValidateContexts;
    }

    /**
     * Terminate runs no pre-operation and checks only status fields on each bill.
     */
    @Override
    public List<DyObjValidateContext> terminateValidate(List<DynamicObject> dynamicObjects, String billFormId) {
        // 命令式校验
        List<DyObjValidateContext> dyObjValidateContexts = ValidateProducer.init(dynamicObjects);
        dyObjValidateContexts.forEach(dyObjValidateContext -> {
            // 外派单据状态校验
            String errorMsg = ResManager.loadKDString(
                    "只能终止外派状态为“外派审批中”的单据。", "DispatchValidatorServiceImp_2",
                    "hr-ham-common");
            Predicate<DyObjValidateContext> predicate = ValidateProducer.produce("billstatus", errorMsg,
                    dynamicObjValidateContext -> {
                DynamicObject dynamicObject = dynamicObjValidateContext.getDynamicObject();
                String audiStatus = dynamicObject.getString("billstatus");
                String dispatchStatus = dynamicObject.getString("dispatchstatus");
                // && binds tighter than ||, so the expression is ALREADYSUBMIT or WAITRESUBMIT or
                // APPROVING or (TEMPSTORAGE and APPROVING_DISPATCH). For example, APPROVING passes
                // with any dispatchstatus, TEMPSTORAGE passes only alongside APPROVING_DISPATCH,
                // and TEMPSTORAGE with WAIT_DISPATCH fails.
                return HRStringUtils.equals(audiStatus, DispatchAuditStatusEnum.ALREADYSUBMIT.getCode())
                        || HRStringUtils.equals(audiStatus, DispatchAuditStatusEnum.WAITRESUBMIT.getCode())
                        || HRStringUtils.equals(audiStatus, DispatchAuditStatusEnum.APPROVING.getCode())
                        || HRStringUtils.equals(audiStatus, DispatchAuditStatusEnum.TEMPSTORAGE.getCode())
                        && HRStringUtils.equals(dispatchStatus, DispatchStatusEnum.APPROVING_DISPATCH.getCode());
                    });
            // The boolean returned by test is not used.
            predicate.test(dyObjValidateContext);
        });
        return dyObjValidateContexts;
    }

    /**
     * Maps each reported primary key, in string form, to its message. If the same key appears
     * twice, the later message overwrites the earlier one.
     */
    private void buildData(List<DynamicObject> dynamicObjects, List<DyObjValidateContext> dyObjValidateContexts, List<IOperateInfo> allErrorOrValidateInfo) {
        Map<String, String> failId2ErrorMsg = Maps.newHashMapWithExpectedSize(dynamicObjects.size());
        allErrorOrValidateInfo.stream()
                .forEach(iOperateInfo ->
                        failId2ErrorMsg.put(iOperateInfo.getPkValue().toString(), iOperateInfo.getMessage()));
        dyObjValidateContexts.forEach(dyObjValidateContext -> {
            // A bill matches only when its id read as a string equals the reported key's toString
            // form.
            if (failId2ErrorMsg.containsKey(dyObjValidateContext.getDynamicObject().getString("id"))) {
                ValidateContext validatorContext = dyObjValidateContext.getValidatorContext();
                Map<String, String> validateResult = validatorContext.getValidateResult();
                // The message goes under the key id and replaces any earlier id entry in that
                // context.
                validateResult.put("id", failId2ErrorMsg.get(dyObjValidateContext.getDynamicObject().getString("id")));
            }
        });
    }
}
