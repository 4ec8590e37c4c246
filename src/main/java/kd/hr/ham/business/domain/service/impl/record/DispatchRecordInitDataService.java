/*
 * Validates and saves dispatch records from an initialization import. getDispatchInfoMap reads the
 * imported rows and loads every matching person's employment-history records through the hrpi
 * service. It then builds one DispatchInfo per row, holding the primary record covering the
 * dispatch start, the primary record covering the dispatch end and the dispatch record starting on
 * the dispatch start day. validate checks each DispatchInfo and leaves exactly one error or
 * success message per row. save runs validate, fills the imported objects from the matched records
 * and stores them through HamHistoryModelService. The id lists that getDispatchInfoMap collects
 * are kept in fields, and save needs them for its batch lookups.
 */
package kd.hr.ham.business.domain.service.impl.record;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.ham.business.domain.repository.PostTypeRepository;
import kd.hr.ham.business.domain.service.common.IDispatchHRCSService;
import kd.hr.ham.business.domain.service.history.HamHistoryModelService;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.common.dispatch.enums.record.DispatchRecordStatusEnum;
import kd.hr.ham.common.dispatch.enums.record.TermRecordSource;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.ham.common.dispatch.utils.DyObjOperateUtils;
import kd.hr.ham.common.dispatch.utils.ObjectUtils;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Each instance holds per-run state in its fields, so one object serves a single import run;
 * getDispatchInfoMap must run with results before save uses the id fields.
 */
public class DispatchRecordInitDataService extends AbstractInitDomainDataService {

    private static final Log LOG = LogFactory.getLog(DispatchRecordInitDataService.class);

    private static final String PATTERN = "yyyy-MM-dd";

    /**
     * Parsed once when the class loads. An end date on this day means the dispatch is still in
     * effect, as the validation messages tell users. getDispatchInfoMap also substitutes it for a
     * blank imported end date.
     */
    private static final Date FUTURE_DATE = DispatchDateUtils.getDate("2999-12-31", PATTERN);

    /**
     * Lazily built cache of DispatchInfo keyed by person number + person name + formatted dispatch
     * start date. getDispatchInfoMap reuses it only when it is non-empty, so an empty result is
     * rebuilt on every call.
     */
    private Map<String, DispatchInfo> dispatchInfoMap;

    /**
     * 人员的相关Id，后续对应的批量调用一次接口获取全部信息
     */
    private List<Long> depEmpIds;
    /**
     * Non-zero admin org ids of every loaded history record, duplicates included, in load order;
     * save passes them in one call to the charge service.
     */
    private List<Long> adminOrgIds;
    /**
     * Starts with the workplace ids of the history records; save then adds the imported base
     * locations before loading countries in one query.
     */
    private Set<Long> workPlaceIds;
    /**
     * Every admin org id maps to the same shared set holding 103010; save passes it to the HR
     * business-unit lookup.
     */
    private Map<Long, Set<Long>> orgId2BusinessType;

    @Override
    public void validate() {

        Map<String, DispatchInfo> dispatchInfoMap = getDispatchInfoMap();
        // The map is empty when no history record was found for any person, or when no rows are
        // left after earlier errors; each imported row then gets a "no matching dispatch history"
        // error.
        if (CollectionUtils.isEmpty(dispatchInfoMap)) {
            // 未查到任职经历时，为每行数据记录错误后直接返回
            Map<String, Object> infoWithMap = this.getInfoWithMap();
            List<Map<String, Object>> data = (List<Map<String, Object>>) infoWithMap.get("data");
            data.stream().forEach(item -> {
                // The start date is normalised to yyyy-MM-dd for the message. A null end date or
                // 2999-12-31 selects the "to now" wording; any other end date is printed as a
                // closed range.
                String startDateStr = DateFormatUtils.format(DispatchDateUtils.getDate(item.get("startdate"), PATTERN), PATTERN);
                Date endDate = DispatchDateUtils.getDate(item.get("enddate"), PATTERN);
                String msg;
                if (endDate == null || DateUtils.isSameDay(FUTURE_DATE, endDate)) {
                    msg = String.format(ResManager.loadKDString("人员不存在符合以下起止日期的外派任职经历：%s 至今",
                            "DispatchRecordInitDataService_3",
                            "hr-ham-business"),
                            startDateStr);
                } else {
                    msg = String.format(ResManager.loadKDString("人员不存在符合以下起止日期的外派任职经历：%1$s 至 %2$s",
                            "DispatchRecordInitDataService_4",
                            "hr-ham-business"),
                            startDateStr, DateFormatUtils.format(endDate, PATTERN));
                }
                getInitOutParam().addErrorMsg(item.get("id"), msg);
            });
            return;
        }
        for (DispatchInfo dispatchInfo : dispatchInfoMap.values()) {
            // 1、校验结束日期 与初始化导入日期的大小比较，不支持填写未来的结束日期
            Date dispatchEndDate = dispatchInfo.getDispatchEndDate();
            // isFuture is also true for 2999-12-31, so only a genuine future date fails here.
            // Example: end 2999-12-31 gives isFuture=true and isFutureEndDate=true, and the row
            // passes; an end date next month gives true and false, and the row is rejected.
            boolean isFuture = HRDateTimeUtils.isAfterNow(dispatchEndDate);
            boolean isFutureEndDate = DateUtils.isSameDay(FUTURE_DATE, dispatchEndDate);
            if (isFuture && !isFutureEndDate) {
                String msg = ResManager.loadKDString(
                        "不支持填写未来的结束日期，结束日期应早于或等于初始化导入日期。如果外派生效中，请填入“2999-12-31”；如果外派已结束，请如实填入日期。",
                        "DispatchRecordInitDataService_0",
                        "hr-ham-business");
                getInitOutParam().addErrorMsg(dispatchInfo.getMidTableId(), msg);
                continue;
            }
            // 2、外派已结束时，派返原因不能为空
            if (!isFuture && HRStringUtils.isEmpty(dispatchInfo.getDispatchBackReason())) {
                String msg = ResManager.loadKDString("外派结束日期为“2999-12-31”或不为空时，必须填写“派返原因编码”。",
                        "DispatchRecordInitDataService_1",
                        "hr-ham-business");
                getInitOutParam().addErrorMsg(dispatchInfo.getMidTableId(), msg);
                continue;
            }
            List<DynamicObject> dispatchErManFileList = dispatchInfo.getDispatchErManFileList();
            Date startDate = dispatchInfo.getDispatchStartDate();
            String startDateStr = DateFormatUtils.format(startDate, PATTERN);

            // 3、外派任职经历有多条
            int dispatchSize = dispatchErManFileList == null ? 0 : dispatchErManFileList.size();
            if (dispatchSize > 1) {
                String msg = String.format(ResManager.loadKDString("人员开始日期为“%1$s”的外派任职经历有误。（错误条数：%2$s）",
                        "DispatchRecordInitDataService_2",
                        "hr-ham-business"),
                        startDateStr, dispatchSize);
                getInitOutParam().addErrorMsg(dispatchInfo.getMidTableId(), msg);
                continue;
            }
            // 4、外派任职经历存在且其结束日期与初始化导入的外派结束日期一致时继续校验，否则提示不存在符合的外派任职经历
            
            if (dispatchErManFileList != null
                    && dispatchSize != 0
                    && DateUtils.isSameDay(dispatchErManFileList.get(0).getDate("enddate"), dispatchEndDate)) {

                List<DynamicObject> erManFileList = dispatchInfo.getErManFileList();
                int size = erManFileList == null ? 0 : erManFileList.size();
                // erManFileList holds the primary records whose period covers the dispatch start.
                // Zero or several of them leave the outbound side undefined, so the row is
                // rejected.
                if (erManFileList == null || size != 1) {
                    // 主任职经历不存在，或有多条
                    String msg = String.format(ResManager.loadKDString("人员包含“%1$s”的主任职经历有误（条数：{%2$s}）。",
                            "DispatchRecordInitDataService_5",
                            "hr-ham-business"),
                            startDateStr, size);
                    getInitOutParam().addErrorMsg(dispatchInfo.getMidTableId(), msg);
                    continue;
                }

                // 5、已存在外派开始日期一样的外派档案时提示，提醒用户改正
                Long depEmpId = erManFileList.get(0).getLong("depemp.id");
                // Each call reloads the existing dispatch records for all collected depemp ids and
                // groups them by depemp id. Any record of this person with the same start day as
                // the import row blocks it as a duplicate.
                List<DynamicObject> recordList = getDispatchRecords().get(depEmpId);
                if (recordList != null) {
                    Optional<DynamicObject> optional = recordList.stream()
                            .filter(dy -> DateUtils.isSameDay(startDate, dy.getDate("startdate")))
                            .findAny();
                    if (optional.isPresent()) {
                        String msg = String.format(ResManager.loadKDString("人员已存在外派开始日期为%s的外派档案",
                                "DispatchRecordInitDataService_6", "hr-ham-business"), startDateStr);
                        getInitOutParam().addErrorMsg(dispatchInfo.getMidTableId(), msg);
                        continue;
                    }
                }

                // Success is recorded with empty text. save later treats every row without an
                // error entry as ready to fill.
                getInitOutParam().addSuccessMsg(dispatchInfo.getMidTableId(),"","");

            } else {
                String msg;
                // The same two message forms are used as in the empty-map branch; the end date
                // here is never null because getDispatchInfoMap replaced it.
                if (isFutureEndDate) {
                    msg = String.format(ResManager.loadKDString("人员不存在符合以下起止日期的外派任职经历：%s 至今",
                            "DispatchRecordInitDataService_3",
                            "hr-ham-business"),
                            startDateStr);
                } else {
                    msg = String.format(ResManager.loadKDString("人员不存在符合以下起止日期的外派任职经历：%1$s 至 %2$s",
                            "DispatchRecordInitDataService_4",
                            "hr-ham-business"),
                            startDateStr, DateFormatUtils.format(dispatchEndDate, PATTERN));
                }
                getInitOutParam().addErrorMsg(dispatchInfo.getMidTableId(), msg);
            }
        }
    }

    @Override
    public void save() {
        this.validate();
        Map<String, Object> infoWithDynamicObject = getInfoWithDynamicObject();
        Map<String, DispatchInfo> dispatchInfoMap = getDispatchInfoMap();
        // Nothing is saved when there is no converted data or no DispatchInfo was built.
        if (CollectionUtils.isEmpty(infoWithDynamicObject) || CollectionUtils.isEmpty(dispatchInfoMap)) {
            return;
        }
        List<DynamicObject> dataList = (List<DynamicObject>) infoWithDynamicObject.get("data");
        List<DynamicObject> dynamicObjectList = new ArrayList<>(dataList.size());
        // Only failing entries are kept, so a row is skipped exactly when validate or an earlier
        // step reported an error for its mid-table id.
        Map<Long, InitOutMessage> initOutMessageMap = getInitOutParam().getData()
                .entrySet()
                .stream()
                .filter(item -> !item.getValue().getSuccess())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // One call for all depemp ids returns direct superiors keyed by depemp id; each value is a
        // list of maps read by setMultiBaseDataProp.
        Map<Long, List<Map<String, Object>>> superiorInfo = (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService(
                "hrpi",
                "IHRPIWorkRoleService",
                "getDirectSuperiorByDepempId",
                new Object[]{depEmpIds}
        );
        // Line managers of the admin orgs as of the current time, keyed by admin org id, fetched
        // in one call.
        Map<Long, List<Map<String, Object>>> chargeInfo = (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService(
                "hrpi",
                "IHRPIChargeService",
                "queryChargeWithParentByOrgId",
                new Object[]{adminOrgIds, new Date()}
        );
        // The HR business units come back as maps with adminOrgId and hrBuId. When an org appears
        // twice, the first hrBuId is kept by the merge function.
        List<Map<String, Long>> hrbuList = IDispatchHRCSService.getInstance().invokeGetHrBuByBusinessType(orgId2BusinessType, 1010L);
        Map<Long, Long> adminOrgIdMap = ObjectUtils.isEmpty(hrbuList) ? new HashMap<>() : hrbuList.stream().collect(Collectors.toMap(temp -> temp.get("adminOrgId"), temp -> temp.get("hrBuId"),(k1,k2)->k1));

        // Imported base locations are added so that one cached load of workplaces covers both
        // history and imported locations.
        dataList.stream().forEach(item -> {
            workPlaceIds.add(item.getLong("baselocationin.id"));
            workPlaceIds.add(item.getLong("baselocationback.id"));
        });

        // Workplaces keyed by id, each with its country, used by setCountryId for the in, out and
        // back countries.
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_workplace", "country.id,country.name,country.number", new QFilter[]{
                new QFilter("id", "in", workPlaceIds)
        });
        for (DynamicObject dynamicObject : dataList) {

            String personNumber = dynamicObject.getString("personnumber");
            String personName = dynamicObject.getString("personname");
            Date dispatchStartDate = dynamicObject.getDate("startdate");

            // The key must be built exactly as in getDispatchInfoMap: number, then name, then the
            // formatted start date; a mismatch silently skips the row.
            DispatchInfo dispatchInfo = dispatchInfoMap.get(personNumber + personName + HRDateTimeUtils.format(dispatchStartDate));
            if (dispatchInfo == null || initOutMessageMap.containsKey(dispatchInfo.getMidTableId())) {
                continue;
            }

            // A row that reaches this point passed validate, which required exactly one dispatch
            // record and one primary record, so get(0) finds a record here and in mainErManFile
            // below.
            DynamicObject dispatchErManFile = dispatchInfo.getDispatchErManFileList().get(0);
            // 2、 更新外派档案

            // 2.1设置人职关系、结束日期取初始化导入的结束日期
            dynamicObject.set("org_id", dispatchErManFile.get("org.id"));
            dynamicObject.set("ermanfile_id", dispatchErManFile.get("id"));
            Date endDate = dispatchInfo.getDispatchEndDate();
            // The stored end date is the import end date after normalisation, so a blank cell is
            // saved as 2999-12-31.
            dynamicObject.set("enddate", endDate);
            // 2.2设置外派状态
            dynamicObject.set("dispstatus", getDispatchStatus(endDate));
            // 3、转入填写新档案当中分录的具备映射关系的字段
            setLongValue("dependency.id", dispatchErManFile, "dependencyin_id", dynamicObject);
            // setLongValue copies only non-zero ids, so an imported value stays when the history
            // record has none.
            setLongValue("dependencytype.id", dispatchErManFile, "dependencytypein_id", dynamicObject);
            dynamicObject.set("cmpempin_id", dispatchErManFile.get("hbsscmpemp.id"));
            setLongValue("empgroup.id", dispatchErManFile, "empgroupin_id", dynamicObject);
            dynamicObject.set("companyin_id", dispatchErManFile.get("empposrel.company.id"));
            long deptIn = dispatchErManFile.getLong("empposrel.adminorg.id");
            // With no department, the imported dept and org fields stay as they were, and
            // chargeInfo is looked up with key 0. orgin_id becomes null when no business unit was
            // found for the department.
            if (deptIn != 0L) {
                dynamicObject.set("deptin_id", deptIn);
                dynamicObject.set("adminorgin_id", deptIn);
                dynamicObject.set("orgin_id", adminOrgIdMap.get(deptIn));
            }
            // 转入直接上级和转入直线主管
            setMultiBaseDataProp(dynamicObject, "insuperior", superiorInfo.get(dispatchErManFile.getLong("depemp.id")));
            setMultiBaseDataProp(dynamicObject, "inincharge", chargeInfo.get(deptIn));

            // The history workplace wins. Otherwise the imported base location is used only to
            // look up the in-country.
            long workPlaceId = dispatchErManFile.getLong("empposrel.workplace.id");
            if (workPlaceId != 0L) {
                dynamicObject.set("baselocationin_id", workPlaceId);
            } else {
                workPlaceId = dynamicObject.getLong("baselocationin.id");
            }
            setCountryId(dynamicObject, "countryin_id", entityCfMap.get(workPlaceId));
            dynamicObject.set("pospatternin", dispatchErManFile.get("empposrel.apositiontype"));
            dynamicObject.set("standardposin_id", dispatchErManFile.get("empposrel.stdposition.id"));
            dynamicObject.set("jobin_id", dispatchErManFile.get("empposrel.job.id"));
            dynamicObject.set("indarkposition_id", dispatchErManFile.get("empposrel.darkposition.id"));
            dynamicObject.set("positionin_id", dispatchErManFile.get("empposrel.position.id"));
            // 预计结束日期为2999-12-31时，不设置预计外派时长
            Date startDate = dynamicObject.getDate("startdate");
            Date planEndDate = dynamicObject.getDate("planenddate");
            // A plan duration is stored only for a definite planned end; a planned end of
            // 2999-12-31 leaves planduration unchanged.
            if (!DateUtils.isSameDay(FUTURE_DATE, planEndDate)) {
                dynamicObject.set("planduration", HRDateTimeUtils.getDurationToDatabase(startDate, planEndDate));
            }
            dynamicObject.set("reachdate", startDate);

            // 4、转出人员字段转入清单档案对应字段。
            //转出人员不支持填外派开始时间当天存在多条
            DynamicObject mainErManFile = dispatchInfo.getErManFileList().get(0);
            dynamicObject.set("companyout_id", mainErManFile.get("empposrel.company.id"));
            long deptOut = mainErManFile.getLong("empposrel.adminorg.id");
            dynamicObject.set("deptout_id", deptOut);
            dynamicObject.set("adminorgout_id", deptOut);
            dynamicObject.set("standardposout_id", mainErManFile.get("empposrel.stdposition.id"));
            dynamicObject.set("positionout_id", mainErManFile.get("empposrel.position.id"));
            dynamicObject.set("jobout_id", mainErManFile.get("empposrel.job.id"));
            long depEmpId = mainErManFile.getLong("depemp.id");
            dynamicObject.set("depemp_id", depEmpId);
            dynamicObject.set("orgout_id", mainErManFile.get("org.id"));
            dynamicObject.set("empgroupout_id", mainErManFile.get("empgroup.id"));


            long workPlaceOut = mainErManFile.getLong("empposrel.workplace.id");
            // The out-country is set only when the primary record has a workplace; there is no
            // fallback to an imported value.
            if (workPlaceOut != 0L) {
                setCountryId(dynamicObject, "countryout_id", entityCfMap.get(workPlaceOut));
            }
            // 转出直接上级和转出直线主管
            setMultiBaseDataProp(dynamicObject, "outsuperior", superiorInfo.get(depEmpId));
            setMultiBaseDataProp(dynamicObject, "outincharge", chargeInfo.get(deptOut));

            // A blank leave date defaults to the dispatch start date.
            Date leaveDate = dynamicObject.getDate("leavedate");
            if (leaveDate == null) {
                dynamicObject.set("leavedate", startDate);
            }
            // 5、填写派返相关（如果初始化表中的结束日期为”2999-12-31“则无此步骤）
            if (HRStringUtils.equals(dynamicObject.getString("dispstatus"), DispatchRecordStatusEnum.INVALID.getCode())) {

                List<DynamicObject> backErManFileList = dispatchInfo.getBackErManFileList();
                int size = backErManFileList == null ? 0 : backErManFileList.size();
                // The return side must be exactly one primary record covering the dispatch end
                // date. Otherwise the row gets an error and is neither marked successful nor
                // saved.
                if (backErManFileList == null || size != 1) {
                    // 派返主任职经历不存在，或有多条
                    getInitOutParam().addErrorMsg(dispatchInfo.getMidTableId(),
                            String.format(ResManager.loadKDString("派返主任职经历存在问题。（存在问题的数据条数：%s)",
                                    "DispatchRecordInitDataService_7",
                                    "hr-ham-business"),
                                    size));
                    continue;
                }

                DynamicObject backDy = backErManFileList.get(0);

                dynamicObject.set("companyback_id", backDy.get("empposrel.company.id"));
                Object deptBack = backDy.get("empposrel.adminorg.id");
                dynamicObject.set("deptback_id", deptBack);
                dynamicObject.set("adminorgback_id", deptBack);
                dynamicObject.set("positionback_id", backDy.get("empposrel.position.id"));
                dynamicObject.set("jobback_id", backDy.get("empposrel.job.id"));
                dynamicObject.set("poststandardback_id", backDy.get("empposrel.stdposition.id"));
                long workPlace = backDy.getLong("empposrel.workplace.id");
                // Workplace order is the back record's workplace, then the imported return base
                // location. When neither exists the row fails with an error.
                if (!ObjectUtils.isEmpty(workPlace)) {
                    dynamicObject.set("baselocationback_id", workPlace);
                } else {
                    if (ObjectUtils.isEmpty(dynamicObject.get("baselocationback"))) {
                        getInitOutParam().addErrorMsg(dispatchInfo.getMidTableId(), ResManager.loadKDString("未填写或无法获取派返常驻地，请补充或检查派返常驻地编码后再试。",
                                "DispatchRecordInitDataService_8",
                                "hr-ham-business"));
                        continue;
                    } else {
                        workPlace = dynamicObject.getLong("baselocationback.id");
                    }
                }
                dynamicObject.set("termsource", TermRecordSource.DISPATCH_BACK.getCode());
                setCountryId(dynamicObject, "countryback_id", entityCfMap.get(workPlace));
                dynamicObject.set("orgback_id", backDy.get("org.id"));
                dynamicObject.set("empgroupback_id", backDy.get("empgroup.id"));
                dynamicObject.set("backdate", endDate);
                // An open-ended end date is stored as 2999-12-31 with no duration; a definite end
                // date gets a duration from start to end.
                if (Objects.isNull(endDate) || DateUtils.isSameDay(FUTURE_DATE, endDate)) {
                    dynamicObject.set("enddate", FUTURE_DATE);
                } else {
                    dynamicObject.set("duration", HRDateTimeUtils.getDurationToDatabase(startDate, endDate));
                }

            } else {
                // For a dispatch still in effect every return field is cleared, so imported return
                // values are never saved.
                dynamicObject.set("countryback_id", null);
                dynamicObject.set("companyback_id", null);
                dynamicObject.set("deptback_id",null);
                dynamicObject.set("poststandardback_id", null);
                dynamicObject.set("positionback_id", null);
                dynamicObject.set("baselocationback_id", null);
                dynamicObject.set("backdate", null);
                dynamicObject.set("dispbackreason_id", null);
                dynamicObject.set("duration", null);
                dynamicObject.set("deptlongnumbackvid", null);
                dynamicObject.set("orgback_id", null);
                dynamicObject.set("adminorgback_id", null);
                dynamicObject.set("empgroupback_id", null);
                dynamicObject.set("orglongnumbackvid", null);
                dynamicObject.set("adminorglongnumbackvid", null);
                dynamicObject.set("dispback", null);
            }
            // Only rows that got this far are marked successful and queued for saving.
            getInitOutParam().addSuccessMsg(dispatchInfo.getMidTableId(),"","");
            dynamicObjectList.add(dynamicObject);
        }
        // All queued records are stamped with one shared timestamp and the current user, then
        // saved in a single history save call.
        if (!CollectionUtils.isEmpty(dynamicObjectList)) {
            // 6、初始化业务信息
            setInitDefalutValue(dynamicObjectList);
            // 更新操作信息
            long userId = RequestContext.get().getCurrUserId();
            Date now = DispatchDateUtils.now();
            dynamicObjectList.forEach(dy -> DyObjOperateUtils.updateOperateInfo(dy, now, userId));
            HamHistoryModelService.getInstance().noLineTimeHisSave(dynamicObjectList.toArray(new DynamicObject[0]));
        }
    }


    /**
     * Results are cached in the field only at the end, and only a non-empty cache is reused. The
     * method also sets the four id fields as a side effect, and save depends on them.
     */
    private Map<String, DispatchInfo> getDispatchInfoMap() {
        if (!CollectionUtils.isEmpty(dispatchInfoMap)) {
            return dispatchInfoMap;
        }
        // excel转换后的信息
        Map<String, Object> infoWithMap = this.getInfoWithMap();
        List<Map<String, Object>> data = (List<Map<String, Object>>) infoWithMap.get("data");
        // 已错误的信息
        Map<Long, InitOutMessage> initOutMessageMap = getInitOutParam().getData();
        // 已过滤错误信息
        data = data.stream().filter(item -> !initOutMessageMap.containsKey(item.get("id")))
                .collect(Collectors.toList());
        int size = data.size();
        // Numbers and names are sent as two separate "in" lists, so the query can return a person
        // whose number matches one row and whose name matches another. The number+name grouping
        // below keeps only exact pairs.
        List<String> personNumberList = Lists.newArrayListWithExpectedSize(size);
        List<String> personNameList = Lists.newArrayListWithExpectedSize(size);
        data.stream().forEach(item -> {
            personNumberList.add((String) item.get("personnumber"));
            personNameList.add((String) item.get("personname"));
        });

        // 人员任职经历
        DynamicObject[] erManFileDys = getErManFile(personNumberList, personNameList);
        // With no history at all an empty map is returned. The cache and the id fields stay unset,
        // which makes save return early.
        if (erManFileDys.length == 0) {
            return new HashMap<>();
        }
        // 按人员编号+姓名分组的任职经历
        Map<String, List<DynamicObject>> erManFileMap = Maps.newHashMapWithExpectedSize(size);
        Map<Long, Set<Long>> orgId2BusinessType = Maps.newHashMapWithExpectedSize(size);
        List<Long> depEmpIds = Lists.newArrayListWithExpectedSize(size);
        List<Long> adminOrgIds = Lists.newArrayListWithExpectedSize(size);
        Set<Long> workPlaceIds = Sets.newHashSetWithExpectedSize(size);
        // One set instance is shared by every entry of orgId2BusinessType.
        Set<Long> businessTypeIds = new HashSet<>(2);
        businessTypeIds.add(103010L);
        Arrays.stream(erManFileDys).forEach(dy -> {
            // The grouping key is number followed by name, for example number E001 and name Wang
            // give "E001Wang", matching the lookup built from each import row.
            String key = dy.getString("number") + dy.getString("name");
            erManFileMap.put(key, setList(erManFileMap.get(key), dy));
            depEmpIds.add(dy.getLong("depemp.id"));
            long adminOrgId = dy.getLong("empposrel.adminorg.id");
            if(adminOrgId !=0L){
                adminOrgIds.add(adminOrgId);
                orgId2BusinessType.put(adminOrgId,businessTypeIds);
            }
            workPlaceIds.add(dy.getLong("empposrel.workplace.id"));
        });

        this.depEmpIds = depEmpIds;
        this.adminOrgIds = adminOrgIds;
        this.workPlaceIds = workPlaceIds;
        this.orgId2BusinessType = orgId2BusinessType;

        Map<Long, Long> categoryMap = PostTypeRepository.getInstance().getCategoryMap();
        Map<String, DispatchInfo> dispatchInfoMap = Maps.newHashMapWithExpectedSize(data.size());
        for (Map<String, Object> excelData : data) {
            DispatchInfo dispatchInfo = new DispatchInfo();
            dispatchInfo.setMidTableId((Long)excelData.get("id"));
            dispatchInfo.setDispatchBackReason((String) excelData.get("dispbackreason"));
            // 设置初始化数据中的开始、结束日期
            Date dispatchStartDate = DispatchDateUtils.getDate(excelData.get("startdate"), PATTERN);
            dispatchInfo.setDispatchStartDate(dispatchStartDate);
            Date dispatchEndDate = DispatchDateUtils.getDate(excelData.get("enddate"), PATTERN);
            // A blank end date becomes 2999-12-31, so validation and save treat the row as
            // open-ended.
            if (dispatchEndDate == null) {
                dispatchEndDate = FUTURE_DATE;
            }

            dispatchInfo.setDispatchEndDate(dispatchEndDate);

            // 设置外派信息
            String number = (String) excelData.get("personnumber");
            String name = (String) excelData.get("personname");
            // Two rows with the same person and start date share one key; the later row replaces
            // the earlier one.
            dispatchInfoMap.put(number + name + HRDateTimeUtils.format(dispatchStartDate), dispatchInfo);

            // A person without history keeps null lists; validate then reports that no matching
            // dispatch history exists.
            List<DynamicObject> erManFileList = erManFileMap.get(number + name);
            if (erManFileList == null) {
                continue;
            }
            // 按开始、结束日期匹配主任职、派返及外派任职经历
            for (DynamicObject dy : erManFileList) {
                // The category comes from the record's post type through the category map.
                Long categoryId = categoryMap.get(dy.getLong("empposrel.postype.id"));
                String isPrimary = dy.getString("empposrel.isprimary");

                // The format-and-parse round trip truncates history dates to the day before they
                // are compared.
                Date startDate = formatDate(dy.getDate("startdate"), PATTERN);
                Date endDate = formatDate(dy.getDate("enddate"), PATTERN);

                // Only primary records in category 1010 can be outbound or return records. A
                // record is kept when, by day, its start is not after the target date and its end
                // is not before it. Example: a record from 2020-01-01 to 2021-06-30 with a
                // dispatch from 2021-03-01 to 2021-06-30 covers both dates and lands in both
                // lists.
                if ("1".equals(isPrimary) && 1010L == categoryId) {

                    if (!HRDateTimeUtils.dayAfter(startDate, dispatchStartDate)
                            && !HRDateTimeUtils.dayBefore(endDate, dispatchStartDate)) {

                        dispatchInfo.setErManFileList(setList(dispatchInfo.getErManFileList(), dy));
                    }

                    if (!HRDateTimeUtils.dayAfter(startDate, dispatchEndDate)
                            && !HRDateTimeUtils.dayBefore(endDate, dispatchEndDate)) {

                        dispatchInfo.setBackErManFileList(setList(dispatchInfo.getBackErManFileList(), dy));
                    }
                }

                // Category 1040 records are matched on the start day alone. Several can match, and
                // validate rejects that case.
                if (1040L == categoryId && HRDateTimeUtils.dayEquals(startDate, dispatchStartDate)) {
                    dispatchInfo.setDispatchErManFileList(setList(dispatchInfo.getDispatchErManFileList(), dy));
                }
            }
        }
        this.dispatchInfoMap = dispatchInfoMap;
        return dispatchInfoMap;
    }

    /**
     * 查询人员任职经历
     * @param personNumberList 人员编号
     * @param personNameList 人员名称
     * @return 任职经历
     */
    private DynamicObject[] getErManFile(List<String> personNumberList, List<String> personNameList) {
        // History is limited to current-version rows with the given status values and excludes
        // file-type assignment 1030.
        QFilter filter = new QFilter("datastatus", "=", "1").and(new QFilter("initstatus", "=", "2"))
                .and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("filetype.erfiletypeassign", "!=", 1030L));

        QFilter personFilter = new QFilter("number", "in", personNumberList)
                .and(new QFilter("name", "in", personNameList));

        // The person filter is ANDed onto the base filter, and the two leading nulls are passed
        // through to the service unchanged.
        DynamicObject[] dys = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService",
                "getErManFile", new Object[]{null, null, filter.and(personFilter)});

        LOG.info("dispatchRecordInit->getErManFile person number:{},person name:{}, result:{}",personNumberList,personNameList,dys);
        return dys;
    }

    /**
     * 外派档案信息
     * @return 按depemp.id分组的外派档案信息
     */
    private Map<Long, List<DynamicObject>> getDispatchRecords() {
        // Loads existing dispatch records for the depemp ids collected by getDispatchInfoMap and
        // groups them by depemp id for the duplicate check in validate.
        DynamicObject[] dys = DispatchRecordService.getInstance().listDisRecord(depEmpIds);
        Map<Long, List<DynamicObject>> recordMap = Arrays.stream(dys)
                .collect(Collectors.groupingBy(dy -> dy.getLong("depemp.id")));

        return recordMap == null ? new HashMap<>() : recordMap;
    }

    /**
     * Example: 2999-12-31 is after now and gives VALID; yesterday gives INVALID, which triggers
     * the return section in save.
     */
    private String getDispatchStatus(Date endDate) {
        if (HRDateTimeUtils.isAfterNow(endDate)) {
            return DispatchRecordStatusEnum.VALID.getCode();
        }
        return DispatchRecordStatusEnum.INVALID.getCode();
    }

    /**
     * Drops the time part by formatting to the pattern and parsing back. If parsing fails, the
     * error is logged and the original date, time included, is returned.
     */
    private static Date formatDate(Date date, String format) {
        Date result = date;
        try {
            result = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(date, format));
        } catch (ParseException exception) {
            LOG.error(exception);
        }
        return result;
    }

    /**
     * A zero id is treated as empty and leaves the target field as it was.
     */
    private void setLongValue(String oldKey, DynamicObject oldDy, String newKey, DynamicObject newDy) {
        long value = oldDy.getLong(oldKey);
        if (value != 0L) {
            newDy.set(newKey, value);
        }
    }

    /**
     * With no workplace found the country field keeps its current value.
     */
    private void setCountryId(DynamicObject dy, String key, DynamicObject workPlace) {
        if (workPlace != null) {
            dy.set(key, workPlace.get("country.id"));
        }
    }

    /**
     * Creates the list on first use and returns it, so callers must store the result back into the
     * holder.
     */
    private List<DynamicObject> setList(List<DynamicObject> list, DynamicObject dy) {
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(dy);
        return list;
    }

    /**
     * Appends one row per map to the existing collection without clearing it. The value comes from
     * person, or from person.id when person is null. Maps with neither are skipped, and a null
     * list adds nothing.
     */
    private void setMultiBaseDataProp(DynamicObject dynamicObject, String prop, Object obj) {

        if (Objects.isNull(obj)) {
            return;
        }
        List<Map<String,Object>> infoList =(List<Map<String,Object>>) obj;
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(prop);
        DynamicObjectType dynamicObjectType = dynamicObjectCollection.getDynamicObjectType();
        for (Map<String,Object> info : infoList) {
            DynamicObject dy = new DynamicObject(dynamicObjectType);
            Object value = info.get("person");
            value = value == null ?  info.get("person.id") : value;
            if (value == null) {
                continue;
            }
            dy.set("fbasedataid_id", value);
            dynamicObjectCollection.add(dy);
        }
    }



    /**
     * Holds one imported row: its mid-table id, normalised dates and back reason, plus the history
     * records matched to it. The lists stay null until a record matches.
     */
    private static class DispatchInfo {
        private Long midTableId;
        private Date dispatchStartDate;
        private Date dispatchEndDate;
        private String dispatchBackReason;
        /**
         * Dispatch-category records starting on the dispatch start day; validate requires exactly
         * one.
         */
        private List<DynamicObject> dispatchErManFileList;
        /**
         * Primary records covering the dispatch start, used for the outbound side.
         */
        private List<DynamicObject> erManFileList;
        /**
         * Primary records covering the dispatch end, used for the return side when the dispatch
         * has ended.
         */
        private List<DynamicObject> backErManFileList;


        public Long getMidTableId() {
            return midTableId;
        }

        public void setMidTableId(Long midTableId) {
            this.midTableId = midTableId;
        }

        public List<DynamicObject> getErManFileList() {
            return erManFileList;
        }

        public void setErManFileList(List<DynamicObject> erManFileList) {
            this.erManFileList = erManFileList;
        }

        public List<DynamicObject> getBackErManFileList() {
            return backErManFileList;
        }

        public void setBackErManFileList(List<DynamicObject> backErManFileList) {
            this.backErManFileList = backErManFileList;
        }

        public Date getDispatchStartDate() {
            return dispatchStartDate;
        }

        public DispatchInfo setDispatchStartDate(Date dispatchStartDate) {
            this.dispatchStartDate = dispatchStartDate;
            return this;
        }

        public Date getDispatchEndDate() {
            return dispatchEndDate;
        }

        public void setDispatchEndDate(Date dispatchEndDate) {
            this.dispatchEndDate = dispatchEndDate;
        }

        public List<DynamicObject> getDispatchErManFileList() {
            return dispatchErManFileList;
        }

        public DispatchInfo setDispatchErManFileList(List<DynamicObject> dispatchErManFileList) {
            this.dispatchErManFileList = dispatchErManFileList;
            return this;
        }

        public String getDispatchBackReason() {
            return dispatchBackReason;
        }

        public void setDispatchBackReason(String dispatchBackReason) {
            this.dispatchBackReason = dispatchBackReason;
        }
    }

}
