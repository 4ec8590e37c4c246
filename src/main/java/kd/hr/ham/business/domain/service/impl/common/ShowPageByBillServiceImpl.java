/*
 * Turns dispatch-related bills (dispatch out, dispatch in, dispatch back and dispatch change) into
 * flat maps of display strings for a bill header and for a left/right comparison panel. Each build
 * method reads the bill's entity extend name, then fills a fresh map under fixed keys such as
 * "billtype", "leftcountryvalue" or "rightdatevalue". Reference fields become their "name",
 * multi-select fields become comma-joined names, and dates are formatted per entity and field.
 * Generic list-driven panels pair a source-field list with a fixed target-key list by position, so
 * list order decides which key receives which value.
 */
package kd.hr.ham.business.domain.service.impl.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.service.common.IShowPageByBillService;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.RecordChangeStatusEnum;
import kd.hr.ham.common.dispatch.utils.HamNPEExpUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Stateless apart from the shared logger, so one instance can serve concurrent calls; every method
 * builds and returns its own map.
 */
public class ShowPageByBillServiceImpl implements IShowPageByBillService {
    /**
     * Used only for info lines in buildCompareInfo and buildCompareDispatchInfo.
     */
    private static final Log log = LogFactory.getLog(ShowPageByBillServiceImpl.class);

    @Override
    public Map<String, Object> buildBillHeadParams(DynamicObject bill, final String billFormId) {
        final Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        final String name = bill.getDynamicObjectType().getExtendName();
        String billLabel;

        // The label follows billFormId rather than the bill's own type, so the same bill can be
        // labelled out or in depending on the page that shows it. For example, billFormId
        // "ham_dispatchinlayout" gives the out label, and any other id gives the in label.
        if (HRStringUtils.equals(billFormId, "ham_dispatchout")
            || HRStringUtils.equals(billFormId, "ham_dispatchinlayout")) {
            billLabel = ResManager.loadKDString("派出", "ShowPageByBillServiceImpl_12", "hr-ham-business");
        } else {
            billLabel = ResManager.loadKDString("派入", "ShowPageByBillServiceImpl_13", "hr-ham-business");
        }

        // 单据类型
        params.put("billtype", billLabel);

        // A switch on a String throws NullPointerException when the extend name is null. For names
        // not listed, "billstatus" is never put, and "billtype" keeps the out/in label chosen
        // above.
        switch (name) {
            // 派出--状态
            case "ham_dispatchout":
                params.put("billstatus", this.getType(name, bill.getString("outstatus")));
                break;
            // 派入--状态
            case "ham_dispatchin":
                params.put("billstatus", this.getType(name, bill.getString("instatus")));
                break;
            // 派返--状态
            case "ham_dispback":
                // Back and change bills overwrite the out/in label with their own, so billFormId
                // has no effect on their type text.
                params.put("billtype", ResManager.loadKDString("派返", "ShowPageByBillServiceImpl_14", "hr-ham-business"));
                params.put("billstatus", DispatchBackStatusEnum.getName(bill.getString("backstatus")));
                break;
            // 调派变更
            case "ham_dispatchrecordchg":
                params.put("billtype", ResManager.loadKDString("变更", "ShowPageByBillServiceImpl_15", "hr-ham-business"));
                params.put("billstatus", RecordChangeStatusEnum.getName(bill.getString("changestatus")));
                break;
            default:
                break;
        }

        // 单据号
        params.put("billno", bill.getString("billno"));
        // 创建人姓名
        params.put("creator", bill.getString("creator.name"));
        // 创建时间显示
        final Date date = bill.getDate("createtime");
        // The formatter is given the entity and field so each field's own date format can apply.
        params.put("createtime", HRInteDateTimeUtil.formatDate(name, "createtime", date));

        // 返回状态和变更状态都是一个字段
        if (!HRStringUtils.equals("ham_dispatchin", name)
            && !HRStringUtils.equals("ham_dispatchout", name)) {
            // Back bills copy backstatus into both keys. Every other name that is neither in nor
            // out, change bills included, copies changestatus into both keys.
            if ("ham_dispback".equals(name)) {
                params.put("dispatchstatus", bill.getString("backstatus"));
                params.put("dispatchtype", bill.getString("backstatus"));
            } else {
                params.put("dispatchtype", bill.getString("changestatus"));
                params.put("dispatchstatus", bill.getString("changestatus"));
            }
        } else {
            // 调派状态
            params.put("dispatchstatus", bill.getString("dispatchstatus"));
            // 调派类别
            params.put("dispatchtype", bill.getString("disptype.name"));
        }

        // 获取派入/派出人员
        final String personName = bill.getString("person.name");

        // 组织
        params.put("org", bill.getString("org.name"));
        // 姓名
        params.put("ermanfile", personName);

        return params;
    }

    @Override
    public Map<String, Object> buildCompareInfo(DynamicObject bill, String formId) {
        String billName = bill.getDynamicObjectType().getExtendName();
        Map<String, Object> compareInfo = Maps.newHashMapWithExpectedSize(16);
        String inStatus = bill.getString("instatus");
        // Logs the raw in-status only; the value plays no part in the result.
        log.info("billName: {} in status : {}", billName, inStatus);
        String outInOrder = bill.getString("disoutinorder");

        // 设置左侧派出信息
        this.setLeftValue(bill, compareInfo);

        // Plan branch sets no "righttitle" but marks the map with "planflag"; the actual branch
        // sets the title and no flag, so the page can tell the two apart.
        if (HRStringUtils.equals(outInOrder, "1")
            && HRStringUtils.equals("ham_dispatchout", formId)) {
            // 设置计划派入信息
            setPlanRightValue(bill, compareInfo);
        } else {
            // 标题
            compareInfo.put("righttitle",
                ResManager.loadKDString("派入信息", "ShowPageByBillServiceImpl_0", "hr-ham-business"));
            // 设置实际派入信息
            this.setRightValue(bill, compareInfo);
        }

        return compareInfo;
    }

    @Override
    public Map<String, Object> buildCompareBackInfo(DynamicObject bill, String formId) {
        String billName = bill.getDynamicObjectType().getExtendName();
        Map<String, Object> compareInfo = Maps.newHashMapWithExpectedSize(16);
        compareInfo.put("billFormId", billName);

        final List<String> dispatchFields = Lists.newArrayList("countryback", "companyback", "deptback",
            "cmpempback", "poststandardback", "positionback", "jobback",
            "superiorback", "inchargeback");
        // The management-scope field is passed as the separate scope object, because setMapValue
        // takes "cmpempback" from that argument instead of from the bill.
        this.setLeftMapValue(bill, compareInfo, dispatchFields, bill.getDynamicObject("cmpempback"));

        compareInfo.put("lefttitle",
            ResManager.loadKDString("派返信息", "ShowPageByBillServiceImpl_5", "hr-ham-business"));
        compareInfo.put("righttitle",
            ResManager.loadKDString("当前外派信息", "ShowPageByBillServiceImpl_6", "hr-ham-business"));

        // The same label object is stored under both sides, so the left and right scope captions
        // always match.
        String cmpEmpKey = ResManager.loadKDString("所属管理范围：", "ShowPageByBillServiceImpl_11", "hr-ham-business");
        compareInfo.put("leftmanscopkey", cmpEmpKey);
        compareInfo.put("rightmanscopkey", cmpEmpKey);

        // 右侧为当前外派信息
        final List<String> outDispatchFields = Lists.newArrayList("countryin", "companyin",
            "deptin", "positionin", "jobin", "poststandardin", "cmpempin", "insuperior", "inincharge");
        // Order here matches the right target list: country, company, dept, position, job,
        // standard post, scope, superior, incharge. For example, poststandardin lands in
        // "rightstandardposvalue".
        this.setRightMapValue(bill, compareInfo, outDispatchFields);
        return compareInfo;
    }

    @Override
    public Map<String, Object> buildCompareChangeInfo(DynamicObject bill, final String formId) {
        String billName = bill.getDynamicObjectType().getExtendName();
        final Map<String, Object> compareInfo = Maps.newHashMapWithExpectedSize(16);
        compareInfo.put("billFormId", billName);
        compareInfo.put("lefttitle",
            ResManager.loadKDString("变更前信息", "ShowPageByBillServiceImpl_3", "hr-ham-business"));
        compareInfo.put("righttitle",
            ResManager.loadKDString("变更后信息", "ShowPageByBillServiceImpl_4", "hr-ham-business"));
        compareInfo.put("leftcountrykey",
            ResManager.loadKDString("外派类型：", "ShowPageByBillServiceImpl_7", "hr-ham-business"));
        compareInfo.put("leftcompanykey",
            ResManager.loadKDString("外派开始日期：", "ShowPageByBillServiceImpl_8", "hr-ham-business"));
        compareInfo.put("leftdepkey",
            ResManager.loadKDString("计划外派结束日期：", "ShowPageByBillServiceImpl_9", "hr-ham-business"));
        compareInfo.put("leftdatekey",
            ResManager.loadKDString("计划外派时长：", "ShowPageByBillServiceImpl_10", "hr-ham-business"));

        compareInfo.put("rightcountrykey",
            ResManager.loadKDString("外派类型：", "ShowPageByBillServiceImpl_7", "hr-ham-business"));
        compareInfo.put("rightcompanykey",
            ResManager.loadKDString("外派开始日期：", "ShowPageByBillServiceImpl_8", "hr-ham-business"));
        compareInfo.put("rightdepkey",
            ResManager.loadKDString("计划外派结束日期：", "ShowPageByBillServiceImpl_9", "hr-ham-business"));
        compareInfo.put("rightdatekey",
            ResManager.loadKDString("计划外派时长：", "ShowPageByBillServiceImpl_10", "hr-ham-business"));

        // Flag the page can read to switch to this change layout.
        compareInfo.put("changecompareinfoflex", "1");
        compareInfo.put("leftcountryvalue", bill.getString("bdisptype.name"));
        // Null dates are mapped to null here, so the formatter is only called with a real date.
        compareInfo.put("leftcompanyvalue",
            Objects.isNull(bill.getDate("startdate")) ? null
                : HRInteDateTimeUtil.formatDate(billName, "startdate", bill.getDate("startdate")));
        compareInfo.put("leftdepvalue",
            Objects.isNull(bill.getDate("enddate")) ? null
                : HRInteDateTimeUtil.formatDate(billName, "enddate", bill.getDate("enddate")));
        // The integer is turned into text by string concatenation, so a duration of 0 shows as
        // "0", not as empty.
        compareInfo.put("leftdatevalue", bill.getInt("duration") + "");

        compareInfo.put("rightcountryvalue", bill.getString("plandisptype.name"));
        compareInfo.put("rightcompanyvalue",
            Objects.isNull(bill.getDate("planstartdate")) ? null
                : HRInteDateTimeUtil.formatDate(billName, "planstartdate",
                bill.getDate("planstartdate")));
        compareInfo.put("rightdepvalue",
            Objects.isNull(bill.getDate("planenddate")) ? null
                : HRInteDateTimeUtil.formatDate(billName, "planenddate", bill.getDate("planenddate")));
        compareInfo.put("rightdatevalue", bill.getInt("planduration") + "");

        return compareInfo;
    }

    /**
     * Returns null for a null date; otherwise the date as, for example, "2020-03-05" in yyyy-MM-dd
     * form, with no per-field format.
     */
    public String getFmtDate(Date date) {
        if (Objects.isNull(date)) {
            return null;
        }
        return HRDateTimeUtils.format(date, "yyyy-MM-dd");
    }

    @Override
    public Map<String, Object> buildCompareDispatchInfo(DynamicObject bill, String formId) {
        String billName = bill.getDynamicObjectType().getExtendName();
        Map<String, Object> compareInfo = Maps.newHashMapWithExpectedSize(16);
        compareInfo.put("billFormId", billName);
        DynamicObject dispatchErmanFile = bill.getDynamicObject("ermanfile");
        // The ermanfile goes to HamNPEExpUtil.throwExp with a failure message before its id is
        // read below.
        HamNPEExpUtil.throwExp(dispatchErmanFile, "getErmanFile by Change Bill fail");
        long dispatchErmanFileId = dispatchErmanFile.getLong("id");

        log.info("buildCompareDispatchInfo.dispatchErmanFileId:{}", dispatchErmanFileId);
        DynamicObject recordEntity = DispatchRecordService.getInstance()
            .queryOneDispatchRecord(dispatchErmanFileId);

        // The record is dereferenced here at once, so the query must return a record for this
        // method to complete.
        log.info("buildCompareDispatchInfo.recordEntity:{}", recordEntity.getPkValue());

        final DynamicObject hbssManScopeDy = bill.getDynamicObject("cmpempback");
        // Ten fields match the ten left keys one-to-one, so leavedate fills "leftdatevalue" as a
        // formatted date.
        final List<String> dispatchFields = Lists.newArrayList(
            "countryout", "companyout", "deptout",
            "cmpempback", "standardposout", "positionout",
            "jobout", "outsuperior", "outincharge",
            // 离开原部门日期
            "leavedate");
        this.setLeftMapValue(recordEntity, compareInfo, dispatchFields, hbssManScopeDy);

        // Order follows the right target list: position and job come before standard post, and
        // scope comes after it. For example, standardposin goes to "rightstandardposvalue" and
        // reachdate goes to "rightdatevalue".
        final List<String> tempDispatchFields = Lists.newArrayList("countryin", "companyin", "deptin",
            "positionin", "jobin", "standardposin",
            "cmpempin", "insuperior", "inincharge",
            // 到岗时间
            "reachdate");
        setRightMapValue(recordEntity, compareInfo, tempDispatchFields);

        compareInfo.put("lefttitle",
            ResManager.loadKDString("派出信息", "ShowPageByBillServiceImpl_1", "hr-ham-business"));
        compareInfo.put("righttitle",
            ResManager.loadKDString("派入信息", "ShowPageByBillServiceImpl_2", "hr-ham-business"));
        return compareInfo;
    }

    /**
     * 将实体的各个字段值，按顺序一一填充到 map 中
     * 
     * @param obj 取值对象
     * @param compareInfo 接收对象
     * @param fields 取 obj 对象中的字段值（既单据各字段，实体等）
     * @param mappingFields 需要填充到 compareInfo 中的各字段，与入参 fields 是一一对应
     * @param hbssManScopeDy 管理范围对象，字段 cmpempback 取此值
     */
    private void setMapValue(DynamicObject obj, Map<String, Object> compareInfo, List<String> fields,
        List<String> mappingFields, DynamicObject hbssManScopeDy) {
        // Entity number used as the date format context for every Date field.
        String entityNumber = obj.getDataEntityType().getExtendName();
        // Walks fields by index and reads mappingFields at the same index. mappingFields must be
        // at least as long as fields, or get(i) throws IndexOutOfBoundsException; extra target
        // keys are simply left unset.
        for (int i = 0; i < fields.size(); i++) {
            final String field = fields.get(i);
            final String mappingField = mappingFields.get(i);
            Object fieldObj;

            // 管理范围，单独取值
            if ("cmpempback".equals(field)) {
                fieldObj = hbssManScopeDy;
            } else {
                fieldObj = obj.get(field);
            }

            // The runtime type of the value picks the rendering: reference gives its name,
            // collection gives joined names, Date gives formatted text. Anything else, including
            // null, plain strings and numbers, is stored as null.
            if (fieldObj instanceof DynamicObject) {
                final DynamicObject fieldDyObj = (DynamicObject) fieldObj;
                compareInfo.put(mappingField, fieldDyObj.getString("name"));
            } else if (fieldObj instanceof DynamicObjectCollection) {
                // Rereads the collection from obj by field name, not from fieldObj, and joins the
                // base-data names.
                String dynamicColName = this.getDynamicColName(obj, field);
                compareInfo.put(mappingField, dynamicColName);
            } else if (fieldObj instanceof Date) {
                // Reads the date again through getDate on obj; fieldDate is already known to be
                // non-null in this branch, so the check below never skips.
                final Date fieldDate = obj.getDate(field);
                String fmtDate = null;
                if (!Objects.isNull(fieldDate)) {
                    fmtDate = HRInteDateTimeUtil.formatDate(entityNumber, field, fieldDate);
                }
                compareInfo.put(mappingField, fmtDate);
            } else {
                compareInfo.put(mappingField, null);
            }
        }

    }

    /**
     * 给中间左侧Map里赋相关值
     * 
     * @param obj 其他实体对象
     * @param compareInfo 目标map
     * @param fields 入参字段
     * @param hbssManScopeDy 管理范围对象
     */
    private void setLeftMapValue(DynamicObject obj, Map<String, Object> compareInfo,
        List<String> fields, DynamicObject hbssManScopeDy) {
        // 左侧对应字段定义
        final List<String> mappingFields = Lists.newArrayList("leftcountryvalue",
            "leftcompanyvalue", "leftdepvalue", "leftmanscopvalue", "leftstandardposvalue", "leftposvalue",
            "leftjobvalue", "leftsuperiorvalue", "leftinchargevalue", "leftdatevalue");

        // Left target order puts standard post before position, which differs from the right
        // order, so left field lists must follow this sequence.
        this.setMapValue(obj, compareInfo, fields, mappingFields, hbssManScopeDy);
    }

    /**
     * 给中间右侧Map里赋相关值
     * 
     * @param obj 其他实体对象
     * @param compareInfo 目标map
     * @param fields 入参字段
     */
    private void setRightMapValue(DynamicObject obj, Map<String, Object> compareInfo,
        List<String> fields) {
        // 右侧对应字段定义
        final List<String> mappingFields = Lists.newArrayList("rightcountryvalue",
            "rightcompanyvalue", "rightdepvalue", "rightposvalue", "rightjobvalue",
            "rightstandardposvalue", "rightmanscopvalue",
            "rightsuperiorvalue", "rightinchargevalue", "rightdatevalue");
        // Passes null as the scope object, so a "cmpempback" entry in a right-side list would
        // always yield null.
        this.setMapValue(obj, compareInfo, fields, mappingFields, null);
    }

    /**
     * 给左侧Map赋相关值，主要以 实际派出 相关信息填充而来
     * 
     * @param bill 单据对象
     * @param compareInfo 目标map
     */
    private void setLeftValue(DynamicObject bill, Map<String, Object> compareInfo) {
        // 派出国家/地区
        compareInfo.put("leftcountryvalue", getDyObjName(bill.getDynamicObject("countryout")));
        // 原所在组织
        compareInfo.put("leftcompanyvalue", getDyObjName(bill.getDynamicObject("companyout")));
        // 原部门
        compareInfo.put("leftdepvalue", getDyObjName(bill.getDynamicObject("deptout")));
        // 所属管理范围
        compareInfo.put("leftmanscopvalue", getDyObjName(bill.getDynamicObject("cmpempout")));
        // 标准职位
        compareInfo.put("leftstandardposvalue", getDyObjName(bill.getDynamicObject("standardposout")));
        // 原职位
        compareInfo.put("leftposvalue", getDyObjName(bill.getDynamicObject("positionout")));
        // 原职务
        compareInfo.put("leftjobvalue", getDyObjName(bill.getDynamicObject("jobout")));
        // 原直接上级
        compareInfo.put("leftsuperiorvalue",
            getDynamicColName(bill, "dispatchasuperior"));
        // 原部门长
        compareInfo.put("leftinchargevalue",
            getDynamicColName(bill, "dispatchaincharge"));

        // A missing leave date yields null instead of calling the formatter.
        Date leaveDate = bill.getDate("leavedate");
        String fmtLeaveDate =
            !Objects.isNull(leaveDate) ? HRInteDateTimeUtil.formatDate(
                bill.getDynamicObjectType().getExtendName(), "leavedate", leaveDate) : null;
        // 实际离开原部门时间
        compareInfo.put("leftdatevalue", fmtLeaveDate);
    }

    /**
     * 给右侧Map赋相关值，主要以 预计派入 相关信息填充而来
     * 
     * @param bill 单据对象
     * @param compareInfo 目标map
     */
    private void setPlanRightValue(DynamicObject bill, Map<String, Object> compareInfo) {
        compareInfo.put("planflag", "1");
        // 计划派入国家/地区
        compareInfo.put("rightcountryvalue", getDyObjName(bill.getDynamicObject("plancountry")));
        // 计划派入组织
        compareInfo.put("rightcompanyvalue", getDyObjName(bill.getDynamicObject("plancompanyin")));
        // 计划派入部门
        compareInfo.put("rightdepvalue", getDyObjName(bill.getDynamicObject("plandepin")));
        // 所属管理范围
        compareInfo.put("rightmanscopvalue", getDyObjName(bill.getDynamicObject("plancmpempin")));
        // 标准职位
        compareInfo.put("rightstandardposvalue",
            getDyObjName(bill.getDynamicObject("planstandardposin")));
        // 计划派入职位
        compareInfo.put("rightposvalue", getDyObjName(bill.getDynamicObject("planpositionin")));
        // 计划派入职务
        compareInfo.put("rightjobvalue", getDyObjName(bill.getDynamicObject("planjob")));
        // 计划直接上级
        compareInfo.put("rightsuperiorvalue",
            getDynamicColName(bill, "dispatchplansup"));
        // 计划部门长
        compareInfo.put("rightinchargevalue",
            getDynamicColName(bill, "dispatchplanincha"));

        // A null planned reach date stays null in the map.
        Date planReachDate = bill.getDate("planreachdate");
        String fmtPlanReachDate =
            !Objects.isNull(planReachDate) ? HRInteDateTimeUtil.formatDate(
                bill.getDynamicObjectType().getExtendName(), "planreachdate",
                planReachDate) : null;
        // 计划到岗时间
        compareInfo.put("rightdatevalue", fmtPlanReachDate);
    }

    /**
     * 给右侧Map赋相关值，主要以 实际派入 相关信息填充而来
     * 
     * @param bill 单据对象
     * @param compareInfo 目标map
     */
    private void setRightValue(DynamicObject bill, Map<String, Object> compareInfo) {
        // 派入国家/地区
        compareInfo.put("rightcountryvalue", getDyObjName(bill.getDynamicObject("countryin")));
        // 派入组织
        compareInfo.put("rightcompanyvalue", getDyObjName(bill.getDynamicObject("companyin")));
        // 派入部门
        compareInfo.put("rightdepvalue", getDyObjName(bill.getDynamicObject("deptin")));
        // 所属管理范围
        compareInfo.put("rightmanscopvalue", getDyObjName(bill.getDynamicObject("cmpempin")));
        // 标准职位
        compareInfo.put("rightstandardposvalue",
            getDyObjName(bill.getDynamicObject("standardposin")));
        // 派入职位
        compareInfo.put("rightposvalue", getDyObjName(bill.getDynamicObject("positionin")));
        // 派入职务
        compareInfo.put("rightjobvalue", getDyObjName(bill.getDynamicObject("jobin")));
        // 直接上级
        compareInfo.put("rightsuperiorvalue",
            getDynamicColName(bill, "dispatchinsuperior"));
        // 部门长
        compareInfo.put("rightinchargevalue",
            getDynamicColName(bill, "dispatchinincharge"));

        // A null reach date stays null in the map.
        Date reachDate = bill.getDate("reachdate");
        String fmtReachDate =
            !Objects.isNull(reachDate) ? HRInteDateTimeUtil.formatDate(
                bill.getDynamicObjectType().getExtendName(), "reachdate", reachDate) : null;
        // 实际到岗时间
        compareInfo.put("rightdatevalue", fmtReachDate);
    }

    /**
     * 获取多选基础资料各名称，以逗号拼接
     *
     * @param dataEntity 数据实体
     * @param key 多选基础资料字段标识
     * @return java.lang.String
     */
    public String getDynamicColName(final DynamicObject dataEntity, final String key) {
        final DynamicObjectCollection col = dataEntity.getDynamicObjectCollection(key);
        return col.stream()
            .filter(ob -> !HRObjectUtils.isEmpty(ob.getDynamicObject("fbasedataid")))
            .map(obj -> obj.getDynamicObject("fbasedataid").getString("name"))
            .collect(Collectors.joining(","));
    }

    /**
     * Returns null both for an empty object and for an empty property value, so the page never
     * receives "" from the single-reference paths.
     */
    private String getDyObjProp(DynamicObject dynamicObject, String key) {
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            return null;
        }
        if (HRObjectUtils.isEmpty(dynamicObject.getString(key))) {
            return null;
        }
        return dynamicObject.getString(key);
    }

    private String getDyObjName(DynamicObject dynamicObject) {
        return this.getDyObjProp(dynamicObject, "name");
    }

    /**
     * Reads the id through the same empty checks and returns it as a string.
     */
    private String getDyObjId(DynamicObject dynamicObject) {
        return this.getDyObjProp(dynamicObject, "id");
    }

    /**
     * Only "ham_dispatchout" uses the out-status enum; every other name, "ham_dispatchin"
     * included, is resolved against the in-status enum.
     */
    private String getType(String billName, String typeCode) {
        if (HRStringUtils.equals("ham_dispatchout", billName)) {
            return DispatchOutStatusEnum.getName(typeCode);
        } else {
            return DispatchInStatusEnum.getName(typeCode);
        }
    }

}
