/*
 * Checks dispatch bills for overlap with other personnel changes through an external service, and
 * tracks whether the change notice and the change effect for each bill have been sent. For a
 * check, parameters are built by PersonChangeUtils and sent to the external service, and the reply
 * is validated. Each conflict entry in the reply becomes one message; transfer and part-time
 * conflicts need a second lookup per entry. The notice and effect fields use "0" or "3" to mean
 * send (or resend), "1" for sent, "2" for confirmed and "3" for failed. The success and fail
 * callbacks set those codes and save each bill through DispatchRepository.
 */
package kd.hr.ham.business.domain.service.impl.common;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.repository.DispatchRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.common.IDispatchPersonChangeService;
import kd.hr.ham.business.domain.service.common.IPersonalChangeExternalService;
import kd.hr.ham.business.domain.service.handler.DispatchHPFSTemplatePropertyHandler;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.business.domain.status.dto.CrossValidateMsg;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;
import kd.hr.ham.business.domain.status.util.PersonChangeUtils;
import kd.hr.ham.business.mq.sender.DispatchPersonChangeSend;
import kd.hr.ham.business.util.PromptUtil;
import kd.hr.ham.common.dispatch.bean.CreateRecordDto;
import kd.hr.ham.common.dispatch.constants.PrompConstants;
import kd.hr.ham.common.dispatch.enums.CrossActionEnum;
import kd.hr.ham.common.dispatch.enums.DisAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.PerChgEnum;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 人员变动接口实现类
 */
public class DispatchPersonChangeServiceImpl implements IDispatchPersonChangeService {

    private static final Log LOGGER = LogFactory.getLog(DispatchPersonChangeServiceImpl.class);
    /**
     * Keys read from the external service's maps: "billNo" supplies the conflicting bill number
     * for message text, "actionId" the change type of a conflict entry, and "data" the payload of
     * a validated reply.
     */
    private static final String billNo = "billNo";
    private static final String actionId = "actionId";
    private static final String data = "data";

    @Override
    public CrossValidateResDto excutePersonOverlapCheckByParam(CrossValidateParamDto crossValidateParam) {
        // Person name and bill id are copied before the call, so even a rejected reply gives the
        // caller a result it can match to its bill; in that case msgs is never set.
        CrossValidateResDto crossValidateRes = new CrossValidateResDto();
        crossValidateRes.setPersonName(crossValidateParam.getPersonName());
        crossValidateRes.setBillId(crossValidateParam.getBillId());
        Map<String, Object> params = PersonChangeUtils.getCheckParam(crossValidateParam);
        Map<String, Object> perChgResult = IPersonalChangeExternalService.getInstance().invokerPerChgCrossValidate(params);
        LOGGER.info("Dispatch perchgValidate------params:{}-------perChgResult:{}", params.toString(), perChgResult);
        // A reply the utility rejects is only logged; no conflicts are reported for the bill.
        if (!PersonChangeUtils.checkPerChgCrossValidateResult(perChgResult)) {
            LOGGER.error("Dispatch excutePersonOverlapCheckByParam result is error , the billId is : [{}], the result is :[{}]",
                    crossValidateParam.getBillId(), perChgResult);
            return crossValidateRes;
        }

        // In single mode the payload is a list of conflict maps. A payload of any other shape
        // fails the cast here.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> crossList = (List<Map<String, Object>>) perChgResult.get(data);
        List<CrossValidateMsg> msgs = getCrossValidateMsg(crossList, crossValidateParam);
        crossValidateRes.setMsgs(msgs);
        return crossValidateRes;

    }


    /**
     * Builds one message per conflict entry, in the order the service returned them. A null or
     * empty list gives an empty list, so a person with no conflicts gets no messages rather than a
     * null.
     */
    private List<CrossValidateMsg> getCrossValidateMsg(List<Map<String, Object>> crossList, CrossValidateParamDto crossValidateParam) {

        List<CrossValidateMsg> msgs = new ArrayList<>();
        if (Objects.isNull(crossList) || crossList.isEmpty()) {
            return msgs;
        }

        crossList.forEach(validateResult -> {
            // The action id is read through toString, so an entry without an "actionId" key throws
            // here.
            String actionIdStr = validateResult.get(actionId).toString();
            // Six-character ids that start with "20" lose that prefix before lookup: "201234"
            // becomes "1234". "2012" and "301234" are left as they are.
            actionIdStr = ((actionIdStr.length() == 6) && (actionIdStr.startsWith("20")))
                    ? actionIdStr.substring(2) : actionIdStr;
            CrossActionEnum actionEnum = CrossActionEnum.getAction(actionIdStr);
            // Quit, retire, rehire and regularisation conflicts use the enum's own prompt id.
            // Transfer and part-time conflicts are checked against the dispatch's target post.
            // Every other action gets the common message.
            switch (actionEnum) {
                case DISPATCH_QUIT:
                case DISPATCH_RETIRE:
                case DISPATCH_REHIRE:
                case DISPATCH_REG:
                    CrossValidateMsg msgQuit = PersonChangeUtils.dispatchGetCrossValidateMsg(
                            crossValidateParam.getPersonName(), validateResult, actionEnum.getPrompId(), actionEnum);
                    msgs.add(msgQuit);
                    break;

                case DISPATCH_TRANSFERINCO:
                case DISPATCH_TRANSFEROUTCO:
                    CrossValidateMsg msgTransfer = getTransferCrossValidateMsg(crossValidateParam,
                            validateResult, actionEnum);
                    msgs.add(msgTransfer);
                    break;

                case DISPATCH_PARTTIME:
                    CrossValidateMsg msgParttime = getParttimeCrossValidateMsg(crossValidateParam,
                            validateResult, actionEnum);
                    msgs.add(msgParttime);
                    break;
                default:
                    CrossValidateMsg msgCommon = PersonChangeUtils.commonCrossValidateMsg(
                            crossValidateParam.getPersonName(), validateResult);
                    msgs.add(msgCommon);
                    break;
            }
        });
        return msgs;
    }

    @Override
    public Map<Long, CrossValidateResDto> excutePersonOverlapCheckByParams(List<CrossValidateParamDto> crossValidateParam) {
        // Results are keyed by bill id and sized to the input. If two parameters share a bill id,
        // the later one overwrites the earlier.
        Map<Long, CrossValidateResDto> checkResult = new HashMap<>(crossValidateParam.size());
        List<Map<String, Object>> params = PersonChangeUtils.getCheckParamList(crossValidateParam);
        Map<String, Object> perChgResult = IPersonalChangeExternalService.getInstance().invokerPerChgCrossValidateBatch(params);
        LOGGER.info("Dispatch excutePersonOverlapCheckByParams------params:{}-------perChgResult:{}", params.toString(), perChgResult);
        if (!PersonChangeUtils.checkPerChgCrossValidateResult(perChgResult)) {
            LOGGER.error("Dispatch excutePersonOverlapCheckByParams result is error,perChgResult:{}", perChgResult);
            return checkResult;
        }
        @SuppressWarnings("unchecked")
        Map<Long, List<Map<String, Object>>> crossListMap = (Map<Long, List<Map<String, Object>>>) perChgResult.get(data);
        LOGGER.info("Dispatch perChgResult1 :{}", perChgResult);
        LOGGER.info("Dispatch crossListMap2 :{}", crossListMap);
        for (CrossValidateParamDto crossValidate : crossValidateParam) {
            //key为入职人员信息id depEmpId
            List<Map<String, Object>> crossList = crossListMap.get(Long.parseLong(crossValidate.getDepEmpId()));
            LOGGER.info("Dispatch crossList3 :{}", crossList);
            CrossValidateResDto crossValidateRes = new CrossValidateResDto();
            crossValidateRes.setPersonName(crossValidate.getPersonName());
            crossValidateRes.setBillId(crossValidate.getBillId());
            List<CrossValidateMsg> msgs = getCrossValidateMsg(crossList, crossValidate);
            crossValidateRes.setMsgs(msgs);
            checkResult.put(crossValidate.getBillId(), crossValidateRes);
        }
        return checkResult;
    }

    /**
     * Decides whether a part-time conflict clashes with the dispatch target. The post the
     * parameter's posType selects is compared: "1" matches the position boid; "0" matches the
     * standard position boid and the department; "2" matches the job boid and the department. A
     * match gives an error using the action's prompt. No match, or no posType, gives "ignore".
     */
    private CrossValidateMsg getParttimeCrossValidateMsg(CrossValidateParamDto crossValidateParam,
                                                         Map<String, Object> validateResult,
                                                         CrossActionEnum actionEnum) {
        CrossValidateMsg msg = new CrossValidateMsg();
        // The conflicting bill's id comes from the entry's "billId" value, which must parse as a
        // long.
        Long billId = Long.parseLong(validateResult.get("billId").toString());
        boolean positionCompairRes = false;

        // The lookup runs before the posType check, so it is made even when the result will be
        // ignored.
        Map<String, Object> perChgResult = IPersonalChangeExternalService.getInstance()
                .queryParttimePositionInfoById(billId);

        LOGGER.info("Dispatch getParttimeCrossValidateMsg queryParttimePositionInfoById------params:{}-------perChgResult:{}",
                JSONObject.toJSONString(crossValidateParam), perChgResult);

        // Without a post type there is nothing to compare, so the conflict is dropped.
        if (crossValidateParam.getPosType() == null) {
            msg.setMsgType("ignore");
            return msg;
        }


        if (crossValidateParam.getPosType().equals("1") && perChgResult.get("position") != null) {
            DynamicObject positionDO = (DynamicObject) perChgResult.get("position");
            Long positionId = positionDO.getLong("boid");
            if (positionId.equals(crossValidateParam.getPositionBoId())) {
                positionCompairRes = true;
            }
            LOGGER.info("getParttimeCrossValidateMsg,position: {}", positionId);
            LOGGER.info("getParttimeCrossValidateMsg,we position:  {}", crossValidateParam.getPositionId());
            LOGGER.info("getParttimeCrossValidateMsg,we positionBoId:  {}", crossValidateParam.getPositionBoId());
        }

        if (crossValidateParam.getPosType().equals("0") && perChgResult.get("stdposition") != null) {
            DynamicObject stdpositionDO = (DynamicObject) perChgResult.get("stdposition");
            // When a standard position is returned, the admin org is read from the same reply
            // without a null check.
            DynamicObject adminorgDO = (DynamicObject) perChgResult.get("adminorg");
            Long stdpositionId = stdpositionDO.getLong("boid");
            Long adminorgId = adminorgDO.getLong("id");
            if (stdpositionId.equals(crossValidateParam.getStdpositionBoId()) && adminorgId.equals(crossValidateParam.getDeptinId())) {
                positionCompairRes = true;
            }
            LOGGER.info("getParttimeCrossValidateMsg,stdposition:  {}", stdpositionId);
            LOGGER.info("getParttimeCrossValidateMsg,we stdposition:  {}", crossValidateParam.getStdpositionId());
            LOGGER.info("getParttimeCrossValidateMsg,we stdpositionBoId:  {}", crossValidateParam.getStdpositionBoId());
            LOGGER.info("getParttimeCrossValidateMsg,adminorgId:  {}", adminorgId);
            LOGGER.info("getParttimeCrossValidateMsg,we depInId:  {}", crossValidateParam.getDeptinId());
        }

        if (crossValidateParam.getPosType().equals("2") && perChgResult.get("job") != null) {
            DynamicObject jobDO = (DynamicObject) perChgResult.get("job");
            DynamicObject adminorgDO = (DynamicObject) perChgResult.get("adminorg");
            Long jobId = jobDO.getLong("boid");
            Long adminorgId = adminorgDO.getLong("id");
            // A job match also needs the returned admin org id to equal the dispatch's inbound
            // department. Example: same job boid but a different org leaves the result false,
            // giving "ignore".
            if (jobId.equals(crossValidateParam.getJobBoId()) && adminorgId.equals(crossValidateParam.getDeptinId())) {
                positionCompairRes = true;
            }
            LOGGER.info("getParttimeCrossValidateMsg,jobId:  {}", jobId);
            LOGGER.info("getParttimeCrossValidateMsg,we getJobId:  {}", crossValidateParam.getJobId());
            LOGGER.info("getParttimeCrossValidateMsg,we getJobBoId:  {}", crossValidateParam.getJobBoId());
            LOGGER.info("getParttimeCrossValidateMsg,adminorgId:  {}", adminorgId);
            LOGGER.info("getParttimeCrossValidateMsg,we depInId:  {}", crossValidateParam.getDeptinId().toString());
        }

        // If the prompt lookup returns null on a match, the message is returned with neither type
        // nor text set.
        if (positionCompairRes) {
            String prompt = PromptUtil.getPromptById(actionEnum.getPrompId());
            if (prompt != null) {
                msg.setMsgType("error");
                // The prompt's {0} is filled with the person name and {1} with the conflicting
                // bill number.
                String msgInfo = MessageFormat.format(prompt,
                        crossValidateParam.getPersonName(), validateResult.get(billNo).toString());
                msg.setMsgInfo(msgInfo);
            }
        } else {
            msg.setMsgType("ignore");
        }
        return msg;
    }

    /**
     * A transfer conflict is always reported, never ignored. It is an error when the transfer's
     * actual position or actual standard position equals the dispatch's, otherwise a warning. This
     * method compares against getPositionId and getStdpositionId, not the boid values the
     * part-time check uses.
     */
    private CrossValidateMsg getTransferCrossValidateMsg(CrossValidateParamDto crossValidateParam,
                                                         Map<String, Object> validateResult, CrossActionEnum actionEnum) {
        CrossValidateMsg msg = new CrossValidateMsg();
        boolean positionCompairRes = false;
        Long billId = Long.parseLong(validateResult.get("billId").toString());
        // A null reply is replaced by an empty map. Both comparisons are then skipped and the
        // conflict falls through to the warning branch.
        Map<String, Object> perChgResult = Optional.ofNullable(
                IPersonalChangeExternalService.getInstance().queryTransferPositionInfoById(billId)).orElseGet(HashMap::new);
        if (perChgResult.get("arealityposition") != null) {
            Long positionId = Long.parseLong(perChgResult.get("arealityposition").toString());
            // An id of 0 never counts as a match. A transfer with arealityposition "0" does not
            // clash with a dispatch whose position id is also 0.
            if ((!positionId.equals(0L)) && positionId.equals(crossValidateParam.getPositionId())) {
                positionCompairRes = true;
                LOGGER.info("getTransferCrossValidateMsg,arealityposition:  {}", positionId);
                LOGGER.info("getTransferCrossValidateMsg,we arealityposition:  {}", crossValidateParam.getPositionId());
            }
        }
        if (perChgResult.get("arealitystposition") != null) {
            Long stdpositionId = Long.parseLong(perChgResult.get("arealitystposition").toString());
            if ((!stdpositionId.equals(0L)) && stdpositionId.equals(crossValidateParam.getStdpositionId())) {
                positionCompairRes = true;
                LOGGER.info("getTransferCrossValidateMsg,arealitystposition:  {}", stdpositionId);
                LOGGER.info("getTransferCrossValidateMsg,we arealitystposition:  {}", crossValidateParam.getStdpositionId());
            }
        }
        // The text stays empty when the prompt is missing, but the type is still set to error or
        // warn.
        String msgInfo = "";
        if (positionCompairRes) {
            Long promptId = PrompConstants.TRANSFER_POST_PROMPFID;
            msg.setMsgType("error");
            String prompt = PromptUtil.getPromptById(promptId);
            if (prompt != null) {
                msgInfo = MessageFormat.format(prompt,
                        crossValidateParam.getPersonName(), validateResult.get(billNo).toString());
            }
            LOGGER.info("getTransferCrossValidateMsg,prompt eq:  {}", prompt);
            LOGGER.info("getTransferCrossValidateMsg,Info eq:  {}", msgInfo);
        } else {
            Long promptId = PrompConstants.TRANSFER_PROMPFID;
            msg.setMsgType("warn");
            String prompt = PromptUtil.getPromptById(promptId);
            if (prompt != null) {
                msgInfo = MessageFormat.format(prompt, crossValidateParam.getPersonName(),
                        validateResult.get(billNo).toString());
            }
            LOGGER.info("getTransferCrossValidateMsg,prompt no eq:  {}", prompt);
            LOGGER.info("getTransferCrossValidateMsg,Info  no eq:  {}", msgInfo);
        }
        msg.setMsgInfo(msgInfo);
        return msg;
    }


    /**
     * For each bill, sends a notice when the field for this operation is "0" or "3", then marks it
     * "1". All bills are then saved in one update, unless isNotOperateDB is true, which leaves
     * saving to the caller.
     */
    @Override
    public void excutePersonChangeNotice(DynamicObject[] dispatchBills, PersonChangeOperateTypeEnum operateTypeEnum,
                                         boolean isNotOperateDB) {
        for (DynamicObject dispatchBill : dispatchBills) {
            String inStatus = dispatchBill.getString("instatus");
            String outStatus = dispatchBill.getString("outstatus");
            // On create, a bill whose instatus and outstatus are both filled is skipped and gets
            // no submit notice.
            if (operateTypeEnum == PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE && HRStringUtils.isNotEmpty(inStatus) && HRStringUtils.isNotEmpty(outStatus)) {
                continue;
            }
            try {
                String noticStatusType = "";
                if (PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE == operateTypeEnum) {
                    noticStatusType = "submitnoticstatus";
                    // Create resets stopnoticstatus to "0", so a later termination of the same
                    // bill can send its stop notice again.
                    dispatchBill.set("stopnoticstatus", "0");
                } else if (PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO == operateTypeEnum) {
                    noticStatusType = "stopnoticstatus";
                }
                if (PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_MODIFY == operateTypeEnum) {
                    // This return leaves the whole method on the first bill when the operation is
                    // modify. No notice is sent and the final update does not run.
                    return;
                }
                // Only "0" (never sent) and "3" (failed) trigger a send. "1" and "2" stop a second
                // notice for the same operation.
                if ("0".equals(dispatchBill.getString(noticStatusType)) || "3".equals(dispatchBill.getString(noticStatusType))) {
                    DispatchPersonChangeSend.sendNoticePersonChangeMsg(dispatchBill, operateTypeEnum.getValue());
                    // The field is set to "1" only after the send returns, so a bill whose send
                    // throws keeps its old status and can be retried.
                    dispatchBill.set(noticStatusType, "1");
                }
            } catch (Exception e) {
                // A failure is logged per bill and the loop goes on, so one bad bill does not
                // block notices for the rest.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Dispatch sendPersonChangeMsg error, the billId is :");
                stringBuilder.append(dispatchBill.getString("id"));
                stringBuilder.append(",the errorMsg is {}");
                LOGGER.error(stringBuilder.toString(), e);
            }
        }
        // The update covers every bill in the array, including skipped ones and ones whose send
        // failed.
        if (!isNotOperateDB) {
            DispatchRepository.getInstance().update(dispatchBills);
        }
    }

    @Override
    public void excutePersonChangeNoticeFail(long billId, String operation) {
        DynamicObject dispatchBillData = getDispatchBillData(billId);
        // A missing bill is logged with the operation as the format argument and nothing is
        // written.
        if (HRObjectUtils.isEmpty(dispatchBillData)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("dispatch bill data does not exist, the bill id is :");
            stringBuilder.append(billId);
            stringBuilder.append(",the exception is {}");
            LOGGER.error(stringBuilder.toString(), operation);
            return;
        }
        // The operation selects which notice field to change; see getNoticStatusTypeField.
        String noticStatusType = getNoticStatusTypeField(operation);
        dispatchBillData.set(noticStatusType, "3");
        DispatchRepository.getInstance().updateOne(dispatchBillData);
        LOGGER.info("dispatch bill excutePersonChangeNoticeFail, the bill id is {} operation is {}", billId, operation);
    }

    @Override
    public void excutePersonChangeNoticeSuccess(long billId, String operation) {
        DynamicObject dispatchBillData = getDispatchBillData(billId);
        if (HRObjectUtils.isEmpty(dispatchBillData)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("dispatch bill data does not exist, the bill id is :");
            stringBuilder.append(billId);
            stringBuilder.append(",the exception is {}");
            LOGGER.error(stringBuilder.toString(), operation);
            return;
        }
        String noticStatusType = getNoticStatusTypeField(operation);
        dispatchBillData.set(noticStatusType, "2");
        DispatchRepository.getInstance().updateOne(dispatchBillData);
        LOGGER.info("dispatch bill excutePersonChangeNoticeSuccess, the bill id is {},operation is {} ", billId, operation);
    }


    /**
     * Maps the submit value of PerChgEnum to "submitnoticstatus" and the termination value to
     * "stopnoticstatus". Any other operation gives an empty string, which is then used as the
     * field name by both callbacks.
     */
    private String getNoticStatusTypeField(String operation) {
        String noticStatusType = "";
        if (PerChgEnum.SUBMIT.getValue().equals(operation)) {
            noticStatusType = "submitnoticstatus";
        } else if (PerChgEnum.TERMINATION.getValue().equals(operation)) {
            noticStatusType = "stopnoticstatus";
        }
        return noticStatusType;
    }

    @Override
    public void excutePersonChangeEffect(DynamicObject[] dispatchBills, PersonChangeOperateTypeEnum operateTypeEnum) {

        for (DynamicObject dispatchBill : dispatchBills) {
            Long billId = dispatchBill.getLong("id");
            // An empty bill stops the loop, so bills after it in the array are not processed.
            if (HRObjectUtils.isEmpty(dispatchBill)) {
                LOGGER.error("dispatch bill data does not exist, the bill id is {}", billId);
                return;
            }
            //外部重复消息 + 定时扫描 防重
            if ("0".equals(dispatchBill.getString("effectstatus")) || "3".equals(dispatchBill.getString("effectstatus"))) {
                // The bill is reloaded so the affaction reference and its isnewchgaction flag can
                // be read.
                DynamicObject oneDispatch = IDispatchBillService.getInstance().queryOneDispatch(billId);
                boolean isnewchgaction =  oneDispatch.getBoolean("affaction.isnewchgaction");
                if (isnewchgaction) {
                    // On this path effectstatus is not changed here, and the passed-in array is
                    // not saved by this method.
                    DispatchHPFSTemplatePropertyHandler.getInstance().saveHPFSEffectMessage(
                            new DynamicObject[]{oneDispatch}
                    );
                } else {
                    DispatchPersonChangeSend.sendAckPersonChangeEffectMsg(dispatchBill, operateTypeEnum.getValue());
                    dispatchBill.set("effectstatus", "1");
                    // The whole array is saved each time one bill is sent, so with several
                    // sendable bills the array is written once per sent bill.
                    DispatchRepository.getInstance().update(dispatchBills);
                }
            }

        }

    }

    @Override
    public void excutePersonChangeEffectFail(long billId) {
        DynamicObject dispatchBillData = getDispatchBillData(billId);
        if (HRObjectUtils.isEmpty(dispatchBillData)) {
            LOGGER.error("dispatch bill data does not exist, the bill id is {}", billId);
            return;
        }
        dispatchBillData.set("effectstatus", "3");
        DispatchRepository.getInstance().updateOne(dispatchBillData);
        LOGGER.info("dispatch bill excutePersonChangeEffectFail, the bill id is {} ", billId);
    }

    @Override
    public void excutePersonChangeEffectSuccess(long billId, Long newErfileId) {
        DynamicObject dispatchBillData = getDispatchBillData(billId);
        if (HRObjectUtils.isEmpty(dispatchBillData)) {
            LOGGER.error("dispatch bill data does not exist, the bill id is {}", billId);
            return;
        }
        dispatchBillData.set("effectstatus", "2");
        dispatchBillData.set("effecttime", new Date());
        dispatchBillData.set("auditstatus", DisAuditStatusEnum.PROCESSED.getCode());
        DispatchRepository.getInstance().updateOne(dispatchBillData);
        LOGGER.info("dispatch bill excutePersonChangeEffectSuccess, the bill id is {} ", billId);
        CreateRecordDto createRecordDto = new CreateRecordDto();
        createRecordDto.setDispatchId(billId);
        // The new file id passed in by the caller is stored on the record so it can link to that
        // file.
        createRecordDto.setNewErmanFileId(newErfileId);
        LOGGER.info("dispatch bill excutePersonChangeEffectSuccess createRecord start, the Param is {} ", createRecordDto.toString());
        Map<String, Object> creatRes = DispatchRecordService.getInstance().createRecord(createRecordDto);
        LOGGER.info("dispatch bill excutePersonChangeEffectSuccess createRecord end, the result is {} ", creatRes.toString());
        LOGGER.info("dispatch bill excutePersonChangeEffectSuccess VID start, the bill is {} ", billId);
        // doValidDispatch takes an array, so the single saved bill is wrapped in a one-element
        // array.
        DynamicObject[] dispatchBills = new DynamicObject[1];
        dispatchBills[0] = dispatchBillData;
        IDispatchBillService.getInstance().doValidDispatch(dispatchBills);
        LOGGER.info("dispatch bill excutePersonChangeEffectSuccess VID end, the bill is {} ", billId);
    }

    /**
     * Single lookup used by every callback. A missing bill comes back empty, and each caller
     * checks that with HRObjectUtils.isEmpty before writing.
     */
    private DynamicObject getDispatchBillData(long billId) {
        return IDispatchBillService.getInstance().queryOneDispatch(billId);
    }

}
