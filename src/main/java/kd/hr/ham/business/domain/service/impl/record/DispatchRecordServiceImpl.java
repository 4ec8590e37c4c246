/*
 * Manages dispatch records that are built from dispatch bills. It creates a record, validates and
 * performs termination through a dispatch-back bill, terminates a record by person or ahead of a
 * personnel transfer, applies plan changes, and revokes a transfer event. Record writes go through
 * HamHistoryModelService as history-model saves. When a record has "ismodify" set, termination
 * looks up its temp version by "boid" and acts on that copy instead. The three validate methods
 * chain ValidateProducer rules into a DyObjValidateContext and return it without throwing. Query
 * helpers add "iscurrentversion" = "1" so that only current versions are read.
 */
package kd.hr.ham.business.domain.service.impl.record;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.ham.business.domain.repository.DispatchRepository;
import kd.hr.ham.business.domain.repository.bill.DispatchBackRepository;
import kd.hr.ham.business.domain.repository.bill.RecordChangeRepository;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordBusEventRepository;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.service.common.IPersonalChangeExternalService;
import kd.hr.ham.business.domain.service.handler.HPFSTemplatePropertyHandler;
import kd.hr.ham.business.domain.service.history.HamHistoryModelService;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.domain.service.validator.ValidateProducer;
import kd.hr.ham.common.dispatch.bean.CreateRecordDto;
import kd.hr.ham.common.dispatch.constants.AffactionConstants;
import kd.hr.ham.common.dispatch.enums.DisAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.enums.record.DispatchRecordStatusEnum;
import kd.hr.ham.common.dispatch.enums.record.TermRecordTaskStatus;
import kd.hr.ham.common.dispatch.utils.DyObjOperateUtils;
import kd.hr.ham.common.dispatch.utils.HamResultUtils;
import kd.hr.ham.common.dispatch.utils.ObjectUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.http.util.Asserts;

/**
 * 外派档案service实现
 */
public class DispatchRecordServiceImpl implements DispatchRecordService {
    private static final Log LOG = LogFactory.getLog(DispatchRecordServiceImpl.class);
    /**
     * One repository instance shared by the methods below. Some methods call
     * DispatchRecordRepository.getInstance() directly instead of using this field.
     */
    private final static DispatchRecordRepository RECORD_REPOSITORY = DispatchRecordRepository.getInstance();

    /**
     * The DTO is checked first, so a null DTO, null ids or an existing valid record for the
     * dispatch return a failure map before the bill is loaded. A missing bill is logged and also
     * returned as a failure. Building and saving sit in one try block, so any exception, including
     * a null pointer from missing bill data, becomes a failure map carrying the exception message
     * instead of propagating. On success the map wraps the saved record.
     */
    @Override
    public Map<String, Object> createRecord(CreateRecordDto createRecordDto) {
        Map<String, Object> checkResult = checkCreateParam(createRecordDto);
        if (!HamResultUtils.isSuccess(checkResult)) {
            return checkResult;
        }
        DynamicObject dispatchDt = DispatchRepository.getInstance().queryOne(createRecordDto.getDispatchId());
        if (dispatchDt == null) {
            LOG.warn("createRecord no dispatch：{}", createRecordDto.toString());
            return HamResultUtils.fail("createRecord no dispatch");
        }
        LOG.info("createRecord start：{}", createRecordDto.toString());

        try {
            // The record is built fully in memory and persisted only by noLineTimeHisSave, so an
            // exception while copying fields happens before any save is attempted.
            DynamicObject record = createRecord(dispatchDt, createRecordDto.getNewErmanFileId());
            HamHistoryModelService.getInstance().noLineTimeHisSave(new DynamicObject[]{record});
            return HamResultUtils.success(record);
        } catch (Exception exception) {
            LOG.error("createRecord error: ", exception);
            return HamResultUtils.fail(exception.getMessage());
        }
    }

    /**
     * 产生派入档案
     *
     * @param dispatchBill  派遣单据
     * @param newErmanFileId 外派时，生成的 入职档案 id
     * @return 外派档案
     */
    private DynamicObject createRecord(DynamicObject dispatchBill, long newErmanFileId) {
        // The empty object gets a freshly generated long id for the record entity before any field
        // is filled, so the record saved later carries this id.
        DynamicObject dispatchRecord = RECORD_REPOSITORY.generateEmptyDynamicObject();
        dispatchRecord.set("id", ORM.create().genLongId(RECORD_REPOSITORY.getEntityName()));

        // The record name is the name of the employment file's file type. The bill's "ermanfile"
        // and its "filetype" must both be present, or a NullPointerException follows, which the
        // public createRecord turns into a failure result.
        DynamicObject erManFile = dispatchBill.getDynamicObject("ermanfile");
        dispatchRecord.set("name", erManFile.getDynamicObject("filetype").get("name"));
        // 来源单据
        dispatchRecord.set("dispatch", dispatchBill.getLong("id"));
        // 任职组织
        dispatchRecord.set("org", dispatchBill.get("org"));
        // 新生成的雇佣档案
        dispatchRecord.set("ermanfile", newErmanFileId);
        // 状态 有效
        dispatchRecord.set("dispstatus", DispatchRecordStatusEnum.VALID.getCode());
        // 人员档案
        dispatchRecord.set("depemp", erManFile.get("depemp"));
        // 外出区域
        dispatchRecord.set("countryout", dispatchBill.get("countryout"));
        // 外出任职受雇公司
        dispatchRecord.set("companyout", dispatchBill.get("companyout"));
        // 外出部门
        dispatchRecord.set("deptout", dispatchBill.get("deptout"));
        // 外出岗位标准
        dispatchRecord.set("standardposout", dispatchBill.get("standardposout"));
        // 离岗日期
        dispatchRecord.set("leavedate", dispatchBill.get("leavedate"));
        // 外出岗位
        dispatchRecord.set("positionout", dispatchBill.get("positionout"));
        // 外派时所在部门负责人
        dispatchRecord.set("outincharge", dispatchBill.get("dispatchaincharge"));
        // 外派时直接上级
        dispatchRecord.set("outsuperior", dispatchBill.get("dispatchasuperior"));
        // 外派单据外出部门长编码
        dispatchRecord.set("deptlongnumoutvid", dispatchBill.get("deptlongnumoutvid"));
        // 外派外出组织
        dispatchRecord.set("orgout", dispatchBill.get("orgout"));
        // 外派外出行政组织
        dispatchRecord.set("adminorgout", dispatchBill.get("adminorgout"));
        // 外派外出组织等级
        dispatchRecord.set("empgroupout", dispatchBill.get("empgroupout"));
        // 外派单据外出组织长编码
        dispatchRecord.set("orglongnumoutvid", dispatchBill.get("orglongnumoutvid"));
        // 外派单据外出行政组织长编码
        dispatchRecord.set("adminorglongnumoutvid", dispatchBill.get("adminorglongnumoutvid"));
        // 外派外出职位
        dispatchRecord.set("jobout", dispatchBill.get("jobout"));
        // 外派类型
        dispatchRecord.set("disptype", dispatchBill.get("disptype"));
        // 外派原因
        dispatchRecord.set("dispreason", dispatchBill.get("dispreason"));
        // 外派去向区域
        dispatchRecord.set("dependencyin", dispatchBill.get("dependencyin"));
        // 外派去向类型
        dispatchRecord.set("dependencytypein", dispatchBill.get("dependencytypein"));
        // 外派去向单位
        dispatchRecord.set("cmpempin", dispatchBill.get("cmpempin"));
        // 外派去向国家
        dispatchRecord.set("countryin", dispatchBill.get("countryin"));
        // 外派去向公司
        dispatchRecord.set("companyin", dispatchBill.get("companyin"));
        // 外派去向部门
        dispatchRecord.set("deptin", dispatchBill.get("deptin"));
        // 外派去向岗位标准
        dispatchRecord.set("standardposin", dispatchBill.get("standardposin"));
        // 外派去向岗位
        dispatchRecord.set("positionin", dispatchBill.get("positionin"));
        // 外派去向工作地点
        dispatchRecord.set("baselocationin", dispatchBill.get("baselocationin"));
        // 报到日期
        dispatchRecord.set("reachdate", dispatchBill.get("reachdate"));
        // 派遣开始日期
        dispatchRecord.set("startdate", dispatchBill.get("startdate"));
        // 计划结束日期
        dispatchRecord.set("planenddate", dispatchBill.get("enddate"));
        // 计划时长
        dispatchRecord.set("planduration", dispatchBill.get("duration"));
        // 外派去向上级
        dispatchRecord.set("insuperior", dispatchBill.get("dispatchinsuperior"));
        // 外派去向负责人
        dispatchRecord.set("inincharge", dispatchBill.get("dispatchinincharge"));
        // 外派单据去向部门长编码
        dispatchRecord.set("deptlongnuminvid", dispatchBill.get("deptlongnuminvid"));
        // 外派去向组织
        dispatchRecord.set("orgin", dispatchBill.get("orgin"));
        // 外派去向行政组织
        dispatchRecord.set("adminorgin", dispatchBill.get("adminorgin"));
        // 外派去向组织等级
        dispatchRecord.set("empgroupin", dispatchBill.get("empgroupin"));
        // 外派单据去向组织长编码
        dispatchRecord.set("orglongnuminvid", dispatchBill.get("orglongnuminvid"));
        // 外派单据去向行政组织长编码
        dispatchRecord.set("adminorglongnuminvid", dispatchBill.get("adminorglongnuminvid"));
        // Bill and record keys do not always match: the bill's "inradiogroupfield" lands in
        // "pospatternin", "enddate" in "planenddate", "duration" in "planduration" and
        // "dispatchaincharge" in "outincharge". Renaming a field on either side means checking
        // both keys.
        dispatchRecord.set("jobin", dispatchBill.get("jobin"));
        dispatchRecord.set("pospatternin", dispatchBill.get("inradiogroupfield"));
        dispatchRecord.set("indarkposition", dispatchBill.get("indarkposition"));
        // Operate info is stamped after every business field is set. The record is returned
        // unsaved, and the public createRecord does the save.
        DyObjOperateUtils.updateOperateInfo(dispatchRecord);
        return dispatchRecord;
    }

    /**
     * 业务检查派入档案创建参数是否有效
     *
     * @param createRecordDto 派入档案创建参数
     * @return 检查结果
     */
    private Map<String, Object> checkCreateParam(CreateRecordDto createRecordDto) {
        // Checks run in a fixed order and stop at the first failure: null DTO, null dispatch id,
        // null new employment-file id, then a database check for a valid record already tied to
        // the same dispatch. The last check rejects a second create for one dispatch bill.
        if (createRecordDto == null) {
            LOG.warn("createRecord param cannot be null");
            return HamResultUtils.fail("createRecordDto is null");
        }

        Long dispatchId = createRecordDto.getDispatchId();

        if (Objects.isNull(dispatchId)) {
            LOG.warn("createRecord dispatchId cannot be null");
            return HamResultUtils.fail("dispatchId is null");
        }

        if (Objects.isNull(createRecordDto.getNewErmanFileId())) {
            LOG.warn("createRecord newErmanFileId cannot be null");
            return HamResultUtils.fail("newErmanFileId is null");
        }

        if (DispatchRecordRepository.getInstance().hasValidRecordByDispatch(dispatchId)) {
            LOG.warn("createRecord hasValidDispatchRecord, dispatchId:{}", dispatchId);
            return HamResultUtils.fail("hasValidDispatchRecord");
        }

        return HamResultUtils.success();
    }


    /**
     * Validates a record before a dispatch-back bill is raised against it. Three rules are
     * chained. "dispstatus" must equal the valid code, "termtaskstatus" must not equal the
     * processing code, and no temp version may exist for the record's "boid". Failures are written
     * into the returned context instead of being thrown.
     */
    @Override
    public DyObjValidateContext dispatchBackValidate(DynamicObject dynamicObject) {
        DyObjValidateContext dyObjValidateContext = ValidateProducer.init(dynamicObject);
        String recordStatusErrorMsg = ResManager.loadKDString("当前档案已终止，请勿重复操作。",
                "DispatchRecordServiceImpl_0", "hr-ham-business");
        String termTaskStatusMsg = ResManager.loadKDString("当前档案存在“待生效”的终止任务，请勿重复操作。",
                "DispatchRecordServiceImpl_6", "hr-ham-business");
        ValidateProducer
                .produce("dispstatus", recordStatusErrorMsg,
                        context -> {
                            DynamicObject dy = context.getDynamicObject();
                            return HRStringUtils.equals(dy.getString("dispstatus"),
                                    DispatchRecordStatusEnum.VALID.getCode());
                        })
                .and(ValidateProducer.produce("termtaskstatus", termTaskStatusMsg, context -> {
                    DynamicObject dy = context.getDynamicObject();
                    return !HRStringUtils.equals(dy.getString("termtaskstatus"), TermRecordTaskStatus.PROCESSING.getCode());
                }))
                .and(context -> {
                    DynamicObject dy = context.getDynamicObject();
                    // This rule is a plain predicate with no key or message of its own, so on
                    // failure it writes its result into the validator context itself. It reuses
                    // the "termtaskstatus" key and the pending-termination message, so users see
                    // the same text as for the second rule.
                    boolean hasTempRecord = RECORD_REPOSITORY.hasTempRecord(dy.getLong("boid"));
                    if (!hasTempRecord) {
                        return true;
                    }
                    context.getValidatorContext().setResult("termtaskstatus", termTaskStatusMsg);
                    return false;
                })
                .test(dyObjValidateContext);
        return dyObjValidateContext;
    }

    /**
     * Uses the same rules as dispatchBackValidate except that the record's own "termtaskstatus"
     * value is not checked. Only the valid-status rule and the temp-version lookup apply, and a
     * temp version is still reported under "termtaskstatus".
     */
    @Override
    public DyObjValidateContext changeRecordValidate(DynamicObject dynamicObject) {
        DyObjValidateContext dyObjValidateContext = ValidateProducer.init(dynamicObject);
        String recordStatusErrorMsg = ResManager.loadKDString("当前档案已终止，请勿重复操作。",
                "DispatchRecordServiceImpl_0", "hr-ham-business");
        String termTaskStatusMsg = ResManager.loadKDString("当前档案存在“待生效”的终止任务，请勿重复操作。",
                "DispatchRecordServiceImpl_6", "hr-ham-business");
        ValidateProducer
                .produce("dispstatus", recordStatusErrorMsg,
                        context -> {
                            DynamicObject dy = context.getDynamicObject();
                            return HRStringUtils.equals(dy.getString("dispstatus"),
                                    DispatchRecordStatusEnum.VALID.getCode());
                        })
                .and(context -> {
                    DynamicObject dy = context.getDynamicObject();
                    boolean hasTempRecord = RECORD_REPOSITORY.hasTempRecord(dy.getLong("boid"));
                    if (!hasTempRecord) {
                        return true;
                    }
                    context.getValidatorContext().setResult("termtaskstatus", termTaskStatusMsg);
                    return false;
                })
                .test(dyObjValidateContext);
        return dyObjValidateContext;
    }

    /**
     * Applies the dispatch-back rules, then adds two repository lookups keyed by the record id.
     * The first looks for an in-progress record-change bill and the second for a usable
     * dispatch-back bill. A found bill is reported with its bill number under "dispchangenow" or
     * "dispback" respectively.
     */
    @Override
    public DyObjValidateContext terminateRecordValidate(DynamicObject dynamicObject) {
        DyObjValidateContext dyObjValidateContext = ValidateProducer.init(dynamicObject);
        String recordStatusErrorMsg = ResManager.loadKDString("当前档案已终止，请勿重复操作。",
                "DispatchRecordServiceImpl_0", "hr-ham-business");
        String termTaskStatusMsg = ResManager.loadKDString("当前档案存在“待生效”的终止任务，请勿重复操作。",
                "DispatchRecordServiceImpl_6", "hr-ham-business");
        ValidateProducer
                .produce("dispstatus", recordStatusErrorMsg,
                        context -> {
                            DynamicObject dy = context.getDynamicObject();
                            return HRStringUtils.equals(dy.getString("dispstatus"),
                                    DispatchRecordStatusEnum.VALID.getCode());
                        })
                .and(ValidateProducer.produce("termtaskstatus", termTaskStatusMsg, context -> {
                    DynamicObject dy = context.getDynamicObject();
                    String termTaskStatus = dy.getString("termtaskstatus");
                    return !HRStringUtils.equals(termTaskStatus, TermRecordTaskStatus.PROCESSING.getCode());
                }))
                .and(context -> {
                    DynamicObject dy = context.getDynamicObject();
                    boolean hasTempRecord = RECORD_REPOSITORY.hasTempRecord(dy.getLong("boid"));
                    if (!hasTempRecord) {
                        return true;
                    }
                    context.getValidatorContext().setResult("termtaskstatus", termTaskStatusMsg);
                    return false;
                })
                .and(context -> {
                    DynamicObject dy = context.getDynamicObject();
                    DynamicObject recordChange =
                            RecordChangeRepository.getInstance().queryProcessingByRecord(dy.getLong("id"));
                    if (Objects.isNull(recordChange)) {
                        return true;
                    }
                    // The message has two positional slots. %1$s takes the change bill's person
                    // name and %2$s its bill number, so person "A" on bill "C-1" reads as the
                    // record "A" being in change bill "C-1".
                    String errorMsg = ResManager.loadKDString("所选档案“%1$s”已经存在于变更单据“%2$s”中。",
                            "DispatchRecordServiceImpl_5", "hr-ham-business");
                    String name = recordChange.getDynamicObject("person").getString("name");
                    context.getValidatorContext()
                            .setResult("dispchangenow", String.format(errorMsg, name, recordChange.getString("billno")));
                    return false;
                })
                .and(context -> {
                    DynamicObject dy = context.getDynamicObject();
                    DynamicObject dispatchBack = DispatchBackRepository.getInstance()
                            .queryUsefulByRecord(dy.getLong("id"));
                    if (Objects.isNull(dispatchBack)) {
                        return true;
                    }
                    // The default text describes a back bill still under approval. When the found
                    // bill's "billstatus" equals the approve-passed code, the text switches to the
                    // pending-effect wording, so one lookup covers both states.
                    String errorMsg = ResManager.loadKDString("检测到人员已有审批中的派返单“%s”。",
                            "DispatchRecordServiceImpl_1", "hr-ham-business");
                    if (HRStringUtils.equals(dispatchBack.getString("billstatus"),
                            DispatchAuditStatusEnum.APPROVEPASSED.getCode())) {
                        errorMsg = ResManager.loadKDString("检测到人员已有待生效的派返单“%s”。",
                                "DispatchRecordServiceImpl_2", "hr-ham-business");
                    }
                    // Locale.ROOT keeps the formatting independent of the server's default locale.
                    // The single %s slot takes the back bill's number.
                    context.getValidatorContext().
                            setResult("dispback", String.format(Locale.ROOT, errorMsg, dispatchBack.getString("billno")),
                                    Boolean.FALSE);
                    return false;
                })
                .test(dyObjValidateContext);
        return dyObjValidateContext;
    }

    /**
     * Applies an effective dispatch-back bill to the current valid record of the bill's employment
     * file, inside a required transaction. Record and bill updates share that transaction, so any
     * exception marks it for rollback and the method returns false with neither change kept.
     */
    @Override
    public boolean terminateRecord(DynamicObject dispatchBack) {
        // This read runs before the transaction and outside the try block. A bill without
        // "ermanfile" therefore throws to the caller instead of returning false.
        long erManFile = dispatchBack.getDynamicObject("ermanfile").getLong("id");
        try (TXHandle txHandle = TX.required("terminateRecord")) {
            try {
                LOG.info("terminateRecord erManFile:{},dispatchBack:{}", erManFile, dispatchBack.getLong("id"));
                DynamicObject dispRecord = RECORD_REPOSITORY.queryCurrentValidOneByErFileId(erManFile);
                // A missing current record makes this call throw, which lands in the catch and
                // rolls back. When the record has a pending temp version, the temp copy receives
                // the return data and task status "2" and is made effective through
                // noLineTimeHisEffectTemp, while the current record is left as is. Otherwise the
                // current record is closed directly: invalid status, termination source "1",
                // modifier stamps, and a history save with the extra true flag.
                if (dispRecord.getBoolean("ismodify")) {
                    DynamicObject tempRecord = RECORD_REPOSITORY.queryTempByBoId(dispRecord.getLong("boid"));
                    tempRecord.set("termtaskstatus", "2");
                    updateBack2Record(dispatchBack, tempRecord);
                    HamHistoryModelService.getInstance().noLineTimeHisEffectTemp(new DynamicObject[]{tempRecord});
                } else {
                    updateBack2Record(dispatchBack, dispRecord);
                    dispRecord.set("dispstatus", DispatchRecordStatusEnum.INVALID.getCode());
                    dispRecord.set("termsource", "1");
                    DyObjOperateUtils.updateModifyInfo(dispRecord);
                    HamHistoryModelService.getInstance().noLineTimeHisSave(new DynamicObject[]{dispRecord}, true);
                }
                // The bill is updated only after the record branch has succeeded. Its effect
                // status, effect time and processed audit status are saved in the same transaction
                // as the record.
                dispatchBack.set("effectstatus", "2");
                dispatchBack.set("effecttime", new Date());
                dispatchBack.set("auditstatus", DisAuditStatusEnum.PROCESSED.getCode());
                DispatchBackRepository.getInstance().saveOne(dispatchBack);
                return true;
            } catch (Exception exception) {
                txHandle.markRollback();
                LOG.error("terminate record error: ", exception);
                return false;
            }
        }
    }

    /**
     * Terminates the current record ahead of a personnel transfer. It generates and saves a new
     * dispatch-back bill, starts the stop notice, then closes the record against that bill. Unlike
     * terminateRecord it opens no transaction of its own, so whether earlier writes survive an
     * exception depends on the caller. Any exception, including a missing current record, is
     * logged at info level and yields false.
     */
    @Override
    public boolean termBeforePersonTransValidByErManFile(long erManFileId, Object backLocation,
                                                         Date endDate, Object termReason) {
        try {
            DynamicObject dispRecord = RECORD_REPOSITORY.queryCurrentValidOneByErFileId(erManFileId);
            LOG.info("termBeforePersonTransValid erManFileId:{},dispatchRecord:{}", erManFileId,
                    dispRecord.getLong("id"));
            DispatchBackRepository backRepository = DispatchBackRepository.getInstance();
            DynamicObject newDispBack = backRepository.generateEmptyDynamicObject();
            // An in-flight back bill for the same employment file is abandoned with a fixed
            // reason, and its fields are copied into the new bill. The new bill therefore starts
            // from whatever return data the old one held; with no in-flight bill it starts empty.
            DynamicObject dispBack = DispatchBackRepository.getInstance().queryUsefulByErManFile(erManFileId);
            if (Objects.nonNull(dispBack)) {
                IDispatchBackBillService.getInstance().terminate(dispBack,
                        ResManager.loadKDString("外派档案操作终止，在途派返单执行“废弃”操作。",
                                "DispatchRecordServiceImpl_4", "hr-ham-business"));
                HRDynamicObjectUtils.copy(dispBack, newDispBack);
            }
            // The id is assigned after the copy, so whatever id the copy brought over is replaced
            // by a freshly generated one.
            newDispBack.set("id", ORM.create().genLongId(backRepository.getEntityName()));
            newDispBack.set("genbytermrecord", "0");
            newDispBack.set("baselocationback", backLocation);
            newDispBack.set("backstatus", DispatchBackStatusEnum.PASS.getCode());
            // The bill number is requested from the code rule after id, flag, location and back
            // status are set, so those values are already on the object passed to the rule.
            newDispBack.set("billno",
                    CodeRuleServiceHelper.getNumber(backRepository.getEntityName(), newDispBack, null));
            // These links tie the bill to this record and its employment file and carry over the
            // record's start date, overriding any copied values.
            newDispBack.set("dispatchrecord", dispRecord.getLong("id"));
            newDispBack.set("ermanfile", dispRecord.get("ermanfile"));
            newDispBack.set("startdate", dispRecord.get("startdate"));

            DynamicObjectType dynamicObjectType = newDispBack.getDynamicObjectType();
            // "affaction" is read as a base-data property so that both its name and its default
            // value are available to the two branches below.
            BasedataProp affAction = (BasedataProp) dynamicObjectType.getProperty("affaction");
            // 是否走新的人员异动流程
            boolean businessValue = HPFSTemplatePropertyHandler.isNewChgAction("ham_dispatch_hpfs_new");
            // In the new personnel-change flow, the action takes the new constant. Return data is
            // rebuilt from the card fields of the employee's primary employment file, and record
            // data from the dispatch record. If no primary file is found, only an error is logged
            // and the bill keeps its copied or empty fields.
            if (businessValue) {
                newDispBack.set(affAction.getName(), AffactionConstants.DISP_END_AFFACTION_NEW);

                // 取主任职雇佣档案
                DynamicObject primaryErManFile = IPersonAboutService.getInstance().getPrimaryErManFile(dispRecord.getDynamicObject("ermanfile").getLong("employee_id"));
                if (primaryErManFile == null) {
                    LOG.error("DispatchRecordServiceImpl.termBeforePersonTransValidByErManFile CAN NOT FIND primaryErManFile");
                } else {
                    long mainErmanFile = primaryErManFile.getLong("id");

                    Map<String, Object> params = IPersonAboutService.getInstance().getCardFields(mainErmanFile);

                    // 派返信息 取自主任职雇佣档案
                    Map<String, Object> backInitParam = IDispatchBackBillService.getInstance().buildBackAreaParam(params);
                    backInitParam.forEach((key, value) -> newDispBack.set(key, value));

                    // 外派档案信息 取自外派档案
                    Map<String, Object> recordInitParam = IDispatchBackBillService.getInstance().buildRecordAreaParam(dispRecord);
                    recordInitParam.forEach((key, value) -> newDispBack.set(key, value));
                }
            } else {
                // In the old flow, the action id comes from the property's default-value function
                // parameter, parsed as JSON. Each step is wrapped in Optional, so a missing
                // default or parameter leaves the action unset instead of failing.
                Optional.ofNullable(affAction.getDefValue2())
                        .flatMap(obj -> Optional.ofNullable(obj.getFuncParameter()))
                        .ifPresent(param -> newDispBack.set(affAction.getName(), JSON.parseObject(param).get("id")));
            }
            // The end date is set after the copy and the parameter maps, so the caller's endDate
            // overrides any value those brought in. The effect and notice statuses start at "0".
            newDispBack.set("enddate", endDate);
            newDispBack.set("effectstatus", "0");
            newDispBack.set("submitnoticstatus", "0");
            newDispBack.set("stopnoticstatus", "0");
            DyObjOperateUtils.updateOperateInfo(newDispBack);
            backRepository.saveOne(newDispBack);
            LOG.info("termBeforePersonTransValid invoke PersonChange, dispatchBack:{}", newDispBack.getLong("id"));
            // The bill is saved before the stop notice is sent, so the notice service receives a
            // persisted bill id.
            IDispabackPersonChangeService.getInstance().disprecordPersonChangeNoticeStop(new DynamicObject[]{newDispBack});
            // updateBack2Record copies the bill's "enddate", which is the caller's endDate, into
            // the record. The record is then marked invalid, with termination task processing and
            // source "2", and saved with the false flag, the same pattern backPreValid uses.
            updateBack2Record(newDispBack, dispRecord);
            dispRecord.set("dispreasonend", termReason);
            dispRecord.set("dispstatus", DispatchRecordStatusEnum.INVALID.getCode());
            dispRecord.set("termtaskstatus", TermRecordTaskStatus.PROCESSING.getCode());
            dispRecord.set("termsource", "2");
            HamHistoryModelService.getInstance().noLineTimeHisSave(new DynamicObject[]{dispRecord}, false);
        } catch (Exception exception) {
            LOG.info("termBeforePersonTransValid error: ", exception);
            return false;
        }
        return true;
    }

    /**
     * Terminates the current valid record of a person inside a required transaction, without
     * creating a back bill. No record means a warning and false; nothing was written, so no
     * rollback is marked. With a pending temp version, only the temp copy gets end date and task
     * status "2" and is made effective, and termReason is not stored. Otherwise the record is
     * closed directly with source "2" and the reason. Any exception rolls back and returns false.
     */
    @Override
    public boolean terminateRecordByPerson(long personId, Object termReason, Date endDate) {
        try (TXHandle txHandle = TX.required("terminateRecordByPerson")) {
            try {
                DynamicObject dispRecord = RECORD_REPOSITORY.queryCurrentValidOneByPerson(personId);
                if (Objects.isNull(dispRecord)) {
                    LOG.warn("terminateRecordByPerson dispRecord is null, personId:{}", personId);
                    return false;
                }
                if (dispRecord.getBoolean("ismodify")) {
                    DynamicObject tempRecord = RECORD_REPOSITORY.queryTempByBoId(dispRecord.getLong("boid"));
                    tempRecord.set("termtaskstatus", "2");
                    tempRecord.set("enddate", endDate);
                    HamHistoryModelService.getInstance().noLineTimeHisEffectTemp(new DynamicObject[]{tempRecord});
                } else {
                    dispRecord.set("enddate", endDate);
                    dispRecord.set("dispstatus", DispatchRecordStatusEnum.INVALID.getCode());
                    dispRecord.set("termsource", "2");
                    dispRecord.set("dispreasonend", termReason);
                    DyObjOperateUtils.updateOperateInfo(dispRecord);
                    HamHistoryModelService.getInstance().noLineTimeHisSave(new DynamicObject[]{dispRecord});
                }

            } catch (Exception exception) {
                txHandle.markRollback();
                LOG.info("termBeforePersonTransValid error: ", exception);
                return false;
            }
        }
        return true;
    }

    /**
     * Applies a record-change bill's planned type, start date, end date and duration to the
     * current version of the referenced record. A null bill or a missing "dispatchrecord" returns
     * false. The change bill id is stored in "dispchangenow", the key terminateRecordValidate also
     * reports under.
     */
    @Override
    public boolean changeRecord(DynamicObject recordChange) {
        if (Objects.isNull(recordChange)) {
            return false;
        }
        DynamicObject recordFormChange = recordChange.getDynamicObject("dispatchrecord");
        if (Objects.isNull(recordFormChange)) {
            return false;
        }
        LOG.info("changeRecord, recordChangeId:{}", recordChange.getLong("id"));
        DynamicObject dispatchRecord = DispatchRecordRepository.getInstance().queryCurrentOneByRecord(recordFormChange.getLong("id"));
        if (dispatchRecord.getBoolean("ismodify")) {
            // A record with a pending temp version is refused with a KDBizException that is not
            // caught here, so the caller sees an exception instead of false. For record id 100 the
            // message reads "record:{100} is changing".
            throw new KDBizException(String.format(Locale.ROOT, "record:{%s} is changing", dispatchRecord.getString("id")));
        }
        dispatchRecord.set("disptype", recordChange.get("plandisptype"));
        dispatchRecord.set("startdate", recordChange.get("planstartdate"));
        dispatchRecord.set("planenddate", recordChange.get("planenddate"));
        dispatchRecord.set("planduration", recordChange.get("planduration"));
        dispatchRecord.set("dispchangenow", recordChange.get("id"));
        DyObjOperateUtils.updateModifyInfo(dispatchRecord);
        HamHistoryModelService.getInstance().noLineTimeHisSave(new DynamicObject[]{dispatchRecord});
        return true;
    }

    /**
     * Closes the current valid record ahead of a back bill taking effect. It copies the return
     * data, marks the record invalid with termination task processing and source "1", and saves
     * with the false flag. It returns false whenever it completes, and a bill without "ermanfile"
     * or a missing record throws from here.
     */
    @Override
    public boolean backPreValid(DynamicObject dispatchBack) {
        long erManFileId = dispatchBack.getDynamicObject("ermanfile").getLong("id");
        DynamicObject dispatchRecord = RECORD_REPOSITORY.queryCurrentValidOneByErFileId(erManFileId);
        updateBack2Record(dispatchBack, dispatchRecord);
        dispatchRecord.set("dispstatus", DispatchRecordStatusEnum.INVALID.getCode());
        dispatchRecord.set("termtaskstatus", TermRecordTaskStatus.PROCESSING.getCode());
        dispatchRecord.set("termsource", "1");
        HamHistoryModelService.getInstance().noLineTimeHisSave(new DynamicObject[]{dispatchRecord}, false);
        return false;
    }


    /**
     * 更新派入档案中派返相关信息
     *
     * @param dispatchBack   派返单
     * @param dispatchRecord 派入档案
     */
    private void updateBack2Record(DynamicObject dispatchBack, DynamicObject dispatchRecord) {
        // Asserts.notNull from Apache HttpCore throws IllegalStateException naming the argument. A
        // null record from a lookup thus fails here with that message instead of a
        // NullPointerException on the first set.
        Asserts.notNull(dispatchBack, "dispatchBack");
        Asserts.notNull(dispatchRecord, "dispatchRecord");
        // Return country, company, organisation, standard post, position, location, date, reason
        // and duration are copied from the bill as they are, with no conversion.
        dispatchRecord.set("countryback", dispatchBack.get("countryback"));
        dispatchRecord.set("companyback", dispatchBack.get("companyback"));
        dispatchRecord.set("adminorgback", dispatchBack.get("adminorgback"));
        dispatchRecord.set("poststandardback", dispatchBack.get("poststandardback"));
        dispatchRecord.set("positionback", dispatchBack.get("positionback"));
        dispatchRecord.set("baselocationback", dispatchBack.get("baselocationback"));
        dispatchRecord.set("backdate", dispatchBack.get("backdate"));
        dispatchRecord.set("dispbackreason", dispatchBack.get("dispbackreason"));
        dispatchRecord.set("duration", dispatchBack.get("duration"));
        // 派返单派返部门长编码
        dispatchRecord.set("deptlongnumbackvid", dispatchBack.get("deptlongnumbackvid"));
        // 派返组织
        dispatchRecord.set("orgback", dispatchBack.get("orgback"));
        // 派返行政组织
        dispatchRecord.set("adminorgback", dispatchBack.get("adminorgback"));
        // 派返组织等级
        dispatchRecord.set("empgroupback", dispatchBack.get("empgroupback"));
        // 派返单派返行政组织长编码
        dispatchRecord.set("adminorglongnumbackvid", dispatchBack.get("adminorglongnumbackvid"));
        // The record points back to the bill that closed it, and the bill's end date replaces any
        // end date the record held before.
        dispatchRecord.set("dispback", dispatchBack.get("id"));
        dispatchRecord.set("enddate", dispatchBack.get("enddate"));
    }


    /**
     * The ids are matched against "depemp.id", so for this query they are person-file ids. Only
     * rows whose status is the valid code and that are the current version are returned, loading
     * status, dispatch, employment file and person file.
     */
    @Override
    public DynamicObject[] getRecordByDispatchIds(List<Long> ids) {
        // "in" with one code acts as equality. The status and version filters are joined with
        // "and" into one filter, passed next to the person filter.
        QFilter statusFilter = new QFilter("dispstatus", "in", DispatchRecordStatusEnum.VALID.getCode());
        QFilter curVersion = new QFilter("iscurrentversion", "=", "1");
        return DispatchRecordRepository.getInstance().query("dispstatus,dispatch,ermanfile,depemp",
                new QFilter[]{new QFilter("depemp.id", "in", ids), statusFilter.and(curVersion)});
    }

    /**
     * Read-only lookup of the current valid record for an employment file. It goes through the
     * repository's load method, while terminateRecord and backPreValid use
     * queryCurrentValidOneByErFileId.
     */
    @Override
    public DynamicObject queryOneDispatchRecord(Long ermanFileId) {
        return DispatchRecordRepository.getInstance().loadCurrentValidOneByErFileId(ermanFileId);
    }

    /**
     * Revokes the history-model transfer event tied to the record that a personnel change
     * produced. An empty change detail, or no invalid record for the changed employment files,
     * only logs and returns. The bus event for the found record supplies the event id, and
     * revocation runs only when that id is non-zero.
     */
    @Override
    public void rollbackDispatchRecord(Long recordId) {
        Map<String, Object> recordMap = IPersonalChangeExternalService.getInstance().getChgDetailByRecordId(recordId);
        if (ObjectUtils.isEmpty(recordMap)) {
            LOG.info("DispatchRecordServiceImpl.rollbackDispatchRecord can not find record,recordId:{}", recordId);
            return;
        }
        LOG.info("DispatchRecordServiceImpl.rollbackDispatchRecord query person info end:[{}]", recordMap);
        // The detail is expected as a map whose "data" is a map whose own "data" is a list of
        // maps. The casts are unchecked, so a different shape throws ClassCastException when the
        // entries are used.
        Map<String, Object> dataMap = (Map<String, Object>) recordMap.get("data");
        List<Map<String, Object>> personInfoList = (List<Map<String, Object>>) dataMap.get("data");
        // Only employment-file entries with "chgmode" "2" contribute their "idafter". For example,
        // entries (hspm_ermanfile, "2", 7) and (hspm_ermanfile, "1", 8) yield [7]. An empty list
        // still reaches the repository query.
        List<Object> ermanfileIds = personInfoList.stream()
                .filter(item -> "hspm_ermanfile".equals(item.get("entity")) && "2".equals(item.get("chgmode")))
                .map(item -> item.get("idafter"))
                .collect(Collectors.toList());

        DynamicObject dy = DispatchRecordRepository.getInstance().queryInValidByErFileId(ermanfileIds);
        if (dy == null) {
            LOG.info("DispatchRecordServiceImpl.rollbackDispatchRecord end,can not find dispatch record.record={}", recordId);
            return;
        }

        DynamicObject busEventDy = DispatchRecordBusEventRepository.getInstance().getBusEvent(dy.getLong("id"));
        Long eventId = busEventDy.getLong("event");

        // Zero is treated as no event. A non-zero id is wrapped in a revocation request under a
        // fixed registered app id.
        if (eventId != null && eventId != 0L) {
            HisTransRevocationListBo listHisBo = new HisTransRevocationListBo();
            listHisBo.setEventId(eventId);
            listHisBo.setResisterEventGroupAppId("1WXBRRPS+/I5");
            // 撤销异动事件
            HisModelController.getInstance().revocationEvent(listHisBo);
        }

        LOG.info("DispatchRecordServiceImpl.rollbackDispatchRecord end,eventId:{}", eventId);

    }

    /**
     * Returns current-version records whose person file is in depemps and whose start date is in
     * dispatchStartDate, loading only those two fields. The two sets are matched independently, so
     * persons {1, 2} with dates {d1, d2} also match person 1 starting on d2, not only paired
     * values. Status is not filtered, so invalid records are included.
     */
    @Override
    public DynamicObject[] listDisRecord(Set<Long> depemps, Set<Date> dispatchStartDate) {
        QFilter depempFilter = new QFilter("depemp", "in", depemps);
        QFilter dispatchStartDateFilter = new QFilter("startdate", "in", dispatchStartDate);
        QFilter curVersion = new QFilter("iscurrentversion", "=", "1");
        return DispatchRecordRepository.getInstance().query("depemp,startdate", new QFilter[]{depempFilter, dispatchStartDateFilter, curVersion});
    }

    /**
     * Same lookup without the date filter: every current-version record of the given person files,
     * valid or not, with only "depemp" and "startdate" loaded.
     */
    @Override
    public DynamicObject[] listDisRecord(List<Long> depemps) {
        QFilter depempFilter = new QFilter("depemp", "in", depemps);

        QFilter curVersion = new QFilter("iscurrentversion", "=", "1");
        return DispatchRecordRepository.getInstance().query("depemp,startdate", new QFilter[]{depempFilter, curVersion});
    }
}
