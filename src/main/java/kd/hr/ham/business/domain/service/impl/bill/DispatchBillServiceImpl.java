/*
 * Implements the dispatch application bill service: submit validation, commit, effect,
 * termination, and follow-up updates of the incoming position, job and work role. Submit
 * validation first builds one message list per bill in getValidateInfo from status,
 * dispatch-record and in-transit checks. It then may prepend messages from a "presubmit"
 * operation, append overlap-check errors, and finally append the director-position check. Commit
 * runs the status handler on each bill, sends a person-change notice and saves. doValidDispatch
 * refreshes history version fields using the two static maps before marking bills effective.
 * Saving goes through the inherited serviceHelper, which the constructor points at
 * DispatchBillRepository, or directly through DispatchRepository or DispatchBillRepository.
 */
package kd.hr.ham.business.domain.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.repository.DispatchRepository;
import kd.hr.ham.business.domain.repository.bill.DispatchBillRepository;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.common.IDispatchHBPMService;
import kd.hr.ham.business.domain.service.common.IDispatchHRPIService;
import kd.hr.ham.business.domain.service.common.IDispatchPersonChangeService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.service.impl.common.AbsCommonBusinessService;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.business.domain.status.dto.CrossValidateMsg;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;
import kd.hr.ham.business.domain.status.handler.DispatchBillStatusHandler;
import kd.hr.ham.business.domain.status.util.StatusHandleUtils;
import kd.hr.ham.business.domain.vid.UpdateVidDto;
import kd.hr.ham.business.domain.vid.VidPropType;
import kd.hr.ham.business.domain.vid.service.UpdateHistoryVidService;
import kd.hr.ham.business.util.DirectLeaderHelper;
import kd.hr.ham.common.dispatch.bean.PosPatternConfig;
import kd.hr.ham.common.dispatch.bean.PosPatternConfigBean;
import kd.hr.ham.common.dispatch.constants.DispatchBillConstants;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;
import kd.hr.ham.common.dispatch.utils.CollUtils;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.ham.common.dispatch.utils.ObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 外（调）派申请单实现
 */
public class DispatchBillServiceImpl extends AbsCommonBusinessService implements IDispatchBillService,
        DispatchBillConstants {

    private static final Log log = LogFactory.getLog(DispatchBillServiceImpl.class);

    /**
     * The constructor must run init so that serviceHelper is set before queryDispatch(String,
     * QFilter[]) or doValidDispatch reads it.
     */
    public DispatchBillServiceImpl() {
        super();
        init();

    }

    private void init() {
        setServiceHelper(DispatchBillRepository.getInstance());
    }

    /**
     * Groups bill field names by the kind of history-versioned data they hold. doValidDispatch
     * passes this map to UpdateHistoryVidService as the property mapping. Both maps are filled
     * once in the static block below and are not changed anywhere else in this class.
     */
    private final static Map<VidPropType, List<String>> PROP_TYPE_LIST_HASH_MAP = Maps.newHashMapWithExpectedSize(VidPropType.values().length);

    /**
     * Pairs an organisation field with its long-number field, following the cascade comment in the
     * static block. doValidDispatch passes it as the related-property mapping alongside the type
     * map above.
     */
    private final static Map<String, String> RELATED_PROP_MAPPING = Maps.newHashMapWithExpectedSize(8);

    static {
        // 管理组织ID属性域
        PROP_TYPE_LIST_HASH_MAP.put(VidPropType.ADMIN_ORG, Arrays.asList("companyout", "deptout", "plancompanyin", "plandepin", "companyin", "deptin",
                "adminorgout", "adminorgin"));
        // 管理组织长编码属性域
        PROP_TYPE_LIST_HASH_MAP.put(VidPropType.ADMIN_ORG_STRUCT, Arrays.asList("deptlongnuminvid", "deptlongnumoutvid",
                "plandeptlongnuminvid", "orglongnuminvid", "orglongnumoutvid", "adminorglongnuminvid", "adminorglongnumoutvid"));
        // 岗位ID属性域
        PROP_TYPE_LIST_HASH_MAP.put(VidPropType.POSITION, Arrays.asList("positionout", "planpositionin", "positionin"));
        // 标准岗位ID属性域
        PROP_TYPE_LIST_HASH_MAP.put(VidPropType.STAND_POSITION, Arrays.asList("planstandardposin", "standardposin", "standardposout"));
        // 职位ID属性域
        PROP_TYPE_LIST_HASH_MAP.put(VidPropType.JOB, Arrays.asList("jobin", "jobout", "planjob"));
        // 添加级联属性关系
        RELATED_PROP_MAPPING.put("deptin", "deptlongnuminvid");
        RELATED_PROP_MAPPING.put("deptout", "deptlongnumoutvid");
        RELATED_PROP_MAPPING.put("plandepin", "plandeptlongnuminvid");
        RELATED_PROP_MAPPING.put("orgin", "orglongnuminvid");
        RELATED_PROP_MAPPING.put("orgout", "orglongnumoutvid");
        RELATED_PROP_MAPPING.put("adminorgin", "adminorglongnuminvid");
        RELATED_PROP_MAPPING.put("adminorgout", "adminorglongnumoutvid");
    }

    /**
     * Only delegates to the parent. init calls it through this override.
     */
    @Override
    public void setServiceHelper(HRBaseServiceHelper serviceHelper) {
        super.setServiceHelper(serviceHelper);
    }


    /**
     * description: 批量提交外派申请单
     * @return： void
     */
    @Override
    public void batchCommitDispatchApply(DynamicObject[] dispatchApplyDys) {
        // Each bill's statuses are changed in memory before the notice is sent, so the
        // person-change service sees the submitted state.
        log.info("start_batch_commit_apply");
        for (DynamicObject dispatchApplyDy : dispatchApplyDys) {
            // 更新外派申请状态
            updateDispatchStatus(dispatchApplyDy);
        }

        // 外派申请提交时执行调任事务接口
        try {
            // A failure of the notice is only logged. The bills are still saved below, so
            // submission does not depend on the person-change service.
            IDispatchPersonChangeService dispatchPersonChangeService = (IDispatchPersonChangeService) ServiceFactory.getService(IDispatchPersonChangeService.class);
            dispatchPersonChangeService.excutePersonChangeNotice(dispatchApplyDys, PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE, true);
        } catch (Exception exception) {
            log.error("Dispatch-> excutePersonChange error:",exception);
        }

        // Saves through DispatchRepository after the notice, including the status, issubmit and
        // auditstatus values set in updateDispatchStatus.
        DispatchRepository.getInstance().update(dispatchApplyDys);
        log.info("end_batch_commit_apply");

    }

    /**
     * description: 更新单据状态
     * @param dyObj 单据数据包
     * @return void
     */
    private void updateDispatchStatus(DynamicObject dyObj) {
        // Branch order decides the event. The empty-status checks come first, so a bill whose
        // instatus is empty always takes the first branch, even when outstatus is empty too. The
        // first two branches mark issubmit "1". The next two, where the other side is waiting to
        // submit or resubmit, set auditstatus "D". For example, outstatus set and instatus equal
        // to the waiting-resubmit code selects "out_fir_in_submit". Any other combination is left
        // unchanged and only logged.
        String outStatus = dyObj.getString("outstatus");
        String inStatus = dyObj.getString("instatus");
        log.info("start_update_apply_status");
        if (HRStringUtils.isEmpty(inStatus)) {
            log.info("start_update_apply_status_order1_out");
            StatusHandleUtils.handle(new DispatchBillStatusHandler(), "out_fir_out_submit", dyObj);
            dyObj.set("issubmit", "1");
        } else  if (HRStringUtils.isEmpty(outStatus)) {
            log.info("start_update_apply_status_order2_in");
            StatusHandleUtils.handle(new DispatchBillStatusHandler(), "in_fir_in_submit", dyObj);
            dyObj.set("issubmit", "1");
        } else if (HRStringUtils.equals(DispatchInStatusEnum.WAITSUBMIT_DISPATCHIN.getCode(), inStatus) ||
                        HRStringUtils.equals(DispatchInStatusEnum.WAITRESUBMIT_DISPATCHIN.getCode(), inStatus)) {
            log.info("start_update_apply_status_order1_in");
            StatusHandleUtils.handle(new DispatchBillStatusHandler(), "out_fir_in_submit", dyObj);
            dyObj.set("auditstatus", "D");
        } else  if (HRStringUtils.equals(DispatchOutStatusEnum.WAITSUBMIT_DISPATCHOUT.getCode(), outStatus) ||
                HRStringUtils.equals(DispatchOutStatusEnum.WAITRESUBMIT_DISPATCHOUT.getCode(), outStatus)) {
            log.info("start_update_apply_status_order2_out");
            StatusHandleUtils.handle(new DispatchBillStatusHandler(), "in_fir_out_submit", dyObj);
            dyObj.set("auditstatus", "D");
        } else {
            log.info("start_update_apply_status_do_nothing");
        }

    }

    @Override
    public Map<DynamicObject, List<String>> batchSubmitValidate(DynamicObject[] bills, DispatchPageTypeEnum dispatchPageType, String opKey, boolean addNew, boolean isFromPage) {

        // Ids of 0 are dropped, so only bills with an id take part in the presubmit operation.
        // Bills without an id still get every other check below.
        Object[] valIds = Arrays.stream(bills).map(obj -> obj.getLong("id")).filter(id -> id != 0).toArray();
        // The lists returned here are mutable and are extended in place by every later step.
        Map<DynamicObject, List<String>> validateInfo = getValidateInfo(bills, dispatchPageType, opKey, addNew);

        // Only calls that do not come from a page run the extra presubmit operation. Its messages
        // are placed before the bill's own messages.
        if (!isFromPage) {
            // 非页面调用的批量操作提交单据，附加AOP校验逻辑
            Map<Long, List<String>> preValidateRes = preSubmitValidate(dispatchPageType, isFromPage, valIds);
            addResultToPreSubmitInfo(preValidateRes, validateInfo);
        }

        // 修改操作无需校验重叠
        if (HRStringUtils.equals(opKey, "modify")) {
            // A modify operation stops after the status and in-transit checks. Overlap and
            // director checks are skipped.
            return validateInfo;
        }

        // One overlap-check parameter is built per bill. Type "2" is used when getPlanDispatch
        // reports a planned dispatch, otherwise "3".
        List<CrossValidateParamDto> crossParamList = Lists.newArrayListWithExpectedSize(bills.length);
        for (Map.Entry<DynamicObject, List<String>> entry : validateInfo.entrySet()) {
            DynamicObject bill = entry.getKey();

            boolean isPlan = getPlanDispatch(bill, dispatchPageType);
            CrossValidateParamDto crossDto;
            if (isPlan) {
                crossDto = IPersonAboutService.getInstance().getCrossValidateParamByCardFields(bill, "2");
            } else {
                crossDto = IPersonAboutService.getInstance().getCrossValidateParamByCardFields(bill, "3");
            }
            crossParamList.add(crossDto);
        }

        // The results are keyed by bill id. Only messages whose type is "error" are appended;
        // other types are dropped. A bill with no result entry gains nothing.
        Map<Long, CrossValidateResDto> crossResList = IDispatchPersonChangeService.getInstance().excutePersonOverlapCheckByParams(crossParamList);

        for (Map.Entry<DynamicObject, List<String>> entry : validateInfo.entrySet()) {
            DynamicObject bill = entry.getKey();
            long pk = bill.getLong("id");
            List<String> validateList = entry.getValue();
            CrossValidateResDto crossResDto = crossResList.get(pk);
            if (!HRObjectUtils.isEmpty(crossResDto)) {
                List<CrossValidateMsg> messages = crossResDto.getMsgs();
                for (CrossValidateMsg msg : messages) {
                    if ("error".equals(msg.getMsgType())) {
                        validateList.add(msg.getMsgInfo());
                    }
                }
            }
        }

        // 批量校验派入任岗是否与主任职任岗一致
        directValidate(bills, dispatchPageType, validateInfo);

        return validateInfo;
    }

    @Override
    public void addResultToPreSubmitInfo(Map<Long, List<String>> operateResInfo, Map<DynamicObject, List<String>> preSubmitValidateInfo) {
        // Prepends the operation messages for each bill's id. For example, an existing list ["A"]
        // with operation messages ["P1","P2"] becomes ["P1","P2","A"]. An id with no entry adds
        // nothing. The target lists must be mutable.
        for (Map.Entry<DynamicObject, List<String>> entry : preSubmitValidateInfo.entrySet()) {
            long pk = entry.getKey().getLong("id");
            List<String> validateList = entry.getValue();
            List<String> preValidate = Optional.ofNullable(operateResInfo.get(pk)).orElseGet(Collections::emptyList);
            validateList.addAll(0, preValidate);
        }
    }

    /**
     * 收集提交单据前需要执行的前置校验（presubmit）
     *
     * @param dispatchPageType 页面类型
     * @param isFromPage       是否页面
     * @param valIds           验证单据id
     * @return Map<Long, List < String>> 结果集，id+错误信息列表
     **/
    private Map<Long, List<String>> preSubmitValidate(DispatchPageTypeEnum dispatchPageType, boolean isFromPage, Object[] valIds) {
        // With no ids the operation is not run, and an empty map is returned, so
        // addResultToPreSubmitInfo adds nothing.
        if (!HRArrayUtils.isEmpty(valIds)) {
            // 增加部分操作前执行presubmit
            log.info("DispatchBillServiceImpl.batchSubmitValidate_preSubmitValidateBegin");
            OperateOption operateOption = OperateOption.create();
            // The page key serves both as the form id of the operation and as the option variable
            // "id".
            operateOption.setVariableValue("id", dispatchPageType.getPageKey());
            OperationResult preOpResult = OperationServiceHelper.executeOperate("presubmit", dispatchPageType.getPageKey(), valIds, operateOption);
            // Display of messages is turned off because they are collected into the returned map
            // and shown together with the other validation results.
            preOpResult.setShowMessage(false);
            return getOperateResInfo(preOpResult, dispatchPageType, isFromPage);
        } else {
            log.info("DispatchBillServiceImpl.batchSubmitValidate_preSubmitValidateEnd_idsNull");
            return Collections.emptyMap();
        }
    }

    @Override
    public Map<Long, List<String>> getOperateResInfo(OperationResult opResult, DispatchPageTypeEnum dispatchPageType, boolean isFromPage) {
        // Collects the operation's error and validation messages into lists keyed by primary key.
        // Each primary key is cast to Long.
        List<IOperateInfo> allInfo = opResult.getAllErrorOrValidateInfo();
        Map<Long, List<String>> preValidateRes = Maps.newHashMapWithExpectedSize(allInfo.size());
        for (IOperateInfo info : allInfo) {
            Long id = (Long) info.getPkValue();
            String msg = info.getMessage();
            log.info("preSubmitValidateBegin_info:{}_id:{}", info, id);
            // On an incoming-dispatch page called from the page itself, the residence-place
            // message is skipped here.
            if (DispatchPageTypeEnum.DISPATCH_IN == dispatchPageType && isFromPage &&
                    ResManager.loadKDString("请按要求填写“常驻工作地”。", "DispatchApplySubmitValidator_0", "hr-ham-opplugin").equals(msg)) {
                // 外调派申请页面里处理针对这条错误的展示
                continue;
            } else if (msg.equals(ResManager.loadKDString("在需要指定下一步参与人的情况下不允许多选。", "DispatchBillServiceImpl_1", "hr-ham-business"))) {
                // 将该错误挂到结果中的每一条单据上
                Map<Object, String> billNos = opResult.getBillNos();
                // The multi-select message is put on every bill listed in the result's bill
                // numbers. put replaces any messages already gathered for those ids with this
                // single message. It is also never added under its own id.
                if (ObjectUtils.isEmpty(billNos)) {
                    continue;
                }
                for (Object pkId : billNos.keySet()) {
                    preValidateRes.put(Long.valueOf(pkId.toString()), Lists.newArrayList(msg));
                }
                continue;
            }

            // Other messages are grouped by id in arrival order. For example, two messages for id
            // 10 give {10: [m1, m2]}.
            List<String> strings = preValidateRes.get(id);
            if (CollUtils.isEmpty(strings)) {
                preValidateRes.put(id, Lists.newArrayList(msg));
            } else {
                strings.add(msg);
            }
        }
        return preValidateRes;
    }

    private void directValidate(DynamicObject[] bills, DispatchPageTypeEnum dispatchPageType, Map<DynamicObject, List<String>> validateInfo) {
        // The director results are keyed by bill number, so each entry is looked up by the bill's
        // billno. When the check reports a match, a tip naming the person is appended.
        Map<String, Pair<DynamicObject, Boolean>> directorValidate = validateDispatchAsDirector(bills, dispatchPageType);
        for (Map.Entry<DynamicObject, List<String>> entry : validateInfo.entrySet()) {
            DynamicObject bill = entry.getKey();
            List<String> validateMessages = entry.getValue();
            String billNo = bill.getString("billno");
            Pair<DynamicObject, Boolean> directValidate = directorValidate.get(billNo);
            if (directValidate.getValue()) {
                String personName = bill.getString("person.name");
                String tipTxt = getDirectorTip(dispatchPageType, bill);
                validateMessages.add(MessageFormat.format(tipTxt, personName));
            }
        }
    }

    @Override
    public String getDirectorTip(DispatchPageTypeEnum dispatchPageType, DynamicObject obj) {
        // Only the wording differs: planned dispatches report the planned incoming position,
        // others the incoming position. Both messages take the person's name as {0}.
        boolean isPlan = getPlanDispatch(obj, dispatchPageType);
        String planInTip = ResManager.loadKDString("所选人员“{0}”拟派入任岗与主任职任岗一致，不可发起外派。",
                "DispatchBillListCommon_8", "hr-ham-business");
        String inTip = ResManager.loadKDString("所选人员“{0}”派入任岗与主任职任岗一致，不可发起外派。",
                "DispatchBillListCommon_9", "hr-ham-business");
        String tip;
        if (isPlan) {
            tip = planInTip;
        } else {
            tip = inTip;
        }
        return tip;
    }

    @Override
    public Map<Long, Pair<DynamicObject, Boolean>> validateDispatchFileStatus(DynamicObject[] dispatchObjs) {
        Map<Long, Pair<DynamicObject, Boolean>> res = Maps.newHashMapWithExpectedSize(dispatchObjs.length);
        // Reads the depemp id of each bill's ermanfile, so every bill must carry an ermanfile.
        List<Long> depempIds = Arrays.stream(dispatchObjs).map(obj -> {
            DynamicObject ermanFile = obj.getDynamicObject("ermanfile");
            return ermanFile.getLong("depemp.id");
        }).collect(Collectors.toList());
        // 按任职经历查询外派记录
        log.info("validateDispatchFileStatus_depEmpIds:{}", depempIds);
        DynamicObject[] recordObjs = DispatchRecordService.getInstance().getRecordByDispatchIds(depempIds);
        log.info("record_status_recordObjs:{}", Arrays.toString(recordObjs));
        // Groups the found dispatch records by depemp id. A bill is flagged, keyed by its
        // ermanfile id, when at least one record exists for its depemp. Bills without records get
        // no entry, rather than an entry with false.
        Map<Long, List<DynamicObject>> recordDepEmpGroupFile = Arrays.stream(recordObjs)
                .collect(Collectors.groupingBy(obj -> obj.getLong("depemp.id")));
        for (DynamicObject dispatchObj : dispatchObjs) {
            long ermanFileId = dispatchObj.getLong("ermanfile.id");
            long depEmpId = dispatchObj.getDynamicObject("ermanfile").getLong("depemp.id");
            List<DynamicObject> ermanFileList = recordDepEmpGroupFile.get(depEmpId);
            if (CollUtils.isNotEmpty(ermanFileList)) {
                res.put(ermanFileId, Pair.of(dispatchObj, Boolean.TRUE));
            }
        }
        log.info("record_status_resIds:{}", res.keySet());
        return res;
    }

    @Override
    public Map<Long, Pair<DynamicObject, String>> validateDispatchInTransit(DynamicObject[] dynObjs, String opKey, boolean addNew) {
        Map<Long, Pair<DynamicObject, String>> res = Maps.newHashMapWithExpectedSize(dynObjs.length);
        Object[] ids = Arrays.stream(dynObjs).map(obj -> obj.getLong("ermanfile.id")).toArray();
        // Loads every bill for the same ermanfiles whose dispatch status is waiting, waiting to
        // take effect or approving. This can include the bill being validated itself.
        DynamicObject[] dispatchObjs = DispatchBillRepository.getInstance().query("dispatchstatus,ermanfile,billno", new QFilter[]{new QFilter("ermanfile.id", "in", ids),
                new QFilter("dispatchstatus", "in", Lists.newArrayList(DispatchStatusEnum.WAIT_DISPATCH.getCode(), DispatchStatusEnum.WAITEFFECT_DISPATCH.getCode(), DispatchStatusEnum.APPROVING_DISPATCH.getCode()))});
        // 外派在途
        Map<Long, List<DynamicObject>> ermanfileMap = Arrays.stream(dispatchObjs).collect(Collectors.groupingBy(obj -> obj.getLong("ermanfile.id")));
        // For each bill, the result value is a bill number to report. The key is the
        // waiting-to-take-effect bill when one exists, otherwise the bill being validated.
        for (DynamicObject dispatchObj : dynObjs) {
            String validateBillNo = dispatchObj.getString("billno");
            long ermanfileId = dispatchObj.getLong("ermanfile.id");
            List<DynamicObject> transitBill = ermanfileMap.get(ermanfileId);
            if (CollUtils.isEmpty(transitBill)) continue;

            // 外派在途校验开始
            Iterator<DynamicObject> iterator = transitBill.iterator();
            boolean existEffectDispatch = false;
            while (iterator.hasNext()) {
                DynamicObject cur = iterator.next();
                String dispatchStatus = cur.getString("dispatchstatus");
                // When several bills are waiting to take effect, the last one seen wins. The
                // reported number is always that of the first in-transit bill.
                if (DispatchStatusEnum.WAITEFFECT_DISPATCH.getCode().equals(dispatchStatus)) {
                    res.put(ermanfileId, Pair.of(cur, transitBill.get(0).getString("billno")));
                    existEffectDispatch = true;
                }
            }

            // 若不存在待生效的外派单，则取其他在途单子
            if (!existEffectDispatch) {
                // 从列表新增时取第一张在途单子
                if (CollUtils.isNotEmpty(transitBill) && addNew) {
                    res.put(ermanfileId, Pair.of(dispatchObj, transitBill.get(0).getString("billno")));
                } else {
                    // 过滤出其他单子
                    List<DynamicObject> filterBill =  Optional.ofNullable(transitBill).orElseGet(ArrayList::new).stream().filter(obj -> {
                        String billNo = obj.getString("billno");
                        return !HRStringUtils.equals(billNo, validateBillNo);
                    }).collect(Collectors.toList());

                    if (!filterBill.isEmpty()) {
                        res.put(ermanfileId, Pair.of(dispatchObj, filterBill.get(0).getString("billno")));
                    }
                }
            }
        }
        return res;
    }

    @Override
    public Map<String, Pair<DynamicObject, Boolean>> validateDispatchAsDirector(DynamicObject[] dynObjs, DispatchPageTypeEnum dispatchPageType) {
        // Results are keyed by bill number, so bills sharing a number keep only the last result.
        Map<String, Pair<DynamicObject, Boolean>> res = Maps.newHashMapWithExpectedSize(dynObjs.length);
        for (DynamicObject bill : dynObjs) {
            boolean isPlan = getPlanDispatch(bill, dispatchPageType);
            String type;
            if (isPlan) {
                type = "2";
            } else {
                type = "3";
            }
            Boolean compareRes = directPosValidateFun.apply(bill, type);
            res.put(bill.getString("billno"), Pair.of(bill, compareRes));
        }
        return res;
    }

    /**
     * Compares the outgoing side, config "1", against the incoming side chosen by type. The
     * incoming config's pattern key names the field that holds the position pattern. Pattern "2"
     * compares job and department, pattern "0" compares standard position and department, and
     * anything else compares the position only. true means the incoming post equals the main post.
     */
    public BiFunction<DynamicObject, String, Boolean> directPosValidateFun = (bill, type) -> {
        PosPatternConfigBean outConfig = PosPatternConfig.CONFIG.get("1");
        PosPatternConfigBean inConfig = PosPatternConfig.CONFIG.get(type);
        String patternKey = inConfig.getPatternKey();
        // 获取岗位模式
        String posPattern = bill.getString(patternKey);
        boolean equal;
        if ("2".equals(posPattern)) {
            // 岗位族岗位与主职任职
            List<String> compareKeys = Arrays.asList(outConfig.getJobKey(), inConfig.getJobKey(), outConfig.getDeptKey(), inConfig.getDeptKey());
            equal = compareEqual(bill, compareKeys);
        } else if ("0".equals(posPattern)) {
            // 标准岗位与主职任职
            List<String> compareKeys = Arrays.asList(outConfig.getStdPosKey(), inConfig.getStdPosKey(), outConfig.getDeptKey(), inConfig.getDeptKey());
            equal = compareEqual(bill, compareKeys);
        } else {
            // 岗位、组织与主职任职
            List<String> compareKeys = Arrays.asList(outConfig.getPosKey(), inConfig.getPosKey());
            equal = compareEqual(bill, compareKeys);
        }
        return equal;
    };

    /**
     * description: 两两比较字段的id是否一致，右侧字段为空视为不一致
     * params: [obj 单据, compareKeys 成对的比较字段]
     * return: boolean
     */
    private boolean compareEqual(DynamicObject obj, List<String> compareKeys) {
        // Keys are read in pairs of left and right field, and every pair must match. For example,
        // [jobOut, jobIn, deptOut, deptIn] with ids 5/5 and 7/7 gives true. An incoming department
        // id of 0 gives false even if the outgoing one is also 0. An odd-length list would read
        // past the end.
        for (int i = 0; i < compareKeys.size(); i += 2) {
            long left = obj.getLong(compareKeys.get(i) + ".id");
            long right = obj.getLong(compareKeys.get(i + 1) + ".id");
            if (right == 0 || (left != right)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean validateDispatchAsDirector(DynamicObject dynObj, DispatchPageTypeEnum dispatchPageType) {
        // Reuses the batch check for one bill and reads the result under its bill number.
        Map<String, Pair<DynamicObject, Boolean>> validateRes = validateDispatchAsDirector(new DynamicObject[]{dynObj}, dispatchPageType);
        return validateRes.get(dynObj.getString("billno")).getValue();
    }

    /**
     * Only outgoing-dispatch pages can be planned, and only when disoutinorder is "1". Every
     * incoming page yields false.
     */
    public boolean getPlanDispatch(DynamicObject dynObj, DispatchPageTypeEnum dispatchPageType) {
        if (dispatchPageType == DispatchPageTypeEnum.DISPATCH_OUT) {
            String order = dynObj.getString("disoutinorder");
            return "1".equals(order);
        }
        return false;
    }

    @Override
    public Map<DynamicObject, List<String>> getValidateInfo(DynamicObject[] dynObjs, DispatchPageTypeEnum dispatchPageType, String opKey, boolean addNew) {
        // Both lookups run once for the whole batch. The loop then builds a new list per bill in
        // this order: status tip, dispatch-record message, in-transit message.
        Map<Long, Pair<DynamicObject, Boolean>> ermanFileStatus = validateDispatchFileStatus(dynObjs);
        Map<Long, Pair<DynamicObject, String>> dispatchProcess = validateDispatchInTransit(dynObjs, opKey, addNew);
        Map<DynamicObject, List<String>> res = Maps.newHashMapWithExpectedSize(dynObjs.length);
        String statusStr = ResManager.loadKDString("所选人员“{0}”已在外派中，不可发起外派。", "DispatchBillServiceImpl_3",
                "hr-ham-business");
        String transit = ResManager.loadKDString("所选人员“{0}”已经存在于外派单（{1}）中，不可发起外派。", "DispatchBillServiceImpl_4", "hr-ham-business");
        for (DynamicObject dynObj : dynObjs) {
            List<String> validateErrorInfo = Lists.newLinkedList();
            String ermanFileName = dynObj.getString("ermanfile.name");
            long ermanFileId = dynObj.getLong("ermanfile.id");
            String dispatchStatusTip = getStatusTip(dynObj, dispatchPageType, opKey);
            if (HRStringUtils.isNotEmpty(dispatchStatusTip)) {
                validateErrorInfo.add(dispatchStatusTip);
            }
            Pair<DynamicObject, Boolean> statusRes = ermanFileStatus.get(ermanFileId);
            if (!Objects.isNull(statusRes) && statusRes.getValue()) {
                validateErrorInfo.add(MessageFormat.format(statusStr, ermanFileName));
            }
            Pair<DynamicObject, String> dispatchProcessRes = dispatchProcess.get(ermanFileId);
            if (!HRObjectUtils.isEmpty(dispatchProcessRes)) {
                // 外派在途
                String billNo = dispatchProcessRes.getKey().getString("billno");
                String dispatchStatus = dispatchProcessRes.getKey().getString("dispatchstatus");
                // A bill waiting to take effect is reported with the "already dispatched" message.
                // Any other in-transit hit is reported with the bill number chosen in
                // validateDispatchInTransit, but only when the keyed bill is this bill.
                if (DispatchStatusEnum.WAITEFFECT_DISPATCH.getCode().equals(dispatchStatus)) {
                    // 存在待生效单子时，视为已在外派中
                    validateErrorInfo.add(MessageFormat.format(statusStr, ermanFileName));
                } else if (HRStringUtils.equals(billNo, dynObj.getString("billno"))) {
                    validateErrorInfo.add(MessageFormat.format(transit, ermanFileName, dispatchProcessRes.getValue()));
                }
            }
            res.put(dynObj, validateErrorInfo);
        }
        return res;
    }

    private String getStatusTip(DynamicObject dynObj, DispatchPageTypeEnum dispatchPageType, String opKey) {
        // Outgoing pages check outstatus and every other page type checks instatus. null means the
        // status allows the operation.
        boolean modify = HRStringUtils.equals("modify", opKey);
        String statusTip;
        if (DispatchPageTypeEnum.DISPATCH_OUT == dispatchPageType) {
            statusTip = getOutStatusTip(dynObj, modify, opKey);
        } else {
            statusTip = getInStatusTip(dynObj, modify, opKey);
        }
        return statusTip;
    }

    private String getOutStatusTip(DynamicObject dynObj, boolean modify, String opKey) {
        String outStatus = dynObj.getString("outstatus");
        // Only the waiting-to-submit and waiting-to-resubmit codes pass. Otherwise the message
        // depends on the operation: "save", "modify", or any other key, which gets the submit
        // message.
        if (!HRStringUtils.equals(outStatus, DispatchOutStatusEnum.WAITSUBMIT_DISPATCHOUT.getCode())
                && !HRStringUtils.equals(outStatus, DispatchOutStatusEnum.WAITRESUBMIT_DISPATCHOUT.getCode())) {
            if (HRStringUtils.equals("save", opKey)) {
                return ResManager.loadKDString("只能保存审批状态为“派出待提交”“派出待重新提交”的单据。", "DispatchBillServiceImpl_17", "hr-ham-business");
            } else {
                return !modify
                        ? ResManager.loadKDString("单据状态必须是“待派出部门提交”、“待派出部门重新提交”才能提交。", "DispatchBillServiceImpl_0",
                        "hr-ham-business")
                        : ResManager.loadKDString("只能修改审批状态为“派出待提交”“派出待重新提交”的单据。", "DispatchBillServiceImpl_15", "hr-ham-business");
            }
        }
        return null;
    }

    private String getInStatusTip(DynamicObject dynObj, boolean modify, String opKey) {
        String inStatus = dynObj.getString("instatus");
        // Mirrors getOutStatusTip for the incoming side.
        if (!HRStringUtils.equals(inStatus, DispatchInStatusEnum.WAITSUBMIT_DISPATCHIN.getCode())
                && !HRStringUtils.equals(inStatus, DispatchInStatusEnum.WAITRESUBMIT_DISPATCHIN.getCode())) {
            if (HRStringUtils.equals("save", opKey)) {
                return ResManager.loadKDString("只能保存审批状态为“派入待提交”“派入待重新提交”的单据。", "DispatchBillServiceImpl_18", "hr-ham-business");
            } else {
                return !modify
                        ? ResManager.loadKDString("单据状态必须是“待派入部门提交”、“待派入部门重新提交”才能提交。", "DispatchBillServiceImpl_5",
                        "hr-ham-business")
                        : ResManager.loadKDString("只能修改审批状态为“派入待提交”“派入待重新提交”的单据。", "DispatchBillServiceImpl_16", "hr-ham-business");
            }
        }
        return null;
    }


    @Override
    public Pair<Boolean, String> validateDispatchLaborrel(DynamicObject obj) {
        boolean checkLaborrel = false;
        IDispatchHRPIService dispatchHRPIService = (IDispatchHRPIService) ServiceFactory.getService(IDispatchHRPIService.class);

        // 调用HRPI查询员工信息：业务状态1为在职，劳动关系状态1010为试用期员工
        Map<String, Object> crossValidateRes = dispatchHRPIService.getEmployee(obj.getLong("employee.id"));
        // Both keys are converted with toString, so a missing key in the employee map throws
        // NullPointerException.
        String businessstatus = crossValidateRes.get("businessstatus").toString();
        String laborrelstatus_id = crossValidateRes.get("laborrelstatus_id").toString();
        String msg = null;
        // Returns false with a null message unless both codes match. The message is formatted with
        // the bill's "name" field.
        if (businessstatus.equals("1")&&laborrelstatus_id.equals("1010")){
            checkLaborrel=true;
            msg = MessageFormat.format(ResManager.loadKDString("所选人员“{0}”为试用期员工，请确认是否继续发起外派。",
                    "DispatchBillListCommon_10", "hr-ham-business"), obj.getString("name"));
        }
        return Pair.of(checkLaborrel, msg);
    }



    @Override
    public List<Map<String, Object>> initCommitConfirmExportData(DynamicObject[] bills, Map<DynamicObject, List<String>> validateRes, String billFormId) {
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithExpectedSize(bills.length);
        // Collects.toMap throws IllegalStateException if two entries share an id. Bills missing
        // from the results are treated as having no errors.
        Map<Long, List<String>> errLogForId = validateRes.entrySet().stream().collect(Collectors.toMap(set -> set.getKey().getLong("id"), Map.Entry::getValue));
        for (DynamicObject bill : bills) {
            List<String> curErrLog = errLogForId.get(bill.getLong("id"));
            Map<String, Object> exportData = putCommonInfo(bill);
            if (curErrLog != null && !curErrLog.isEmpty()) {
                exportData.put("islegal", ResManager.loadKDString("否", "DispatchBillServiceImpl_2", "hr-ham-business"));
                // All messages are concatenated with no separator.
                exportData.put("reason", String.join("", curErrLog));
            } else {
                exportData.put("islegal", ResManager.loadKDString("是", "DispatchBillServiceImpl_6", "hr-ham-business"));
            }
            exportDataList.add(exportData);
        }
        return exportDataList;
    }

    /**
     * Builds the shared columns of one export row. Status codes are turned into display names
     * through the enums. The bill must have an org, because its name is read without a null check.
     */
    private Map<String, Object> putCommonInfo(DynamicObject bill) {
        Map<String, Object> exportData = Maps.newHashMapWithExpectedSize(16);
        exportData.put("id", bill.getLong("id"));
        exportData.put("person.name", bill.getString("ermanfile.name"));
        exportData.put("person.number", bill.getString("ermanfile.number"));
        exportData.put("org", bill.getDynamicObject("org").getLocaleString("name").toString());
        exportData.put("billstatus", DispatchAuditStatusEnum.getName(bill.getString("billstatus")));
        exportData.put("outstatus", DispatchOutStatusEnum.getName(bill.getString("outstatus")));
        exportData.put("instatus", DispatchInStatusEnum.getName(bill.getString("instatus")));
        return exportData;
    }

    @Override
    public DynamicObject queryOneDispatch(Long id, List<String> fields) {
        // Field names are joined with commas into the property list for the query.
        return DispatchRepository.getInstance().queryOne(String.join(",", fields), id);
    }

    @Override
    public DynamicObject queryOneDispatch(Long id) {
        // Returns the first loaded bill, or null when nothing matches.
        DynamicObject[] dynamicObjects = queryDispatch(new Object[]{id});
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        return dynamicObjects[0];
    }

    @Override
    public DynamicObject[] queryDispatch(String properties, QFilter[] qFilter) {
        return serviceHelper.query(properties, qFilter);
    }

    @Override
    public DynamicObject[] queryDispatch(Object[] ids) {
        // Loads full bills through DispatchRepository by an id "in" filter.
        return DispatchRepository.getInstance().loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    @Override
    public void doValidDispatch(DynamicObject[] dispatchBills) {
        log.info("DispatchBillServiceImpl doValidDispatch start ids: {}", Arrays.stream(dispatchBills).map(dy -> dy.getLong("id")).collect(Collectors.toList()));

        // 增量更新历史数据ID/长编码字段域
        UpdateVidDto vidDto = new UpdateVidDto();
        vidDto.setDynamicObjectList(Arrays.asList(dispatchBills))
                .setPropMapping(PROP_TYPE_LIST_HASH_MAP)
                .setRelatedPropMapping(RELATED_PROP_MAPPING);

        // History ID and long-number fields are refreshed before the status changes and the single
        // update below.
        UpdateHistoryVidService.getInstance().updateHistoryVid(vidDto);

        // 设置单据的修改人、修改时间、状态
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = DispatchDateUtils.now();
        Arrays.stream(dispatchBills).parallel()
                .forEach(dy -> {
                    dy.set("dispatchstatus", DispatchStatusEnum.EFFECTED_DISPATCH.getCode());
                    dy.set("modifier", currUserId);
                    dy.set("modifytime", now);
                });
        // Saves through serviceHelper, which init set to DispatchBillRepository.
        serviceHelper.update(dispatchBills);
        log.info("DispatchBillServiceImpl doValidDispatch end");
    }


    @Override
    public List<Long> invokeGetSuperiorByRule(DynamicObject dyn, String orgField, String aPositionTypeField, String positionField) {
        try {
            // A newly generated id links this bill to its entry in the request parameters and in
            // the returned map. The leaders are read back under that same id.
            long personId = ORM.create().genLongId("hrpi_person");
            Map<DynamicObject, Long> dynVsIdMap = Maps.newHashMapWithExpectedSize(1);
            dynVsIdMap.put(dyn, personId);
            List<Map<String, Object>> infInParamList = DirectLeaderHelper.buildParamMap(new DynamicObject[]{dyn}, dynVsIdMap, orgField, aPositionTypeField, positionField);
            log.info("start DispatchBillServiceImpl invokeGetSuperiorByRule param: {}", infInParamList);
            Map<Long, List<Map<String, Object>>> idVsLeaderListMap =
                    IDispatchHRPIService.getInstance().invokeGetSuperiorByRule(infInParamList);

            if (CollectionUtils.isEmpty(idVsLeaderListMap)) {
                return Lists.newArrayListWithExpectedSize(1);
            }

            List<Map<String, Object>> leaderList = idVsLeaderListMap.getOrDefault(personId, Lists.newArrayListWithExpectedSize(0));
            // Entries without "person.id" are dropped. The raw cast returns the values as stored.
            List<Long> personIdList = (List) leaderList.stream()
                    .filter(map -> Objects.nonNull(map.get("person.id")))
                    .map(map -> map.get("person.id"))
                    .collect(Collectors.toList());
            log.info("end DispatchBillServiceImpl invokeGetSuperiorByRule personIdList : {}", personIdList);
            return personIdList;
        } catch (Exception exception) {
            log.error("获取直接上级失败：", exception);
        }
        return Lists.newArrayListWithExpectedSize(1);
    }

    @Override
    public List<Long> invokeGetMainChargeInfoByOrg(List<Long> orgIds) {
        log.info("start DispatchBillServiceImpl invokeGetMainChargeInfoByOrg param: {}", orgIds);
        List<Map<String, Object>> maps =
                IDispatchHRPIService.getInstance().invokeGetMainChargeInfoByOrg(orgIds);
        if (null != maps && !maps.isEmpty()) {
            log.info("end DispatchBillServiceImpl invokeGetMainChargeInfoByOrg result : {}", maps);
            // Returns the "person" value of each result, including null values, through a raw
            // cast. A null or empty result is logged and gives an empty list.
            return (List) maps.stream().map(temp -> temp.get("person")).collect(Collectors.toList());
        }
        log.error("DispatchBillServiceImpl invokeGetMainChargeInfoByOrg result is null");
        return new ArrayList<>();
    }

    @Override
    public boolean terminateDispatch(Long personId, Date terminateTime, String terminatersn, Long laborrelStatusId) {
        // Selects the bills of the person that are approving, waiting to take effect or waiting. A
        // person with none returns true at once.
        String queryProperties = "laborrelstatus,terminatetime,terminatersn,id,billno,submitnoticstatus,stopnoticstatus,effectstatus,effecttime" +
                ",disoutinorder,auditstatus,outstatus,instatus,dispatchstatus,terminatersn,ermanfile,startdate,billstatus,terminateuser";
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        qFilters.add(new QFilter("person", "=", personId));
        qFilters.add(new QFilter("dispatchstatus", "in", Lists.newArrayList(DispatchStatusEnum.APPROVING_DISPATCH.getCode()
                , DispatchStatusEnum.WAITEFFECT_DISPATCH.getCode(), DispatchStatusEnum.WAIT_DISPATCH.getCode())));

        DynamicObject[] bills = DispatchBillRepository.getInstance().query(queryProperties, qFilters.toArray(new QFilter[0]));

        if (bills.length == 0) {
            return true;
        }

        List<Long> inIds = Lists.newArrayListWithExpectedSize(bills.length);
        List<Long> outIds = Lists.newArrayListWithExpectedSize(bills.length);
        List<DynamicObject> personChanges = Lists.newArrayListWithExpectedSize(4);
        // Every selected bill gets the termination time, reason, labour-relation status and
        // terminateuser 1. Only approving or waiting-to-take-effect bills go into the notice and
        // the discard lists. OUT_2_IN bills are discarded on the outgoing form and IN_2_OUT bills
        // on the incoming form.
        Arrays.stream(bills).forEach(bill -> {
            bill.set("terminatetime", terminateTime);
            bill.set("terminateuser", 1L);
            bill.set("terminatersn", terminatersn);
            bill.set("laborrelstatus", laborrelStatusId);
            String dispatchStatus = bill.getString("dispatchstatus");
            if (HRStringUtils.equals(dispatchStatus, DispatchStatusEnum.APPROVING_DISPATCH.getCode())
                    || HRStringUtils.equals(dispatchStatus, DispatchStatusEnum.WAITEFFECT_DISPATCH.getCode())) {
                if (HRStringUtils.equals(DispatchOrderEnum.OUT_2_IN.getOrder(), bill.getString("disoutinorder"))) {
                    outIds.add(bill.getLong("id"));
                }
                if (HRStringUtils.equals(DispatchOrderEnum.IN_2_OUT.getOrder(), bill.getString("disoutinorder"))) {
                    inIds.add(bill.getLong("id"));
                }
                personChanges.add(bill);
            }
        });

        log.info("Dispatch.terminate workflow inIds：{}", JSON.toJSONString(inIds));
        log.info("Dispatch.terminate workflow outIds：{}", JSON.toJSONString(outIds));

        // The "quit_stop" event runs on every bill. A side whose status was empty before is set
        // back to empty, so only sides already in use carry the stop status.
        Arrays.stream(bills).forEach(bill -> {
            String oldInStatus = bill.getString("instatus");
            String oldOutStatus = bill.getString("outstatus");
            StatusHandleUtils.handle(new DispatchBillStatusHandler(), "quit_stop", bill);
            if (HRStringUtils.isEmpty(oldInStatus)) {
                bill.set("instatus", oldInStatus);
            }

            if (HRStringUtils.isEmpty(oldOutStatus)) {
                bill.set("outstatus", oldOutStatus);
            }
        });

        IDispatchPersonChangeService dispatchPersonChangeService = (IDispatchPersonChangeService) ServiceFactory.getService(IDispatchPersonChangeService.class);
        // The notice is sent before saving, and any exception here stops the method before update
        // and discard.
        dispatchPersonChangeService.excutePersonChangeNotice(personChanges.toArray(new DynamicObject[0]), PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO, true);
        DispatchBillRepository.getInstance().update(bills);

        // 审批流作废
        if (!CollectionUtils.isEmpty(inIds)) {
            OperationResult operationResult = OperationServiceHelper.executeOperate("discard", "ham_dispatchin", inIds.toArray(), OperateOption.create());
            log.info("Dispatch.terminate workflow inIds：{}，result： {}，message：{}", JSON.toJSONString(inIds), JSON.toJSONString(operationResult), operationResult.getMessage());
        }
        if (!CollectionUtils.isEmpty(outIds)) {
            OperationResult operationResult = OperationServiceHelper.executeOperate("discard", "ham_dispatchout", outIds.toArray(), OperateOption.create());
            log.info("Dispatch.terminate workflow outIds：{}，result： {}，message：{}", JSON.toJSONString(outIds), JSON.toJSONString(operationResult), operationResult.getMessage());
        }

        return true;
    }


    @Override
    public void updateDarkPosition(DynamicObject[] dynamicObjects) {
        List<DynamicObject> updateBills = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String posPattern = dynamicObject.getString("inradiogroupfield");
            // Only the standard-position pattern "0" and the position-family pattern "2" create a
            // position. Such bills are saved even when creation failed, because failures only log
            // and leave the fields unchanged.
            if ("0".equals(posPattern) || "2".equals(posPattern)) {
                // 标准岗位、岗位族模式
                createDispatchInDarkPosition(dynamicObject, posPattern);
                updateBills.add(dynamicObject);
            }
        }
        DispatchRepository.getInstance().update(updateBills.toArray(new DynamicObject[0]));
    }

    @Override
    public void updateWorkRole(DynamicObject[] dynamicObjects) {
        // Returns at once on null or empty input. Only bills with incoming pattern "1" are
        // updated.
        if (Objects.isNull(dynamicObjects) || dynamicObjects.length == 0) {
            return;
        }
        log.info("DispatchBillServiceImpl.updateWorkRole ids:{}",
                Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        List<DynamicObject> dynamicObjectList = Arrays.stream(dynamicObjects)
                .filter(dynamicObject -> {
                    String inPositionPattern = dynamicObject.getString("inradiogroupfield");
                    return HRStringUtils.equals(inPositionPattern, "1");
                })
                .collect(Collectors.toList());
        dynamicObjectList.forEach(dynamicObject -> {
            // positionin may hold a loaded object or a bare id. An id triggers a query of
            // hbpm_positionhr for workrole. Any other value leaves workrole unchanged, yet the
            // bill is still saved.
            Object positionObj = dynamicObject.get("positionin");
            DynamicObject positionDO = null;
            if (positionObj instanceof DynamicObject) {
                positionDO = (DynamicObject) positionObj;
            }
            if (positionObj instanceof Long) {
                HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hbpm_positionhr");
                positionDO = baseServiceHelper.queryOne("workrole", positionObj);
            }
            if (Objects.nonNull(positionDO)) {
                dynamicObject.set("workrole", positionDO.get("workrole"));
                log.info("DispatchBillServiceImpl.updateWorkRole,billId:{},workRoleId:{}", dynamicObject.getLong("id"), getLongFromBaseData(dynamicObject.get("workrole")));
            }
        });
        DispatchRepository.getInstance().update(dynamicObjectList.toArray(new DynamicObject[0]));
    }

    @Override
    public void updateJob(DynamicObject[] dynamicObjects) {
        // Returns at once on null or empty input. Patterns "0" and "1" take jobin from the
        // standard position and the position respectively. A missing source throws
        // NullPointerException before anything is saved.
        if (Objects.isNull(dynamicObjects) || dynamicObjects.length == 0) {
            return;
        }
        log.info("DispatchBillServiceImpl.updateJob ids:{}",
                Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        List<DynamicObject> needUpdateDOs = Arrays.stream(dynamicObjects)
                .filter(dy -> HRStringUtils.equals(dy.getString("inradiogroupfield"), "0")
                        || HRStringUtils.equals(dy.getString("inradiogroupfield"), "1"))
                .collect(Collectors.toList());
        needUpdateDOs.forEach(dy -> {
            if (HRStringUtils.equals(dy.getString("inradiogroupfield"), "0")) {
                DynamicObject stdPositionInDO = dy.getDynamicObject("standardposin");
                Objects.requireNonNull(stdPositionInDO);
                dy.set("jobin", stdPositionInDO.get("job"));
                log.info("DispatchBillServiceImpl.updateJob-stdposition,billId:{},jobIn:{}", dy.getLong("id"), getLongFromBaseData(stdPositionInDO.get("job")));
            }
            if (HRStringUtils.equals(dy.getString("inradiogroupfield"), "1")) {
                DynamicObject positionInDO = dy.getDynamicObject("positionin");
                Objects.requireNonNull(positionInDO);
                dy.set("jobin", positionInDO.get("job"));
                log.info("DispatchBillServiceImpl.updateJob-position,billId:{},jobIn:{}", dy.getLong("id"), getLongFromBaseData(positionInDO.get("job")));
            }
        });
        DispatchRepository.getInstance().update(needUpdateDOs.toArray(new DynamicObject[0]));
    }

    /**
     * Extracts an id for logging. It accepts a loaded object or a Long, and anything else,
     * including null, gives 0.
     */
    private long getLongFromBaseData(Object o) {
        if (o instanceof DynamicObject) {
            return ((DynamicObject) o).getLong("id");
        }
        if (o instanceof Long) {
            return (Long) o;
        }
        return 0L;
    }

    private void createDispatchInDarkPosition(DynamicObject entity, String posPattern) {
        // Pattern "0" calls the standard-position service and pattern "2" the position-family
        // service. Any other pattern throws KDBizException.
        Map<String, Object> paramMap = buildDispatchInDarkPositionParam(entity, posPattern);
        log.info("createDispatchInDarkPosition begin, the request param is : [{}] billId is {}",
                Collections.singletonList(paramMap).toString(), entity.getLong("id"));
        Map<String, Object> resultMap;
        if ("0".equals(posPattern)) {
            // 标准岗位业务，创建虚拟岗位
            resultMap = IDispatchHBPMService.getInstance().invokerAddDarkPosition(Collections.singletonList(paramMap));
        } else if ("2".equals(posPattern)) {
            // 岗位族业务，创建虚拟岗位
            resultMap = IDispatchHBPMService.getInstance().invokerAddDarkPositionByJob(Collections.singletonList(paramMap));
        } else {
            // 其他方式校验
            log.error("createDispatchInDarkPosition error no match postpattern : [{}]", posPattern);
            throw new KDBizException("createDispatchInDarkPosition error no match postpattern");
        }
        log.info("createDispatchInDarkPosition end,  the response is : [{}]", JSONObject.toJSONString(resultMap));

        // A failed call is only logged and the bill keeps its current fields.
        if (isAddDarkPositionFail(resultMap)) {
            if (resultMap == null || resultMap.get("ErrMsg") == null) {
                log.error("Create dark position error, the billId is :[{}], the result is empty",
                        entity.getLong("id"));
            } else {
                log.error("Create dark position error, the billId is :[{}], the error message is :[{}]",
                        entity.getLong("id"), resultMap.get("ErrMsg"));
            }
            // 创建失败时仅记录日志
            return;
        }
        // On success, the first data entry supplies positionin. For pattern "2" it also supplies
        // standardposin from "standardposition".
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) resultMap.get("data");
        Map<String, Object> resultData = dataList.get(0);
        entity.set("positionin", resultData.get("position"));
        if ("2".equals(posPattern)) {
            entity.set("standardposin", resultData.get("standardposition"));
        }
    }

    /**
     * Counts as failure when the map, data or first entry is empty, or when the request was not
     * successful and the first entry has no position. For example, code "500" with data
     * [{position: 123}] is still parsed as success.
     */
    private boolean isAddDarkPositionFail(Map<String, Object> resultMap) {
        // 请求是否成功、是否返回data字段、data是否有结果
        return HRObjectUtils.isEmpty(resultMap)
                || HRObjectUtils.isEmpty(resultMap.get("data"))
                || HRObjectUtils.isEmpty(((List<Map<String, Object>>) resultMap.get("data")).get(0))
                // 如果上列三个条件没有管控住，则可以根据是否成功来判断，成功时以data字段取值为准
                || (!isRequestPositionSuccess(resultMap)
                // 失败时只要data字段内的position不为空即正常解析
                && HRObjectUtils.isEmpty(((Map<String, Object>) ((List) resultMap.get("data")).get(0)).get("position")));
    }

    /**
     * Success requires a non-empty map, a code equal to the string "200", and non-empty data.
     */
    private boolean isRequestPositionSuccess(Map<String, Object> resultMap) {
        // 判断是否在处理的时候有返回，如果有的话，是否请求成功
        return (!HRObjectUtils.isEmpty(resultMap)
                && ("200".equals(resultMap.get("code")))
                && (!HRObjectUtils.isEmpty(resultMap.get("data"))));
    }

    /**
     * Sends the person, the start date and the incoming department in every case. Pattern "0" adds
     * the standard position id and pattern "2" adds the job id.
     */
    private Map<String, Object> buildDispatchInDarkPositionParam(DynamicObject entity, String posPattern) {
        Map<String, Object> paramMap = new HashMap<>();
        // 任职人员
        paramMap.put("user", entity.getLong("person_id"));
        //生效日期
        paramMap.put("effect", entity.getDate("startdate"));
        if (posPattern.equals("0")) {
            // 传递标准岗位id
            paramMap.put("standardposition", entity.getLong("standardposin.id"));
        } else if (posPattern.equals("2")) {
            // 传递岗位族id
            paramMap.put("job", entity.getLong("jobin.id"));
        }
        //派入部门
        paramMap.put("org", entity.getLong("deptin.id"));
        return paramMap;
    }
}
