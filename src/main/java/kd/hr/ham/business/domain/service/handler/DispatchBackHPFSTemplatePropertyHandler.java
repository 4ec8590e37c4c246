/*
 * Prepares a dispatch-back bill for the person-change engine and then saves the resulting person
 * data. setPreProperty and setBillProperty fill the bill's before-change (bb_) and after-change
 * (ba_) template fields. setBeforeDepEmpEntry fills the dispatch entry row from the employee's
 * current position relation. buildCustomPersonParams rejects the batch if any PerChgBizInfoNew
 * failed. It then adjusts position and dispatch records, invalidates the old company-employee
 * relation, managing scope and base location, adds the new base location, and appends their
 * history objects to each person's parameters. saveBatchPersonAttach then saves each bill in its
 * own transaction. Every effective, end or start date comes from getEndDate.
 */
package kd.hr.ham.business.domain.service.handler;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.repository.bill.DispatchBillRepository;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.hr.common.bean.DepempBean;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.common.enums.FlowTypeEnum;
import kd.sdk.hr.ham.business.newchgaction.IDispatchBackChgExtendService;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.business.service.impl.PerSaveSuccessService;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;
import kd.sdk.hr.hpfs.utils.PersonParamsBuilder;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

/**
 * @Description hpfs反派
 */
public class DispatchBackHPFSTemplatePropertyHandler extends HPFSTemplatePropertyHandler {

    private static final Log LOGGER = LogFactory.getLog(DispatchBackHPFSTemplatePropertyHandler.class);

    /**
     * Created once when the class loads and handed out by getInstance; the private constructor
     * keeps other code from creating more instances.
     */
    private static final DispatchBackHPFSTemplatePropertyHandler handler = new DispatchBackHPFSTemplatePropertyHandler();

    /**
     * Entities whose change records setPersonParams turns into extra "hisDyns" entries. The array
     * order is the order in which those entries are appended to the person parameters' "data"
     * list.
     */
    private static final String[] CUSTOM_PARAM_ENTITY_NUMBERS = {"hrpi_cmpemp", "hrpi_managingscope",
            "hrpi_baselocation", "hrpi_empjobrel"};

    private DispatchBackHPFSTemplatePropertyHandler() {}

    public static DispatchBackHPFSTemplatePropertyHandler getInstance() {
        return handler;
    }

    /**
     * Copies the file into the before-change section and marks both before-change tabs as
     * unchanged and the dispatch-out data as invalid. The matching after-change types are cleared
     * to null so only the before side carries a change type.
     */
    @Override
    public void setPreProperty(DynamicObject dy) {
        //主岗取值
        dy.set("b_ermanfile", dy.get("ermanfile"));
        // The effective date follows the same rule as getEffectDate, so the bill and the change
        // engine use one date.
        dy.set("b_effectivedate", getEndDate(dy));
        //人员信息变动类型 设为不变
        dy.set("bb_p_chgtype", ChgModeEnum.UNCHANGED.getChgMode());
        dy.set("ba_p_chgtype", null);
        //岗位任职页签取空
        dy.set("ba_e_chgtype", null);
        dy.set("bb_e_chgtype", ChgModeEnum.UNCHANGED.getChgMode());
        //调出信息设为作废
        dy.set("bb_d_chgtype", ChgModeEnum.INVALID.getChgMode());
        dy.set("ba_d_chgtype", null);
    }

    /**
     * The flag must be exactly the string "0" to use enddate. Any other value, including null,
     * falls through to backdate. For example, genbytermrecord "1" returns backdate. This date
     * serves as effective date, last work date, history end date and the new base location's start
     * date.
     */
    private Date getEndDate(DynamicObject dy) {
        if("0".equals(dy.getString("genbytermrecord"))){
            return dy.getDate("enddate");
        }else{
            return dy.getDate("backdate");
        }
    }

    /**
     * Runs the parent's fill first, then overwrites the dispatch row whose b_d_tid equals the
     * dispatch record's depemp id. Its values come from the current position relation of the
     * employee's primary file.
     */
    @Override
    public void setBeforeDepEmpEntry(DynamicObject bill) {
        super.setBeforeDepEmpEntry(bill);
        LOGGER.info("HPFSTemplatePropertyHandler.setBeforeDepEmpEntry-start");
        DynamicObjectCollection entryEntityDys = bill.getDynamicObjectCollection("entry_b_depemp");
        // toMap has no merge function, so two rows with the same b_d_tid make this throw
        // IllegalStateException.
        Map<Long, DynamicObject> entryMap = entryEntityDys.stream().collect(Collectors.toMap(item -> item.getLong("b_d_tid"), item -> item));

        // 调配目标
        DynamicObject dispatchrecord = bill.getDynamicObject("dispatchrecord");
        // The bill must carry a dispatchrecord; a null one ends here with a NullPointerException.
        Long depempId = dispatchrecord.getLong("depemp.id");
        DynamicObject depEmpEntryEntityDy = entryMap.get(depempId);
        if (depEmpEntryEntityDy == null) {
            // When no row matches, a blank row is appended so the values set below always land on
            // some row.
            depEmpEntryEntityDy = entryEntityDys.addNew();
        }

        List<String> entryList = Collections.singletonList("entry_b_depemp");
        // The field list for entry_b_depemp decides which position-relation values are copied into
        // the row.
        Map<String, List<String>> entryAndFieldMap = PerChgNewBillUtils.getEntryAndFieldMap(bill, entryList);
        // 通过人员取数
        List<String> fields = entryAndFieldMap.get("entry_b_depemp");
        DynamicObject ermanfileDy = IPersonAboutService.getInstance().getPrimaryErManFile(bill.getDynamicObject(
            "ermanfile").getLong("employee_id"));
        // Without a primary file the method returns at once. A newly added row then stays blank,
        // and the main-bill sync and end log are skipped.
        if (ermanfileDy == null){
            return;
        }
        // listEmployeeAttach adds the current-version and status filters, so only a live version
        // of this relation is found.
        QFilter idFilter = new QFilter("id", "=", ermanfileDy.getLong("empposrel.id"));
        DynamicObject[] empPosDys = listEmployeeAttach("hrpi_empposorgrel", idFilter);
        // Only the first match is used; with no match the row keeps only what setBeforeDepEmpValue
        // writes.
        if (empPosDys.length > 0) {
            Map<String, Object> depEmpFieldAndValue = PerChgNewBillUtils.getDepEmpFieldAndValue(fields, empPosDys[0]);
            depEmpFieldAndValue.forEach(depEmpEntryEntityDy::set);
        }

        // 给调出信息设值
        setBeforeDepEmpValue(depEmpEntryEntityDy, bill, ermanfileDy);

        // 同步主表字段
        PerChgNewBillUtils.setMainBillTplFieldExcludeChgType(bill, entryList, null);
        LOGGER.info("HPFSTemplatePropertyHandler.setBeforeDepEmpEntry-end");

    }

    /**
     * Takes org, affiliated admin org and employee group from the primary file when one is given.
     * Position status comes from the bill, and the row's change type is set to modify.
     */
    private static void setBeforeDepEmpValue(DynamicObject entry, DynamicObject billDy, DynamicObject ermanfileDy) {
        if (ermanfileDy != null) {
            entry.set("b_d_org", ermanfileDy.get("org.id"));
            entry.set("b_d_affiliateadminorg", ermanfileDy.get("affiliateadminorg.id"));
            entry.set("b_d_empgroup", ermanfileDy.get("empgroup.id"));
        }

        entry.set("b_d_posstatus", billDy.get("posstatus"));
        entry.set("b_d_chgtype", ChgModeEnum.MODIFY.getChgMode());
    }

    /**
     * Each bill runs in its own requiresNew transaction, so an exception rolls back only that
     * bill's save and delete calls. The success or failure callback runs after the transaction is
     * closed.
     */
    @Override
    public void saveBatchPersonAttach(List<PerChgBizInfoNew> perChgBizInfoNews) {
        perChgBizInfoNews.forEach(perChgBizInfoNew -> {
            // These defaults let the failure report after the try block run even when an exception
            // hits before they are assigned. billId stays 0 if reading the bill fails.
            long billId = 0;
            Long aErfileId = null;
            Map<String, Object> result = null;
            boolean success = false;
            TXHandle txHandle = TX.requiresNew();
            try {
                DynamicObject bill = perChgBizInfoNew.getDy();
                billId = bill.getLong("id");
                List<DepempBean> depempList = perChgBizInfoNew.getDepempList();
                // Uses the file id of the last dispatch entry. An empty list throws
                // IndexOutOfBoundsException, which the catch turns into a failed bill.
                aErfileId = depempList.get(depempList.size() - 1).getaErfileId();
                LOGGER.info("IHRPIPersonGenericService.saveBatch start");
                result = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi",
                        "IHRPIPersonGenericService", "saveBatch",
                        new Object[] {perChgBizInfoNew.getPersonParams()});
                LOGGER.info("IHRPIPersonGenericService.saveBatch result:{}", result);
                //补删除数据，hisDys
                Map<String, Object> delPersonParams = perChgBizInfoNew.getDelPersonParams();
                // The delete call runs whatever saveBatch returned, inside the same transaction.
                if (delPersonParams != null && delPersonParams.size() > 0) {
                    Object deleteBatchResult =
                            HRMServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonGenericService",
                                    "deleteBatch", new Object[] {delPersonParams});
                    LOGGER.info("deleteBatchResult:{}", deleteBatchResult);
                }
                // A missing result or a missing "success" value fails when unboxed, and the catch
                // handles that as a failure with rollback.
                success = (Boolean) result.get("success");
                if (success) {
                    //设置主岗
                    new PersonParamsBuilder().setChargePersonByPerChgNew(perChgBizInfoNew);
                }
                //成功后的操作
                new PerSaveSuccessService().doIfPerSaveSuccessOperate(perChgBizInfoNew, result);
            } catch (Exception e) {
                // Rolls back the transaction and forces the failure path below.
                txHandle.markRollback();
                success = false;
                LOGGER.error("saveBatchPersonAttach error, billid is:{}", perChgBizInfoNew.getBillId(), e);
            }finally {
                // Runs on both paths, so the handle opened by requiresNew is always closed before
                // the callbacks.
                txHandle.close();
            }

            // On failure, errInfos is logged when a result exists. The bill id, which may be 0,
            // goes to the failure callback; success passes the after-change file id as well.
            if(!success){
                LOGGER.error("Dispback DispbackPersonChangeEffectCallBack is fail, the billId is : [{}], the error message is :[{}]", billId, result == null ? null : result.get("errInfos"));
                IDispabackPersonChangeService.getInstance().excutePersonChangeEffectFail(billId);
            }else{
                LOGGER.info("Dispback DispbackPersonChangeEffectCallBack is success, the billId is : [{}]", billId);
                IDispabackPersonChangeService.getInstance().excutePersonChangeEffectSuccess(billId, aErfileId);
            }
        });
    }

    /**
     * Persists bills through the dispatch bill repository rather than the parent's save.
     */
    @Override
    public void saveEntryFields(DynamicObject[] dys) {
        DispatchBillRepository.getInstance().batchSave(dys);
    }

    /**
     * The same rule as getEndDate: enddate when genbytermrecord is "0", otherwise backdate.
     */
    @Override
    public Date getEffectDate(DynamicObject dy) {
        return getEndDate(dy);
    }

    /**
     * Before-change dispatch values are copied from the bill's "in" fields and marked invalid.
     * After-change values are copied from the "back" fields, and the end date comes from
     * getEndDate.
     */
    @Override
    public void setBillProperty(DynamicObject dy) {
        DynamicObject ermanfile = dy.getDynamicObject("ermanfile");
        // 调出信息设值
        dy.set("bb_d_chgtype", ChgModeEnum.INVALID.getChgMode());
        // Links the before-change data to the file's dispatch record; the bill must have an
        // ermanfile or this throws.
        dy.set("bb_d_tid", ermanfile.get("depemp.id"));
        dy.set("bb_d_adminorg", dy.get("deptin"));
        dy.set("bb_d_position", dy.get("positionin"));
        dy.set("bb_d_stdposition", dy.get("poststandardin"));
        dy.set("bb_d_job", dy.get("jobin"));
        // bb_d_org is written only when org is set; otherwise it keeps whatever it held.
        if (Objects.nonNull(dy.get("org"))) {
            dy.set("bb_d_org", dy.get("org"));
        }
        dy.set("bb_d_empgroup", dy.get("empgroupin"));
        dy.set("bb_d_affiliateadminorg", dy.get("adminorgin"));
        dy.set("bb_d_enddate", getEndDate(dy));
        dy.set("bb_d_orgnumbervid", dy.get("deptlongnuminvid"));

        // 调入信息设值
        dy.set("ba_d_adminorg", dy.get("deptback"));
        dy.set("ba_d_position", dy.get("positionback"));
        dy.set("ba_d_job", dy.get("jobback"));
        dy.set("ba_d_stdposition", dy.get("poststandardback"));
        dy.set("ba_d_empgroup", dy.get("empgroupback"));
        dy.set("ba_d_org", dy.get("orgback"));
        dy.set("ba_d_cmpemp", dy.get("cmpempback"));
        dy.set("ba_d_affiliateadminorg", dy.get("adminorgback"));
        dy.set("ba_d_orgnumbervid", dy.get("deptlongnumbackvid"));

        setPosType(dy);
    }

    /**
     * Runs only when postype is empty. It then loads the hbss_poststate record with id 1020 and
     * stores it in posstatus; if nothing loads, posstatus gets whatever loadDynamicObject returns.
     */
    private void setPosType(DynamicObject dy){
        if (HRObjectUtils.isEmpty(dy.getDynamicObject("postype"))){
            DynamicObject poststate = new HRBaseServiceHelper("hbss_poststate").loadDynamicObject(new QFilter("id", "=", 1020L));
            dy.set("posstatus", poststate);
        }
    }

    /**
     * Throws on the first unsuccessful item before any records are changed, so one bad bill fails
     * the whole batch. Items are keyed by bill id, and a later item with the same id replaces an
     * earlier one.
     */
    @Override
    public void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {
        Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap = Maps.newHashMapWithExpectedSize(perChgBizInfoNews.size());
        for (PerChgBizInfoNew perChgBizInfoNew : perChgBizInfoNews) {
            if (!perChgBizInfoNew.isSuccess()) {
                throw new KDBizException(perChgBizInfoNew.getErrMsg());
            }
            perChgBizInfoNewMap.put(perChgBizInfoNew.getBillId(), perChgBizInfoNew);
        }

        // 设置自定义实体参数
        setCustomPersonParams(bills, perChgBizInfoNewMap);
        // 扩展服务，支持插件自定义人员参数
        HRPluginProxy<IDispatchBackChgExtendService> pluginProxy =
                HRPlugInProxyFactory.create(null,IDispatchBackChgExtendService.class,
                        "kd.sdk.hr.ham.business.newchgaction.IDispatchBackChgExtendService", null);
        // Lets registered IDispatchBackChgExtendService plugins change the bills and parameters
        // after the built-in ones are set; the returned string is not used.
        pluginProxy.callReplace(service -> {
            service.setCustomPersonParamsExtend(bills, perChgBizInfoNewMap);
            return "";
        });

    }

    /**
     * 设置任职经历、调配人员及自定义实体的人员参数
     */
    private void setCustomPersonParams(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // Each bill must have a matching item and both record lists; a missing one ends in a
        // NullPointerException. Non-primary position records get the end date as lastworkdate and
        // a cleared posstatus. Primary position and dispatch records get the IN flow type.
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));

            Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
            List<ChgRecordEntryDto> chgRecordEntryList = entityRecordMap.get("hrpi_empposorgrel");
            //设置任职失效的lastworkdate设值
            chgRecordEntryList.forEach(chgRecordEntry -> {
                DynamicObject dy = chgRecordEntry.getDataDy();
                if (!dy.getBoolean("isprimary")) {
                    dy.set("lastworkdate", getEndDate(bill));
                    dy.set("posstatus", null);
                } else {
                    chgRecordEntry.setFlowType(FlowTypeEnum.IN.getValue());
                }
            });
            //设置调配人员的任职经历流程类型为增加流类型
            List<ChgRecordEntryDto> depempList = entityRecordMap.get("hrpi_depemp");
            depempList.forEach(chgRecordEntry -> {
                DynamicObject dy = chgRecordEntry.getDataDy();
                if (dy.getBoolean("isprimary")) {
                    chgRecordEntry.setFlowType(FlowTypeEnum.IN.getValue());
                }
            });
        });
        //设置人员关系信息
        setCmpEmp(bills, perChgBizInfoNewMap);
        // Runs after setCmpEmp; both must finish before setPersonParams so their invalidated and
        // new records are included in the appended history objects.
        setBaseLocation(bills, perChgBizInfoNewMap);
        perChgBizInfoNewMap.values().forEach(perChgBizInfoNew -> setPersonParams(perChgBizInfoNew, CUSTOM_PARAM_ENTITY_NUMBERS));
    }

    /**
     * 设置自定义的新增服务数据
     */
    private void setPersonParams(PerChgBizInfoNew perChgBizInfoNew, String[] entityNumbers) {
        // The existing "data" list is changed in place, so it must be present and mutable.
        List<Map<String, Object>> data = (List<Map<String, Object>>) perChgBizInfoNew.getPersonParams().get("data");
        Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
        Arrays.stream(entityNumbers).forEach(entityNumber -> {
            List<ChgRecordEntryDto> chgRecordEntryList = entityRecordMap.get(entityNumber);
            // Entities with no records add nothing. Each other entity adds one map holding all its
            // records under "hisDyns". For example, records only in hrpi_cmpemp and
            // hrpi_baselocation add two maps.
            if (HRCollUtil.isNotEmpty(chgRecordEntryList)) {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(chgRecordEntryList.size());
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(dataEntityType, null);
                chgRecordEntryList.forEach(chgRecordEntry -> dynamicObjects.add(chgRecordEntry.getDataDy()));
                map.put("hisDyns", dynamicObjects);
                data.add(map);
            }
        });
    }

    /**
     * 设置人员关系信息
     */
    private void setCmpEmp(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {

        // Only bills whose back and in company-employee ids differ are queued. For example, back
        // 10 and in 10 is skipped, while back 10 and in 11 is queued. The lookup uses the file's
        // current cmpemp id.
        Map<Long, DynamicObject> todoMap = Maps.newHashMapWithExpectedSize(bills.length);
        List<Long> cmpEmpIds = new ArrayList<>();
        for (DynamicObject bill : bills) {//过滤掉调入调出人员关系相同的数据
            if (!HRObjectUtils.equals(bill.getLong("cmpempback.id"), bill.getLong("cmpempin.id"))) {
                todoMap.put(bill.getLong("id"), bill);
                cmpEmpIds.add(bill.getLong("ermanfile.cmpemp.id"));
            }
        }
        // One query per entity for the whole batch instead of one per bill.
        Map<Long, DynamicObject> managingScopeMap = listManagingScope(cmpEmpIds);
        Map<Long, DynamicObject> cmpEmpMap = listCmpEmp(cmpEmpIds);

        //原人员关系作废 并设值
        for (Map.Entry<Long, DynamicObject> entry : todoMap.entrySet()) {
            DynamicObject bill = entry.getValue();
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            long cmpEmpId = bill.getLong("ermanfile.cmpemp.id");
            DynamicObject managingScope = managingScopeMap.get(cmpEmpId);
            DynamicObject cmpEmp = cmpEmpMap.get(cmpEmpId);

            // Each record found is replaced in the change record by an invalidated history copy.
            if (managingScope != null) {
                DynamicObject hisManagingScope = invalidManagingScope(perChgBizInfoNew, bill, managingScope);
                ChgRecordHelper.updIdsRecord("hrpi_managingscope",
                        managingScope, hisManagingScope, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }
            if (cmpEmp != null) {
                DynamicObject hisCmpEmp = invalidCmpEmp(perChgBizInfoNew, bill, cmpEmp);
                ChgRecordHelper.updIdsRecord("hrpi_cmpemp", cmpEmp,
                        hisCmpEmp, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }
        }
    }

    private DynamicObject invalidCmpEmp(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject cmpEmp) {
        return createNewHisDy(perChgBizInfoNew, bill, cmpEmp, "hrpi_cmpemp");
    }

    /**
     * The managing scope copy also gets the end date as lastworkdate, in addition to the common
     * history fields.
     */
    private DynamicObject invalidManagingScope(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject managingScope) {
        DynamicObject newHisDy = createNewHisDy(perChgBizInfoNew, bill, managingScope, "hrpi_managingscope");
        newHisDy.set("lastworkdate", getEndDate(bill));
        return newHisDy;
    }

    /**
     * Builds a history copy of the current record. The end date goes into bsed, sysenddate and
     * enddate, and businessstatus is set to "2". The copy therefore no longer matches the "1" that
     * listEmployeeAttach filters on.
     */
    private DynamicObject createNewHisDy(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject currentDy,
        String entityNumber) {
        DynamicObject newHisDy = ChgRecordHelper.getHisDyById(perChgBizInfoNew, currentDy, entityNumber);

        Date endDate = getEndDate(bill);
        newHisDy.set("bsed", endDate);
        newHisDy.set("businessstatus", "2");
        newHisDy.set("sysenddate", endDate);
        newHisDy.set("enddate", endDate);
        return newHisDy;
    }

    /**
     * The invalidated copy stores the bill's "in" base location.
     */
    private DynamicObject invalidLocation(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject location) {
        DynamicObject newHisDy = createNewHisDy(perChgBizInfoNew, bill, location, "hrpi_baselocation");
        newHisDy.set("location", bill.getDynamicObject("baselocationin"));
        return newHisDy;
    }

    /**
     * New record starts at the end date and stays open until 2999-12-31. Person and employee come
     * from the bill, together with fixed status values.
     */
    private DynamicObject createDynamicObject(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, String entityNumber) {
        DynamicObject dataEntity = ChgRecordHelper.createDynamicObject(perChgBizInfoNew, entityNumber);
        Date endDate = getEndDate(bill);
        dataEntity.set("startdate", endDate);
        dataEntity.set("bsed", endDate);
        dataEntity.set("person", bill.getDynamicObject("person"));
        dataEntity.set("employee", bill.getDynamicObject("ermanfile.employee"));
        Date maxDate = DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD);
        dataEntity.set("bsled", maxDate);
        dataEntity.set("enddate", maxDate);
        dataEntity.set("businessstatus", "1");
        dataEntity.set("initstatus", "2");
        dataEntity.set("datastatus", "1");
        return dataEntity;
    }

    /**
     * The new base location is the bill's "back" location.
     */
    private DynamicObject createLocation(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill) {
        DynamicObject location = createDynamicObject(perChgBizInfoNew, bill, "hrpi_baselocation");
        location.set("location", bill.getDynamicObject("baselocationback"));
        return location;
    }

    /**
     * 设置常驻工作地
     */
    private void setBaseLocation(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // When the in and back base location ids are equal, the bill's base location change record
        // is deleted instead. For example, in 5 and back 5 deletes it, while in 5 and back 6
        // queues the bill.
        Map<Long, DynamicObject> todoMap = Maps.newHashMapWithExpectedSize(bills.length);
        List<Long> employeeIds = new ArrayList<>();
        for (DynamicObject bill : bills) {//过滤掉调入调出常驻工作地相同的数据
            if (bill.getLong("baselocationin.id") ==
                    bill.getLong("baselocationback.id")) {
                ChgRecordHelper.deleteEntityRecord(perChgBizInfoNewMap.get(bill.getLong("id")),
                        "hrpi_baselocation");
            } else {
                todoMap.put(bill.getLong("id"), bill);
                employeeIds.add(bill.getLong("ermanfile.employee.id"));

            }
        }
        Map<Long, DynamicObject> locationMap = listLocation(employeeIds);

        //原常驻工作地作废，并新增常驻工作地
        for (Map.Entry<Long, DynamicObject> entry : todoMap.entrySet()) {
            DynamicObject bill = entry.getValue();
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            long employeeId = bill.getLong("ermanfile.employee.id");
            DynamicObject location = locationMap.get(employeeId);
            // The old location is invalidated only if one exists.
            if (location != null) {
                DynamicObject hisLocation = invalidLocation(perChgBizInfoNew, bill, location);
                ChgRecordHelper.updIdsRecord("hrpi_baselocation", location,
                        hisLocation, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }
            // Every queued bill gets a new location record, even if no old one was found.
            DynamicObject newLocation = createLocation(perChgBizInfoNew, bill);
            ChgRecordHelper.addChgIdRecord("hrpi_baselocation", perChgBizInfoNew,
                    newLocation.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newLocation);
        }
    }

    /**
     * 查询基础人员信息－人员关系信息数据
     */
    private Map<Long, DynamicObject> listCmpEmp(List<Long> cmpEmpIdList) {
        // Keyed by record id; the merge function keeps the last record if an id repeats.
        QFilter qFilters = new QFilter("id", "in", cmpEmpIdList);
        DynamicObject[] dynamicObjects = listEmployeeAttach("hrpi_cmpemp", qFilters);
        if (dynamicObjects != null && dynamicObjects.length >= 1) {
            return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (o, n) -> n));
        }
        return new HashMap<>();
    }

    /**
     * 查询基础人员信息－管理范围
     */
    private Map<Long, DynamicObject> listManagingScope(List<Long> cmpEmpIds) {
        // Keyed by cmpemp id. When several scopes share a cmpemp, only the last one is kept, so at
        // most one scope per bill is invalidated.
        QFilter qFilters = new QFilter("cmpemp", "in", cmpEmpIds);
        DynamicObject[] dynamicObjects = listEmployeeAttach("hrpi_managingscope", qFilters);
        if (dynamicObjects != null && dynamicObjects.length >= 1) {
            return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("cmpemp.id"), dy -> dy, (o, n) -> n));
        }
        return new HashMap<>();
    }

    private Map<Long, DynamicObject> listLocation(List<Long> employeeIds) {
        // Keyed by employee id; a later record for the same employee replaces an earlier one.
        QFilter qFilters = new QFilter("employee", "in", employeeIds);
        DynamicObject[] dynamicObjects = listEmployeeAttach("hrpi_baselocation", qFilters);
        if (dynamicObjects != null && dynamicObjects.length >= 1) {
            return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (o, n) -> n));
        }
        return new HashMap<>();
    }

    private DynamicObject[] listEmployeeAttach(String entityName, QFilter qFilters) {

        // Adds conditions to the caller's filter so only current-version rows with business and
        // data status "1" are returned.
        qFilters.and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("businessstatus", "=", "1"))
                .and(new QFilter("datastatus", "=", "1"));

        return RepositoryUtils.queryDynamicObjects(entityName, null, new QFilter[]{qFilters});
    }

}
