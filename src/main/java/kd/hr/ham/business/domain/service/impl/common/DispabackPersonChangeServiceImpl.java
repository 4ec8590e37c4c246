/*
 * Runs the person-change steps of dispatch-back bills. It builds overlap-check parameters from the
 * employment file and hands overlap checks to the dispatch service. It sends create and
 * termination notices tracked by per-bill status flags, and applies the effect through either the
 * new change flow or an effect message. It also records failure and, on success, terminates the
 * dispatch record. Status strings "0" and "3" are the states from which sending or effecting is
 * retried, and "1" marks done.
 */
package kd.hr.ham.business.domain.service.impl.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.repository.bill.DispatchBackRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.service.common.IDispatchPersonChangeService;
import kd.hr.ham.business.domain.service.handler.DispatchBackHPFSTemplatePropertyHandler;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;
import kd.hr.ham.business.mq.sender.DispbackPersonChangeSend;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 派返人员变动接口实现类
 */
public class DispabackPersonChangeServiceImpl implements IDispabackPersonChangeService {

    private static final Log LOG = LogFactory.getLog(DispabackPersonChangeServiceImpl.class);

    /** 按派出雇佣档案当前任职构建异动重叠校验参数，单据id由调用方设置 */
    @Override
    public CrossValidateParamDto getCrossValidateParamByRecordObj(DynamicObject ermanfile) {
        CrossValidateParamDto dto = new CrossValidateParamDto();
        // Only depemp and name are always set. Position, job and department fields stay null when
        // no current position relation exists.
        long depEmpId = ermanfile.getLong("depemp_id");
        dto.setPersonName(ermanfile.getString("name"));
        dto.setDepEmpId(String.valueOf(depEmpId));
        DynamicObject empPosRel = new HRBaseServiceHelper("hrpi_empposorgrel").loadDynamicObject(
                new QFilter("depemp", "=", depEmpId).and(new QFilter("iscurrentversion", "=", "1")));
        if (empPosRel != null) {
            dto.setPosType(empPosRel.getString("apositiontype"));
            dto.setPositionId(empPosRel.getLong("position_id"));
            dto.setPositionBoId(empPosRel.getLong("position.boid"));
            dto.setStdpositionId(empPosRel.getLong("stdposition_id"));
            dto.setStdpositionBoId(empPosRel.getLong("stdposition.boid"));
            dto.setJobId(empPosRel.getLong("job_id"));
            dto.setJobBoId(empPosRel.getLong("job.boid"));
            dto.setDeptinId(empPosRel.getLong("adminorg_id"));
        }
        return dto;
    }

    @Override
    public Map<Long, CrossValidateResDto> excutePersonOverlapCheckByParams(List<CrossValidateParamDto> params) {
        // Uses the same overlap check as dispatch bills, so both bill types get identical results.
        return IDispatchPersonChangeService.getInstance().excutePersonOverlapCheckByParams(params);
    }

    @Override
    public void excutePersonChangeNotice(DynamicObject[] dispBacks, PersonChangeOperateTypeEnum operateTypeEnum) {
        for (DynamicObject dispBack : dispBacks) {
            String noticStatusType;
            // A create resets the stop-notice status to "0", so a later termination sends its
            // notice again. Any operation other than create or termination skips the bill.
            if (PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE == operateTypeEnum) {
                noticStatusType = "submitnoticstatus";
                dispBack.set("stopnoticstatus", "0");
            } else if (PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO == operateTypeEnum) {
                noticStatusType = "stopnoticstatus";
            } else {
                continue;
            }
            // A failed send is logged and the loop goes on. The status keeps its old value, so the
            // bill stays eligible for the next try.
            try {
                // 未发送或发送失败时才发送
                if ("0".equals(dispBack.getString(noticStatusType)) || "3".equals(dispBack.getString(noticStatusType))) {
                    DispbackPersonChangeSend.sendNoticePersonChangeMsg(dispBack, operateTypeEnum.getValue());
                    // The status is set to "1" only after the send returns without throwing.
                    dispBack.set(noticStatusType, "1");
                }
            } catch (Exception e) {
                LOG.error("Dispback sendPersonChangeMsg error, the billId is :{}", dispBack.getString("id"), e);
            }
        }
        // Every passed bill is updated in one batch, including skipped ones and ones whose send
        // failed.
        DispatchBackRepository.getInstance().update(dispBacks);
    }

    /** 终止外派档案生成的派返单：发送终止通知 */
    @Override
    public void disprecordPersonChangeNoticeStop(DynamicObject[] dispBacks) {
        excutePersonChangeNotice(dispBacks, PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO);
    }

    /** 派返生效：新异动流程直接保存人员数据，否则发送生效消息 */
    @Override
    public void excutePersonChangeEffect(DynamicObject[] dispBacks, PersonChangeOperateTypeEnum operateTypeEnum) {
        for (DynamicObject dispBack : dispBacks) {
            long billId = dispBack.getLong("id");
            // 外部重复消息 + 定时扫描 防重
            if (!"0".equals(dispBack.getString("effectstatus")) && !"3".equals(dispBack.getString("effectstatus"))) {
                continue;
            }
            // The status check uses the passed object. The flow choice and the new-flow save use
            // this freshly loaded copy.
            DynamicObject oneDispBack = getDispatchBackData(billId);
            if (oneDispBack == null) {
                continue;
            }
            if (oneDispBack.getBoolean("affaction.isnewchgaction")) {
                // In the new flow this method does not change effectstatus. The handler's save
                // hooks decide the written result.
                DispatchBackHPFSTemplatePropertyHandler.getInstance().saveHPFSEffectMessage(new DynamicObject[]{oneDispBack});
            } else {
                // In the old flow the status becomes "1" once the message is sent, and the passed
                // object is saved.
                DispbackPersonChangeSend.sendAckPersonChangeEffectMsg(dispBack, operateTypeEnum.getValue());
                dispBack.set("effectstatus", "1");
                DispatchBackRepository.getInstance().updateOne(dispBack);
            }
        }
    }

    @Override
    public void excutePersonChangeEffectFail(long billId) {
        DynamicObject dispBack = getDispatchBackData(billId);
        if (dispBack == null) {
            return;
        }
        // Setting "3" makes the bill eligible again in excutePersonChangeEffect.
        dispBack.set("effectstatus", "3");
        DispatchBackRepository.getInstance().updateOne(dispBack);
        LOG.info("dispatch back excutePersonChangeEffectFail, the bill id is {}", billId);
    }

    /** 派返生效成功：终止外派档案 */
    @Override
    public void excutePersonChangeEffectSuccess(long billId, Long aErfileId) {
        DynamicObject dispBack = getDispatchBackData(billId);
        if (dispBack == null) {
            return;
        }
        // The termination result is only logged. A false result does not change the bill.
        boolean terminated = DispatchRecordService.getInstance().terminateRecord(dispBack);
        LOG.info("dispatch back excutePersonChangeEffectSuccess, the bill id is {}, erfile is {}, record terminated: {}",
                billId, aErfileId, terminated);
    }

    /** 派返单，不存在时记录日志并返回 null */
    private DynamicObject getDispatchBackData(long billId) {
        // A missing bill is logged at error level and returned as null, so every caller checks for
        // null and stops.
        DynamicObject dispBack = IDispatchBackBillService.getInstance().queryOneDispatchBack(billId);
        if (dispBack == null) {
            LOG.error("dispatch back bill data does not exist, the bill id is {}", billId);
        }
        return dispBack;
    }
}
