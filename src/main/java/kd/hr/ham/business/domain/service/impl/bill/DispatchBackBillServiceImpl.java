/*
 * Handles dispatch-back bills: ending them one bill at a time or through a person's current
 * dispatch record, checking whether a bill may be ended, marking a batch as in force, and building
 * field maps for the bill's back and dispatch-in areas. Every read and write goes through the
 * inherited serviceHelper, which the constructor binds to the DispatchBackRepository singleton.
 * The termination paths share doTerminate, which changes the bill only in memory, and each caller
 * then stamps the terminator and time and saves once. doValidDispatchBack passes the two static
 * field mappings to the history version-id update before it saves.
 */
package kd.hr.ham.business.domain.service.impl.bill;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.repository.bill.DispatchBackRepository;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.service.impl.common.AbsCommonBusinessService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.domain.service.validator.ValidateProducer;
import kd.hr.ham.business.domain.status.handler.DispBackStatusHandler;
import kd.hr.ham.business.domain.status.util.StatusHandleUtils;
import kd.hr.ham.business.domain.vid.UpdateVidDto;
import kd.hr.ham.business.domain.vid.VidPropType;
import kd.hr.ham.business.domain.vid.service.UpdateHistoryVidService;
import kd.hr.ham.common.dispatch.constants.DispbackBillConstants;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.ham.common.dispatch.utils.DyObjOperateUtils;
import kd.hr.ham.common.dispatch.utils.HamResultUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class DispatchBackBillServiceImpl extends AbsCommonBusinessService implements IDispatchBackBillService, DispbackBillConstants{

    /**
     * Binds the inherited serviceHelper to the DispatchBackRepository singleton, so every instance
     * reads and writes through that repository.
     */
    public DispatchBackBillServiceImpl() {
        init();
    }

    private void init() {
        this.setServiceHelper(DispatchBackRepository.getInstance());
    }

    private static final Log LOG = LogFactory.getLog(DispatchBackBillServiceImpl.class);
    /**
     * Groups bill field names by the kind of versioned reference they hold. It is filled once in
     * the static block, shared by all instances, and handed to UpdateHistoryVidService as the
     * property mapping in doValidDispatchBack.
     */
    private static final Map<VidPropType, List<String>> PROP_TYPE_LIST_HASH_MAP = Maps.newHashMapWithExpectedSize(
        VidPropType.values().length);
    /**
     * Maps a reference field to its companion long-number version field, for example deptback to
     * deptlongnumbackvid. It holds three entries even though it is sized for eight.
     */
    private static final Map<String,String> RELATED_PROP_MAPPING=Maps.newHashMapWithExpectedSize(8);

    static {
        PROP_TYPE_LIST_HASH_MAP.put(VidPropType.ADMIN_ORG,
            Arrays.asList("companyback", "deptback", "companyin", "deptin","adminorgin","adminorgback"));
        PROP_TYPE_LIST_HASH_MAP.put(VidPropType.ADMIN_ORG_STRUCT,
            Arrays.asList("deptlongnumbackvid", "orglongnuminvid", "adminorglongnumbackvid"));
        PROP_TYPE_LIST_HASH_MAP.put(VidPropType.POSITION, Arrays.asList("positionback", "positionin"));
        PROP_TYPE_LIST_HASH_MAP.put(VidPropType.STAND_POSITION,
            Arrays.asList("poststandardback", "poststandardin"));

        RELATED_PROP_MAPPING.put("deptback","deptlongnumbackvid");
        RELATED_PROP_MAPPING.put("adminorgin","orglongnuminvid");
        RELATED_PROP_MAPPING.put("adminorgback","adminorglongnumbackvid");
    }

    @Override
    public Map<String, Object> terminate(DynamicObject dynamicObject, Object termReason) {
        // Delegates with a null labor relation status, so doTerminate writes null into
        // laborrelstatus.
        return terminate(dynamicObject, termReason, null);
    }

    @Override
    public Map<String, Object> terminate(DynamicObject dynamicObject, Object termReason, Object laborRelStatus) {
        // A null bill gives a failure map instead of an exception, and nothing is saved.
        if (Objects.isNull(dynamicObject)) {
            return HamResultUtils.fail("dynamicObject is null");
        }
        // doTerminate also calls updateModifyInfo, and the single updateOne below saves that
        // together with the status change, reason, labor status, terminator and time.
        doTerminate(dynamicObject, termReason, laborRelStatus);
        dynamicObject.set("terminateuser", RequestContext.get().getCurrUserId());
        dynamicObject.set("terminatetime", DispatchDateUtils.now());
        serviceHelper.updateOne(dynamicObject);

        return HamResultUtils.success();
    }

    /**
     * Changes the bill only in memory. The caller must save it, as both terminate and
     * terminateByPerson do with updateOne.
     */
    private void doTerminate(DynamicObject dynamicObject, Object termReason, Object laborRelStatus){
        String backStatus = dynamicObject.getString("backstatus");
        //单据状态“保存”为undo
        if (!HRStringUtils.equals(backStatus, DispatchBackStatusEnum.WAIT_SUBMIT.getCode())) {
            OperationServiceHelper.executeOperate("wfdiscard", "ham_dispback",
                    new Long[]{dynamicObject.getLong("id")}, OperateOption.create());

            // 生成一个人员异动终止中间表记录
            IDispabackPersonChangeService.getInstance().excutePersonChangeNotice(new DynamicObject[]{dynamicObject},
                    PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO);
        }
        LOG.info("dispatchBack terminate billNo:{}", dynamicObject.getString("billno"));
        // The "discard_bill" status transition is applied whatever status the bill had on entry.
        StatusHandleUtils.handle(new DispBackStatusHandler(), "discard_bill",dynamicObject);

        dynamicObject.set("terminatersn", termReason);
        // Whatever laborRelStatus holds overwrites the stored value, including null.
        dynamicObject.set("laborrelstatus", laborRelStatus);
        DyObjOperateUtils.updateModifyInfo(dynamicObject);
    }

    @Override
    public Map<String, Object> terminateByPerson(Long personId, Object termReason, Date endDate, Long laborRelStatus) {
        // The person's current valid dispatch record is found first. If there is none, a failure
        // map naming the person id comes back and nothing is changed.
        DynamicObject dispatchRecord = DispatchRecordRepository.getInstance().queryCurrentValidOneByPerson(personId);
        if(Objects.isNull(dispatchRecord)) {
            return HamResultUtils.fail(String.format("no valid record: 【%s】",personId));
        }

        // The bill is then looked up through the record id with the quit-specific query. A missing
        // bill also fails without changes.
        DynamicObject dispatchBack = DispatchBackRepository.getInstance().queryUsefulByRecordForQuit(dispatchRecord.getLong("id"));
        if (Objects.isNull(dispatchBack)) {
            return HamResultUtils.fail(String.format("no useful back: 【%s】",personId));
        }

        doTerminate(dispatchBack, termReason, laborRelStatus);
        // This path records the fixed user id 1 as terminator, unlike terminate, which uses the
        // request context user.
        dispatchBack.set("terminateuser", 1L);
        dispatchBack.set("terminatetime", DispatchDateUtils.now());
        serviceHelper.updateOne(dispatchBack);

        return HamResultUtils.success();
    }

    @Override
    public DyObjValidateContext terminateValidate(DynamicObject dynamicObject) {
        // Registers one rule on backstatus that passes only when
        // DispatchBackStatusEnum.isInProcess accepts the bill's status, runs it with test, and
        // returns the context for the caller to inspect.
        DyObjValidateContext dyObjValidateContext = ValidateProducer.init(dynamicObject);

        String errorMsg = ResManager.loadKDString("单据状态必须是“派返已提交”、“待重新提交”、“派返审批中”才能终止。", "DispatchBackBillServiceImpl_0",
            "hr-ham-business");
        String fieldKey = "backstatus";
        ValidateProducer.produce(fieldKey, errorMsg, context -> {
            DynamicObject tmpDo = context.getDynamicObject();
            String status = tmpDo.getString(fieldKey);
            return DispatchBackStatusEnum.isInProcess(status);
        }).test(dyObjValidateContext);

        return dyObjValidateContext;
    }

    @Override
    public void doValidDispatchBack(DynamicObject[] dispatchBackArr) {
        LOG.info("doValidDispatchBack start ids: {}",Arrays.stream(dispatchBackArr).map(dy->dy.getLong("id")).collect(Collectors.toList()));

        UpdateVidDto vidDto=new UpdateVidDto();
        // Runs the version-id update on the same object list before the batch write, so any values
        // it sets on these bills are saved by the update call below.
        vidDto.setDynamicObjectList(Arrays.asList(dispatchBackArr))
                .setPropMapping(PROP_TYPE_LIST_HASH_MAP)
                .setRelatedPropMapping(RELATED_PROP_MAPPING);
        UpdateHistoryVidService.getInstance().updateHistoryVid(vidDto);

        // The user id and time are read once, so every bill in the batch gets identical modifier
        // values. The parallel stream writes only to each element's own object.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = DispatchDateUtils.now();
        Arrays.stream(dispatchBackArr).parallel().forEach(tmpDo -> {
            tmpDo.set("modifier",currUserId);
            tmpDo.set("modifytime",now);
        });

        // One batch update saves all bills together with their modify info.
        serviceHelper.update(dispatchBackArr);

        LOG.info("doValidDispatchBack end");
    }

    @Override
    public DynamicObject queryOneDispatchBack(Long dispatchBackId) {
        return this.serviceHelper.queryOne(dispatchBackId);
    }

    @Override
    public DynamicObject[] query(String properties, QFilter[] qFilter) {
        return serviceHelper.query(properties, qFilter);
    }

    @Override
    public DynamicObject queryOnGoingByErManFile(Long erManFileId) {
        // Goes to the repository singleton directly, which is the same repository that
        // serviceHelper was bound to in init.
        return DispatchBackRepository.getInstance().queryOnGoingByErManFile(erManFileId);
    }

    @Override
    public Map<String, Object> buildBackAreaParam(Map<String, Object> cardFields) {
        // disp_field_back -> cardFields
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("countryback",cardFields.get("location_country_id"));
        params.put("companyback",cardFields.get("company_id"));
        params.put("deptback",cardFields.get("adminorg_id"));
        params.put("positionback",cardFields.get("position_id"));
        params.put("poststandardback",cardFields.get("stdposition_id"));
        params.put("orgback",cardFields.get("org_id"));
        params.put("adminorgback",cardFields.get("affiliateadminorg_id"));
        params.put("empgroupback",cardFields.get("empgroup_id"));
        params.put("cmpempback",cardFields.get("managingscope_id"));
        params.put("person",cardFields.get("person_id"));
        params.put("laborrelstatus",cardFields.get("laborrelstatus_id"));
        params.put("pospatternback",cardFields.get("apositiontype"));
        params.put("jobback",cardFields.get("job_id"));

        return params;
    }

    @Override
    public Map<String, Object> buildRecordAreaParam(DynamicObject recordObj) {
        // disp_field_in -> recordObj
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("countryin",recordObj.get("countryin"));
        params.put("companyin",recordObj.get("companyin"));
        params.put("deptin",recordObj.get("deptin"));
        params.put("positionin",recordObj.get("positionin"));
        params.put("poststandardin",recordObj.get("standardposin"));
        params.put("orgin",recordObj.get("orgin"));
        params.put("adminorgin",recordObj.get("adminorgin"));
        params.put("empgroupin",recordObj.get("empgroupin"));
        params.put("cmpempin",recordObj.get("cmpempin"));
        params.put("startdate",recordObj.get("startdate"));
        params.put("enddate",recordObj.get("planenddate"));
        params.put("duration",recordObj.get("planduration"));
        params.put("baselocationin",recordObj.get("baselocationin"));
        params.put("reachdate",recordObj.get("reachdate"));
        params.put("pospatternin",recordObj.get("pospatternin"));
        params.put("jobin",recordObj.get("jobin"));

        return params;
    }
}
