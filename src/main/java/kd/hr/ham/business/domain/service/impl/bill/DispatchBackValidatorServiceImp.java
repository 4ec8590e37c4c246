/*
 * Validates batches of return-dispatch bills before submit, unsubmit and delete, and validates
 * single bills before edit and save. Each method returns one DyObjValidateContext per bill. The
 * batch methods first run a platform pre-operation (presubmit, preunsubmit or predelete) on the
 * bill form and copy each bill's reported error onto its context through buildData. They then test
 * status predicates built by ValidateProducer.produce against every context. Submit also checks
 * the linked dispatch record, and it runs one batched person overlap check whose error messages
 * are written into each context's validate result map. The boolean results of the predicate tests
 * are discarded.
 */
package kd.hr.ham.business.domain.service.impl.bill;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBackValidatorService;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.domain.service.validator.ValidateContext;
import kd.hr.ham.business.domain.service.validator.ValidateProducer;
import kd.hr.ham.business.domain.status.dto.CrossValidateMsg;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.enums.record.DispatchRecordStatusEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description <h3>外派返派单据校验服务</h3>
 */
public class DispatchBackValidatorServiceImp implements IDispatchBackValidatorService {

    /**
     * Submit runs in three stages. First the presubmit pre-operation runs on all bills. Then each
     * bill gets its status, dispatch-record and pending-termination checks. Last, one overlap
     * check runs for the whole batch, so its results land on the same contexts after the per-bill
     * checks.
     */
    @Override
    public List<DyObjValidateContext> batchSubmitValidate(List<DynamicObject> dynamicObjects, String billFormId) {
        // 命令式校验
        List<DyObjValidateContext> dyObjValidateContexts = ValidateProducer.init(dynamicObjects);
        // 调用服务端预操作，已触发或结果的单据禁止操作
        // preSubmit
        List ids = dynamicObjects.stream().map(temp -> (Long) temp.get("id")).collect(Collectors.toList());
        // Ids come from casting each bill's id to Long, so every bill must carry a Long id. The
        // array follows the order of dynamicObjects.
        OperationResult opResult = OperationServiceHelper.executeOperate("presubmit", billFormId, ids.toArray(), OperateOption.create());
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        // When the pre-operation reports nothing, buildData is skipped and no context gets an id
        // entry from this step.
        if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            buildData(dynamicObjects, dyObjValidateContexts, allErrorOrValidateInfo);
        }
        dyObjValidateContexts.forEach(dyObjValidateContext -> {
            // 返派单据状态校验
            String statusErrorMsg = ResManager.loadKDString(
                    "单据状态必须是“待提交”、“待重新提交”才能提交。", "DispatchBackValidatorServiceImp_3",
                    "hr-ham-common");
            // The check passes only when backstatus is WAIT_SUBMIT or WAIT_RESUBMIT. The field
            // read is backstatus, although the predicate key is billstatus.
            Predicate<DyObjValidateContext> statusPredicate = ValidateProducer.produce("billstatus",statusErrorMsg,
                    dynamicObjValidateContext -> {
                DynamicObject dynamicObject = dynamicObjValidateContext.getDynamicObject();
                String backStatus = dynamicObject.getString("backstatus");
                return HRStringUtils.equals(backStatus, DispatchBackStatusEnum.WAIT_SUBMIT.getCode())
                        || HRStringUtils.equals(backStatus, DispatchBackStatusEnum.WAIT_RESUBMIT.getCode());
                    });

            // 派出档案状态校验
            DynamicObject bill = dyObjValidateContext.getDynamicObject();
            // ermanfile must be set, because its name is formatted into the record message below.
            // That happens eagerly, before any predicate is tested.
            DynamicObject dispatchErmanFile = bill.getDynamicObject("ermanfile");
            DynamicObject recordObj = bill.getDynamicObject("dispatchrecord");
            String recordTip = ResManager.loadKDString("所选人员“{0}”的外派档案为已失效，不可发起派返。", "DispatchBackFormPlugin_3", "hr-ham-formplugin");
            String recordError = MessageFormat.format(recordTip, dispatchErmanFile.getString("name"));
            // The lambda ignores its argument and reads the captured recordObj of the same bill.
            Predicate<DyObjValidateContext> recordPredicate = ValidateProducer.produce("dispatchrecord",recordError,
                    dynamicObjValidateContext -> {
                // The check fails only when dispstatus equals INVALID's code. A null or any other
                // status passes, because the comparison is made on the enum code.
                String recordStatus = recordObj.getString("dispstatus");
                return !DispatchRecordStatusEnum.INVALID.getCode().equals(recordStatus);
                    });

            // 终止任务校验
            //当前外派档案存在待生效状态的终止任务，请勿重复操作。
            String termTaskStatusMsg = ResManager.loadKDString("当前档案存在“待生效”的终止任务，请勿重复操作。",
                    "DispatchRecordServiceImpl_6", "hr-ham-business");
            Predicate<DyObjValidateContext> termTaskStatusPredicate = ValidateProducer.produce("dispatchrecord",
                    termTaskStatusMsg, dynamicObjValidateContext -> {
                // The repository is queried by the record's boid. The bill passes only when
                // hasTempRecord returns false.
                return !DispatchRecordRepository.getInstance().hasTempRecord(recordObj.getLong("boid"));
                    });
            // Predicate.and short-circuits, so once a check returns false the later ones are not
            // evaluated. For example, a bill whose backstatus is wrong never reaches the record
            // check or the repository query, so this order decides which checks run for each bill.
            statusPredicate
                    .and(recordPredicate)
                    .and(termTaskStatusPredicate)
                    .test(dyObjValidateContext);
        });

        // 批量异动校验
        IDispabackPersonChangeService service = IDispabackPersonChangeService.getInstance();
        // One overlap parameter is built per bill, and the list is sized to the batch.
        List<CrossValidateParamDto> crossValidateParams = Lists.newArrayListWithExpectedSize(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The object passed as the record is the bill's ermanfile, not its dispatchrecord.
            DynamicObject recordObj = dynamicObject.getDynamicObject("ermanfile");
            CrossValidateParamDto crossValidateParamByRecordObj = service.getCrossValidateParamByRecordObj(recordObj);
            // The bill id stored here is what results are looked up by below.
            crossValidateParamByRecordObj.setBillId(dynamicObject.getLong("id"));
            crossValidateParams.add(crossValidateParamByRecordObj);
        }
        // A single call checks all bills together. Its map is read by each context's bill id.
        Map<Long, CrossValidateResDto> map = service.excutePersonOverlapCheckByParams(crossValidateParams);
        dyObjValidateContexts.forEach(dyObjValidateContext -> {
            Long id = dyObjValidateContext.getDynamicObject().getLong("id");
            CrossValidateResDto crossValidateResDto = map.get(id);
            // A bill with no entry in the map gets no person messages.
            if (!HRObjectUtils.isEmpty(crossValidateResDto)) {
                List<CrossValidateMsg> messages = crossValidateResDto.getMsgs();
                // Only messages of type error are stored, under keys person0, person1 and so on,
                // and i counts only stored errors. For example, the types error, warning, error
                // yield person0 and person1.
                int i = 0;
                for (CrossValidateMsg msg : messages) {
                    if ("error".equals(msg.getMsgType())) {
                        ValidateContext validatorContext = dyObjValidateContext.getValidatorContext();
                        Map<String, String> validateResult = validatorContext.getValidateResult();
                        validateResult.put("person" + i, msg.getMsgInfo());
                        i++;
                    }
                }
            }
        });

        // Each context now holds entries from the pre-operation, the per-bill checks and the
        // overlap check.
        return dyObjValidateContexts;
    }

    /**
     * Unsubmit uses the same flow with the preunsubmit pre-operation, followed by a single status
     * check.
     */
    @Override
    public List<DyObjValidateContext> batchUnSubmitValidate(List<DynamicObject> dynamicObjects, String billFormId) {
        // 命令式校验
        List<DyObjValidateContext> dyObjValidateContexts = ValidateProducer.init(dynamicObjects);
        // 调用服务端预操作，已触发或结果的单据禁止操作
        // preunsubmit
        List ids = dynamicObjects.stream().map(temp -> (Long) temp.get("id")).collect(Collectors.toList());
        OperationResult opResult = OperationServiceHelper.executeOperate("preunsubmit", billFormId, ids.toArray(), OperateOption.create());
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            buildData(dynamicObjects, dyObjValidateContexts, allErrorOrValidateInfo);
        }
        dyObjValidateContexts.forEach(dyObjValidateContext -> {
            // 返派单据状态校验
            String errorMsg = ResManager.loadKDString(
                    "单据状态必须是“派返已提交”才能撤销。", "DispatchBackValidatorServiceImp_0",
                    "hr-ham-common");
            Predicate<DyObjValidateContext> predicate = ValidateProducer.produce("billstatus", errorMsg,
                    dynamicObjValidateContext -> {
                DynamicObject dynamicObject = dynamicObjValidateContext.getDynamicObject();
                String backStatus = dynamicObject.getString("backstatus");
                // Only ALR_SUBMIT passes.
                return HRStringUtils.equals(backStatus, DispatchBackStatusEnum.ALR_SUBMIT.getCode());
                    });
            // The boolean returned by test is not used.
            predicate.test(dyObjValidateContext);
        });
        return dyObjValidateContexts;
    }

    /**
     * Delete uses the same flow with the predelete pre-operation.
     */
    @Override
    public List<DyObjValidateContext> batchDeleteValidate(List<DynamicObject> dynamicObjects, String billFormId) {
        // 命令式校验
        List<DyObjValidateContext> dyObjValidateContexts = ValidateProducer.init(dynamicObjects);
        // 调用服务端预操作，已触发或结果的单据禁止操作
        // preDelete
        List ids = dynamicObjects.stream().map(temp -> (Long) temp.get("id")).collect(Collectors.toList());
        OperationResult opResult = OperationServiceHelper.executeOperate("predelete", billFormId, ids.toArray(), OperateOption.create());
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            buildData(dynamicObjects, dyObjValidateContexts, allErrorOrValidateInfo);
        }
        dyObjValidateContexts.forEach(dyObjValidateContext -> {
            // 返派单据状态校验
            String errorMsg = ResManager.loadKDString(
                    "单据状态必须是“待提交”才能删除。", "DispatchBackValidatorServiceImp_1",
                    "hr-ham-common");
            Predicate<DyObjValidateContext> predicate = ValidateProducer.produce("billstatus", errorMsg,
                    dynamicObjValidateContext -> {
                DynamicObject dynamicObject = dynamicObjValidateContext.getDynamicObject();
                String backStatus = dynamicObject.getString("backstatus");
                // Only WAIT_SUBMIT passes, which is narrower than submit, edit and save, since
                // those also accept WAIT_RESUBMIT.
                return HRStringUtils.equals(backStatus, DispatchBackStatusEnum.WAIT_SUBMIT.getCode());
                    });
            predicate.test(dyObjValidateContext);
        });
        return dyObjValidateContexts;
    }

    /**
     * Edit wraps one bill in a list to reuse the batch context builder. No pre-operation runs for
     * edit.
     */
    @Override
    public DyObjValidateContext editValidate(DynamicObject bill) {
        // 命令式校验
        List<DyObjValidateContext> dyObjValidateContexts = ValidateProducer.init(Lists.newArrayList(bill));
        dyObjValidateContexts.forEach(dyObjValidateContext -> {
            String errorMsg = ResManager.loadKDString(
                    "单据状态必须是“待提交”、“待重新提交”才能修改。", "DispatchBackValidatorServiceImp_2",
                    "hr-ham-common");
            Predicate<DyObjValidateContext> predicate = ValidateProducer.produce("billstatus", errorMsg,
                    dynamicObjValidateContext -> {
                DynamicObject dynamicObject = dynamicObjValidateContext.getDynamicObject();
                String backStatus = dynamicObject.getString("backstatus");
                return HRStringUtils.equals(backStatus, DispatchBackStatusEnum.WAIT_SUBMIT.getCode())
                        || HRStringUtils.equals(backStatus, DispatchBackStatusEnum.WAIT_RESUBMIT.getCode());
                    });
            predicate.test(dyObjValidateContext);
        });
        // get(0) relies on init having built a context for the single bill passed in.
        return dyObjValidateContexts.get(0);
    }

    /**
     * Save applies the same status rule as editValidate, with its own message, and also runs no
     * pre-operation.
     */
    @Override
    public DyObjValidateContext saveValidate(DynamicObject bill) {
        // 命令式校验
        List<DyObjValidateContext> dyObjValidateContexts = ValidateProducer.init(Lists.newArrayList(bill));
        dyObjValidateContexts.forEach(dyObjValidateContext -> {
            String errorMsg = ResManager.loadKDString(
                    "单据状态必须是“待提交”、“待重新提交”才能保存。", "DispatchBackValidatorServiceImp_4",
                    "hr-ham-common");
            Predicate<DyObjValidateContext> predicate = ValidateProducer.produce("billstatus", errorMsg,
                    dynamicObjValidateContext -> {
                        DynamicObject dynamicObject = dynamicObjValidateContext.getDynamicObject();
                        String backStatus = dynamicObject.getString("backstatus");
                        return HRStringUtils.equals(backStatus, DispatchBackStatusEnum.WAIT_SUBMIT.getCode())
                                || HRStringUtils.equals(backStatus, DispatchBackStatusEnum.WAIT_RESUBMIT.getCode());
                    });
            predicate.test(dyObjValidateContext);
        });
        return dyObjValidateContexts.get(0);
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
            // Matching needs getString("id") to equal getPkValue().toString(). For example, a
            // reported key of 1001 matches only a bill whose id reads as the string 1001.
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
