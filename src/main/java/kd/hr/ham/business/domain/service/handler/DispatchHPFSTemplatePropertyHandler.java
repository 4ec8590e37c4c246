/*
 * Turns dispatch quick-maintenance change bills into person-change data for the HR person service,
 * as a singleton extension of the HPFS template handler. buildCustomPersonParams first requires
 * every PerChgBizInfoNew to have succeeded. It then fills in the newly added position and
 * personnel-file records, rebuilds company-employment and managing-scope records when the bill's
 * company changes, and rebuilds base-location records when the location changes. Next it appends
 * the resulting records to each person's "data" parameter list and lets an extension plugin adjust
 * them. The record lists held in each PerChgBizInfoNew's entityRecord map are the shared state
 * these steps change in place. saveBatchPersonAttach later sends each bill's parameters to the
 * person service in its own new transaction and reports success or failure to the dispatch change
 * service.
 */
package kd.hr.ham.business.domain.service.handler;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.repository.bill.DispatchBillRepository;
import kd.hr.ham.business.domain.service.common.IDispatchPersonChangeService;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.hr.common.bean.DepempBean;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.ham.business.newchgaction.IDispatchChgExtendService;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.business.service.impl.PerSaveSuccessService;
import kd.sdk.hr.hpfs.utils.ChgActionUtils;
import kd.sdk.hr.hpfs.utils.PersonParamsBuilder;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Title: DispatchHPFSTemplatePropertyHandler
 * @Description: 派遣信息快捷维护异动单转人员异动信息处理器
 */
public class DispatchHPFSTemplatePropertyHandler extends HPFSTemplatePropertyHandler {

    private static final Log LOGGER = LogFactory.getLog(DispatchHPFSTemplatePropertyHandler.class);
    /**
     * Created eagerly; with the private constructor below, getInstance returns this one shared
     * instance.
     */
    private static final DispatchHPFSTemplatePropertyHandler handler = new DispatchHPFSTemplatePropertyHandler();
    /**
     * Entities whose change records setPersonParams appends as extra "hisDyns" entries to the
     * person parameters, after the custom processing has run.
     */
    private static final String[] CUSTOM_PARAM_ENTITY_NUMBERS = new String[]
            {"hrpi_cmpemp","hrpi_managingscope","hrpi_baselocation","hrpi_empjobrel"};
    /**
     * Entities whose first newly added record is pointed at the new company employment by
     * updateCmpEmp. updateCmpEmp streams each entity's list straight from entityRecord, so every
     * one of these entities needs a list there.
     */
    private static final String[] CMPEMP_PARAM_ENTITY_NUMBERS = new String[]
            {"hspm_ermanfile","hrpi_depemp","hrpi_empposorgrel","hrpi_emporgrelall"};

    private DispatchHPFSTemplatePropertyHandler() {
    }

    public static DispatchHPFSTemplatePropertyHandler getInstance() {
        return handler;
    }

    /**
     * Copies bill values into the template's prefixed fields: ermanfile goes to b_ermanfile, the
     * bill's startdate becomes the effective date, and the change type is always MODIFY.
     */
    @Override
    public void setPreProperty(DynamicObject dy) {
        dy.set("b_ermanfile", dy.get("ermanfile"));
        dy.set("b_effectivedate", dy.get("startdate"));
        dy.set("bb_d_chgtype", ChgModeEnum.MODIFY.getChgMode());
    }

    /**
     * Handles each bill on its own. A bill's save, its optional delete and the follow-up steps
     * share one new transaction, so a failure rolls back only that bill's writes. The outcome is
     * then reported per bill, and other bills still run.
     */
    @Override
    public void saveBatchPersonAttach(List<PerChgBizInfoNew> perChgBizInfoNews) {
        perChgBizInfoNews.forEach(perChgBizInfoNew -> {
            // These are declared outside the try so the outcome reporting after finally can read
            // them. If a failure happens early, billId stays 0 and result stays null.
            long billId = 0L;
            Long aErfileId = null;
            Map<String, Object> result = null;
            // 每张单据使用单独事务，避免一张单据出错影响其他单据
            boolean success = false;
            // requiresNew starts a separate transaction for this bill, independent of the caller's
            // transaction and of the other bills.
            TXHandle txHandle = TX.requiresNew();
            try {
                DynamicObject bill = perChgBizInfoNew.getDy();
                billId = bill.getLong("id");
                List<DepempBean> depempList = perChgBizInfoNew.getDepempList();
                // The last DepempBean supplies the file id that is passed on success. An empty
                // list throws here, and the catch below turns that into a failed bill.
                aErfileId = depempList.get(depempList.size() - 1).getaErfileId();
                LOGGER.info("IHRPIPersonGenericService.saveBatch start");
                // The returned map is read for "success" below, and for "errInfos" when logging a
                // failure.
                result = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonGenericService", "saveBatch",
                        new Object[]{perChgBizInfoNew.getPersonParams()});
                LOGGER.info("IHRPIPersonGenericService.saveBatch result:{}", result);
                Map<String, Object> delPersonParams = perChgBizInfoNew.getDelPersonParams();
                // The delete call runs only when delete parameters are present. Its result is only
                // logged and does not affect the success flag.
                if (delPersonParams != null && delPersonParams.size() > 0) {
                    Object deleteBatchResult = HRMServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonGenericService",
                            "deleteBatch", new Object[]{delPersonParams});
                    LOGGER.info("deleteBatchResult:{}",deleteBatchResult);
                }
                // Unboxing the "success" entry throws if the entry is absent. The catch below then
                // treats the bill as failed and rolls back.
                success = (Boolean)result.get("success");
                if (success) {
                    // Charge-person data is set only after a successful save.
                    new PersonParamsBuilder().setChargePersonByPerChgNew(perChgBizInfoNew);
                }
                // Runs whether or not the save succeeded, and receives the raw result map.
                new PerSaveSuccessService().doIfPerSaveSuccessOperate(perChgBizInfoNew, result);
            } catch (Exception e) {
                // Marks this bill's transaction for rollback; the finally block closes the handle
                // in both paths.
                txHandle.markRollback();
                success = false;
                LOGGER.error("saveBatchPersonAttach error, billid is:{}", perChgBizInfoNew.getBillId(), e);
            } finally {
                txHandle.close();
            }
            // Reporting happens after the transaction handle is closed, so a rollback here does
            // not undo the success or failure notification.
            if (!success) {
                LOGGER.error("Dispatch DispatchPersonChangeEffectCallBack is fail, the billId is : [{}], the error message is :[{}]",
                        billId, result != null ? String.valueOf(result.get("errInfos")) : null);
                IDispatchPersonChangeService.getInstance().excutePersonChangeEffectFail(billId);
            } else {
                LOGGER.info("Dispatch DispatchPersonChangeEffectCallBack is success, the billId is : [{}]", billId);
                // Only the success path passes the file id taken from the last DepempBean.
                IDispatchPersonChangeService.getInstance().excutePersonChangeEffectSuccess(billId, aErfileId);
            }
        });
    }

    @Override
    public void saveEntryFields(DynamicObject[] dys) {
        // 批量保存派遣信息快捷维护异动单
        DispatchBillRepository.getInstance().batchSave(dys);
    }

    /**
     * This handler sets no extra bill properties; the override is empty.
     */
    @Override
    public void setBillProperty(DynamicObject dy) {

    }

    /**
     * Builds the handler-specific person parameters for a batch, then gives the extension plugin a
     * chance to change them using the same bills and map.
     */
    @Override
    public void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {
        Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap = Maps.newHashMapWithExpectedSize(perChgBizInfoNews.size());
        for (PerChgBizInfoNew perChgBizInfoNew : perChgBizInfoNews) {
            // A single failed entry aborts the whole batch with its error message before any bill
            // or record is changed.
            if (!perChgBizInfoNew.isSuccess()) {
                throw new KDBizException(perChgBizInfoNew.getErrMsg());
            }
            // Keyed by bill id so each bill can find its own change info. If two entries share a
            // bill id, the later one wins.
            perChgBizInfoNewMap.put(perChgBizInfoNew.getBillId(), perChgBizInfoNew);
        }

        setCustomPersonParams(bills, perChgBizInfoNewMap);
        // 插件扩展
        HRPluginProxy<IDispatchChgExtendService> pluginProxy = HRPlugInProxyFactory.create(null,
                IDispatchChgExtendService.class, IDispatchChgExtendService.class.getName(), null);
        // The plugin works on the same bills and map in place; the empty string it returns is not
        // used here.
        pluginProxy.callReplace(extendService -> {
            extendService.setCustomPersonParamsExtend(bills, perChgBizInfoNewMap);
            return "";
        });
    }

    /**
     * Order matters. Per-bill record fixes run first, then the company and location changes add
     * and invalidate records, and only then are the record lists copied into the person
     * parameters.
     */
    private void setCustomPersonParams(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // 设置自定义的DynamicObject数据
        Arrays.stream(bills).forEach(bill -> {
            // Assumes every bill has an entry, because the map was built from the same batch.
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            // 设置新增任职经历的任职类型及主任职标识
            setPrimaryForEmpposrel(perChgBizInfoNew, bill);
            Map<String, List<ChgRecordEntryDto>> entityRecord = perChgBizInfoNew.getEntityRecord();
            // 人事业务关系流水
            List<ChgRecordEntryDto> hspmErmanfile = entityRecord.get("hspm_ermanfile");
            if (CollectionUtils.isNotEmpty(hspmErmanfile)) {
                hspmErmanfile.forEach(chgRecordEntryDto -> {
                    // Only newly added personnel-file records receive the bill's inbound
                    // dependency and dependency type; existing records are left as they are.
                    if (ChgModeEnum.ADD_NEW.getChgMode().equals(chgRecordEntryDto.getChgMode())) {
                        DynamicObject ermanfile = chgRecordEntryDto.getDataDy();
                        ermanfile.set("dependency", bill.getDynamicObject("dependencyin"));
                        ermanfile.set("dependencytype", bill.getDynamicObject("dependencytypein"));
                    }
                });
            }
        });
        // 处理人员的任职经历-跨公司、任职地异动
        setCmpEmp(bills, perChgBizInfoNewMap);
        // Runs after setCmpEmp. It may delete the base-location record list for bills whose
        // location does not change, and setPersonParams then finds nothing to append for that
        // entity.
        setBaseLocation(bills, perChgBizInfoNewMap);
        // 组装保存人员信息参数
        perChgBizInfoNewMap.values().forEach(perChgBizInfoNew -> setPersonParams(perChgBizInfoNew, CUSTOM_PARAM_ENTITY_NUMBERS));
    }

    /**
     * 组装人员信息传参
     * @param perChgBizInfoNew  异动单BO
     * @param entityNumbers  实体编码
     */
    private void setPersonParams(PerChgBizInfoNew perChgBizInfoNew, String[] entityNumbers) {
        // The "data" list inside personParams is changed in place, so earlier entries built by the
        // template are kept and these are added after them.
        List<Map<String, Object>> data = (List<Map<String, Object>>) perChgBizInfoNew.getPersonParams().get("data");
        Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
        // 把自定义的DynamicObject对象收集放入传参中
        Arrays.stream(entityNumbers).forEach(entityNumber -> {
            List<ChgRecordEntryDto> chgRecordEntryList = entityRecordMap.get(entityNumber);
            // An entity with no records adds nothing. For example, two hrpi_cmpemp records become
            // one map whose "hisDyns" collection holds both data objects.
            if (HRCollUtil.isNotEmpty(chgRecordEntryList)) {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(chgRecordEntryList.size());
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                // The collection is typed by the entity's metadata, so each entity gets its own
                // map entry instead of being mixed with others.
                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(dataEntityType, null);
                chgRecordEntryList.forEach(chgRecordEntry -> dynamicObjects.add(chgRecordEntry.getDataDy()));
                map.put("hisDyns", dynamicObjects);
                data.add(map);
            }
        });
    }

    /**
     * 设置异动到的任职经历的任职类型及主任职标识
     * @param perChgBizInfoNew  异动单BO
     * @param bill  异动单
     */
    private void setPrimaryForEmpposrel(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill) {
        // Reads the position-relation records produced for this bill. Only newly added rows are
        // changed: they get the position type from the bill's inradiogroupfield, and isprimary is
        // set to "0".
        Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
        // 处理任职经历
        List<ChgRecordEntryDto> chgRecordEntryList = entityRecordMap.get("hrpi_empposorgrel");
        chgRecordEntryList.forEach(chgRecordEntry -> {
            if (ChgModeEnum.ADD_NEW.getChgMode().equals(chgRecordEntry.getChgMode())) {
                chgRecordEntry.getDataDy().set("apositiontype", bill.get("inradiogroupfield"));
                // 主任职标识
                chgRecordEntry.getDataDy().set("isprimary", "0");
            }
        });
    }


    /**
     * 任职的公司异动
     * @param bills 异动单
     * @param perChgBizInfoNewMap  任职经历（不同的异动模式处理也不同，这里没有考虑异动模式）
     */
    private void setCmpEmp(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // Collects only the bills whose inbound and outbound company employment differ. Their
        // current records are looked up in batch by the personnel file's cmpemp id.
        Map<Long, DynamicObject> todoMap = Maps.newHashMapWithExpectedSize(bills.length);
        List<Long> cmpEmpIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // 任职公司不变，不处理
            if (HRObjectUtils.equals(bill.getLong("cmpempin.id"), bill.getLong("cmpempout.id"))) {
                continue;
            }
            todoMap.put(bill.getLong("id"), bill);
            // This is the file's current cmpemp id. Both lookup maps below are keyed by it, so the
            // loop fetches with the same id.
            cmpEmpIds.add(bill.getLong("ermanfile.cmpemp.id"));
        }
        // 编辑单据的人员对应的信息
        Map<Long, DynamicObject> managingScopeMap = listManagingScope(cmpEmpIds);
        Map<Long, DynamicObject> cmpEmpMap = listCmpEmp(cmpEmpIds);
        // 异动动作类型数据
        List<Long> chgActionIds = perChgBizInfoNewMap.values().stream().map(PerChgBizInfoNew::getChgActionId)
                .collect(Collectors.toList());
        // The action type map is keyed by change action id, and is looked up below with the id of
        // each bill's change action.
        Map<Long, DynamicObject> actionTypeMap = ChgActionUtils.getChgCategoryActionType(chgActionIds);
        // 更新、新增人员历史数据
        for (Map.Entry<Long, DynamicObject> entry : todoMap.entrySet()) {
            DynamicObject bill = entry.getValue();
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            long cmpEmpId = bill.getLong("ermanfile.cmpemp.id");
            DynamicObject managingScope = managingScopeMap.get(cmpEmpId);
            // If no current managing scope is found, the current company employment is not
            // invalidated either, even when it exists; only the new records are created.
            DynamicObject cmpEmp = cmpEmpMap.get(cmpEmpId);
            // 1、执行失效逻辑并生成新的失效的历史数据
            // 任职信息管理范围不存在时，不处理
            if (managingScope != null) {
                // 1-1、归档管理范围
                DynamicObject hisManagingScope = invalidManagingScope(perChgBizInfoNew, bill, managingScope);
                // 标记管理范围为失效
                ChgRecordHelper.updIdsRecord("hrpi_managingscope", managingScope, hisManagingScope, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
                // 1-2、归档任职信息
                DynamicObject hisCmpEmp = invalidCmpEmp(perChgBizInfoNew, bill, cmpEmp);
                // 标记任职信息为失效
                ChgRecordHelper.updIdsRecord("hrpi_cmpemp", cmpEmp, hisCmpEmp, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }
            // 2、创建新的未生效的未来数据
            // 2-1、创建管理范围
            DynamicObject newManagingScope = createManagingScope(perChgBizInfoNew, bill);
            // When the map has entries but none for this action id, variationtype is set to null.
            DynamicObject chgActionDy = perChgBizInfoNew.getChgActionDy();
            // 2-1-1、设置管理范围的异动动作类型
            if(actionTypeMap != null && !actionTypeMap.isEmpty()) {
                newManagingScope.set("variationtype", actionTypeMap.get(chgActionDy.getLong("id")));
            }
            // 2-2、创建任职信息
            DynamicObject newCmpEmp = createCmpEmp(perChgBizInfoNew, newManagingScope, bill);
            // 2-3、插入主状态流水
            // 添加管理范围的修改记录
            ChgRecordHelper.addChgIdRecord("hrpi_managingscope", perChgBizInfoNew,
                    newManagingScope.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newManagingScope);
            // 添加任职信息的修改记录
            ChgRecordHelper.addChgIdRecord("hrpi_cmpemp", perChgBizInfoNew,
                    newCmpEmp.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newCmpEmp);
            // Repoints the new records of the entities in CMPEMP_PARAM_ENTITY_NUMBERS to the new
            // company employment created just above.
            Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
            // 3、处理相关人事业务关系流水的任职公司字段，改为生效的任职信息id
            updateCmpEmp(CMPEMP_PARAM_ENTITY_NUMBERS, newCmpEmp, entityRecordMap);
        }
    }

    /**
     * 处理相关人事业务关系流水的任职公司字段，改为生效的任职信息id
     * @param entityNames 实体
     * @param newCmpEmp 任职信息
     * @param entityRecordMap 异动后数据
     */
    private void updateCmpEmp(String[] entityNames, DynamicObject newCmpEmp,
                              Map<String, List<ChgRecordEntryDto>> entityRecordMap){
        // Within each entity, only the first newly added record is updated; any further new
        // records keep their previous cmpemp value.
        Arrays.stream(entityNames).forEach(entityName->{
            List<ChgRecordEntryDto> chgRecordEntryDTOs = entityRecordMap.get(entityName);
            Optional<ChgRecordEntryDto> optional = chgRecordEntryDTOs.stream().filter(chgRecordEntryDTO
                    -> ChgModeEnum.ADD_NEW.getChgMode().equals(chgRecordEntryDTO.getChgMode())).findFirst();
            optional.ifPresent(chgRecordEntryDto -> {
                chgRecordEntryDto.getDataDy().set("cmpemp", newCmpEmp);
            });
        });

    }

    /**
     * 失效任职信息
     * @param bill  异动单
     * @param cmpEmp  任职信息
     * @return 历史数据
     */
    private DynamicObject invalidCmpEmp(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject cmpEmp) {
        // Company employment gets only the common history settings from createNewHisDy, with no
        // extra end date.
        return createNewHisDy(perChgBizInfoNew, bill, cmpEmp, "hrpi_cmpemp");
    }

    /**
     * 失效管理范围
     * @param bill 异动单
     * @param managingScope 管理范围
     * @return 历史数据
     */
    private DynamicObject invalidManagingScope(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject managingScope) {
        // Besides the common history settings, the archived managing scope's lastworkdate becomes
        // the bill's start date.
        DynamicObject newHisDy = createNewHisDy(perChgBizInfoNew, bill, managingScope, "hrpi_managingscope");
        // 设置管理范围的离职日期为异动生效日期
        newHisDy.set("lastworkdate", bill.getDate("startdate"));
        return newHisDy;
    }

    /**
     * 构造历史数据
     * @param perChgBizInfoNew  异动单BO
     * @param bill  异动单
     * @param currentDy  当前数据
     * @param entityNumber  实体编码
     * @return  历史数据
     */
    private DynamicObject createNewHisDy(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject currentDy, String entityNumber){
        // 1、由当前数据克隆为历史数据
        DynamicObject newHisDy = ChgRecordHelper.getHisDyById(perChgBizInfoNew, currentDy, entityNumber);
        // 2、设置历史数据的业务截止日期、业务状态，系统截止日期为异动生效日期
        newHisDy.set("bsled", DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD));
        // History copies get businessstatus "2", while listEmployeeAttach selects "1", so these
        // copies do not match that query. The system end date is the bill's start date, and the
        // business end date stays open to 2999-12-31.
        newHisDy.set("businessstatus", "2");
        newHisDy.set("sysenddate", bill.getDate("startdate"));
        return newHisDy;
    }

    /**
     * 失效任职地
     * @param perChgBizInfoNew 异动单BO
     * @param bill  异动单
     * @param location  任职地
     * @return 历史数据
     */
    private DynamicObject invalidLocation(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject location) {
        // The archived location's enddate is one day before the bill's start date, so it ends on
        // the day before the new location begins.
        DynamicObject newHisDy = createNewHisDy(perChgBizInfoNew, bill, location, "hrpi_baselocation");
        // 3、设置历史数据的任职地的任职截止日期为异动生效日期-1天
        newHisDy.set("enddate", HRDateTimeUtils.addDay(bill.getDate("startdate"), -1L));
        return newHisDy;
    }

    /**
     * 构造数据
     * @param perChgBizInfoNew  异动单BO
     * @param bill  异动单
     * @param entityNumber  实体编码
     * @return 数据
     */
    private DynamicObject createDynamicObject(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, String entityNumber) {
        // Every new record starts on the bill's start date (startdate and bsed) and is open-ended
        // to 2999-12-31. It carries the bill's person and the personnel file's employee.
        DynamicObject dataEntity = ChgRecordHelper.createDynamicObject(perChgBizInfoNew, entityNumber);
        dataEntity.set("startdate", bill.getDate("startdate"));
        dataEntity.set("bsed", bill.getDate("startdate"));
        dataEntity.set("person", bill.getDynamicObject("person"));
        dataEntity.set("employee", bill.getDynamicObject("ermanfile.employee"));
        dataEntity.set("bsled", DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD));
        dataEntity.set("enddate", DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD));
        // businessstatus "1" and datastatus "1" match the current-data filter used in
        // listEmployeeAttach.
        dataEntity.set("businessstatus", "1");
        dataEntity.set("initstatus", "2");
        dataEntity.set("datastatus", "1");
        return dataEntity;
    }

    /**
     * 构造管理范围未来数据
     * @param perChgBizInfoNew  异动单BO
     * @param bill  异动单
     * @return 新的管理范围
     */
    private DynamicObject createManagingScope(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill) {
        // The new managing scope points to the bill's inbound company employment and base
        // location, and its last work date is open-ended.
        DynamicObject managingScope = createDynamicObject(perChgBizInfoNew, bill, "hrpi_managingscope");
        managingScope.set("managingscope", bill.getDynamicObject("cmpempin"));
        managingScope.set("workplace", bill.getDynamicObject("baselocationin"));
        // Pre-allocates the id of the future company-employment record. createCmpEmp reads it back
        // as that record's id, so the two are linked before either is saved, and this method must
        // run first.
        managingScope.set("cmpemp_id", ORM.create().genLongId("hrpi_cmpemp"));
        managingScope.set("isprimaryscope", '0');
        managingScope.set("lastworkdate", DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD));
        return managingScope;
    }

    /**
     * 构造任职地信息未来数据
     * @param perChgBizInfoNew  异动单BO
     * @param bill  异动单
     * @return 新的任职地信息
     */
    private DynamicObject createLocation(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill) {
        DynamicObject location = createDynamicObject(perChgBizInfoNew, bill, "hrpi_baselocation");
        location.set("location", bill.getDynamicObject("baselocationin"));
        return location;
    }

    /**
     * 构造任职信息未来数据
     * @param perChgBizInfoNew  异动单BO
     * @param managingScope  管理范围
     * @param bill  异动单
     * @return 新的任职信息
     */
    private DynamicObject createCmpEmp(PerChgBizInfoNew perChgBizInfoNew, DynamicObject managingScope, DynamicObject bill) {
        DynamicObject cmpEmp = createDynamicObject(perChgBizInfoNew, bill, "hrpi_cmpemp");
        // Reuses the id generated in createManagingScope. Person, employee and managing scope are
        // copied from the new scope, and the company comes from the bill's companyin.
        cmpEmp.set("id", managingScope.getLong("cmpemp_id"));
        cmpEmp.set("managingscope", managingScope.getDynamicObject("managingscope"));
        cmpEmp.set("person", managingScope.getDynamicObject("person"));
        cmpEmp.set("employee", managingScope.getDynamicObject("employee"));
        cmpEmp.set("isprimaryscope", '0');
        cmpEmp.set("company", bill.getDynamicObject("companyin"));
        return cmpEmp;
    }

    /**
     * 任职地异动
     * @param bills 异动单
     * @param perChgBizInfoNewMap  任职经历（不同的异动模式处理也不同，这里没有考虑异动模式）
     */
    private void setBaseLocation(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // Location changes are keyed by the personnel file's employee id rather than by cmpemp.
        Map<Long, DynamicObject> todoMap = Maps.newHashMapWithExpectedSize(bills.length);
        List<Long> employeeIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // 变动后的任职地与当前任职地的id相同时，删除任职地流水记录，不做处理
            long empId = bill.getLong("ermanfile.employee.id");
            // Queries the current location one bill at a time. If it equals the bill's inbound
            // location, the bill's base-location records are removed from entityRecord, and the
            // bill is skipped.
            Map<Long, DynamicObject> location = listLocation(Collections.singletonList(empId));
            if (ObjectUtils.isNotEmpty(location) && bill.getLong("baselocationin.id") == location.get(empId).getLong("location.id")) {
                ChgRecordHelper.deleteEntityRecord(perChgBizInfoNewMap.get(bill.getLong("id")), "hrpi_baselocation");
                continue;
            }
            todoMap.put(bill.getLong("id"), bill);
            employeeIds.add(empId);
        }
        // Batch query for the remaining bills. Those with no current location only get a new
        // location; nothing is invalidated for them.
        Map<Long, DynamicObject> locationMap = listLocation(employeeIds);
        // 更新、新增任职地历史数据
        for (Map.Entry<Long, DynamicObject> entry : todoMap.entrySet()) {
            DynamicObject bill = entry.getValue();
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            long employeeId = bill.getLong("ermanfile.employee.id");
            DynamicObject location = locationMap.get(employeeId);
            // 1、执行失效逻辑并生成新的失效的历史数据
            if (location != null) {
                // 失效任职地
                DynamicObject hisLocation = invalidLocation(perChgBizInfoNew, bill, location);
                // 标记原任职地的流水记录为失效
                ChgRecordHelper.updIdsRecord("hrpi_baselocation", location, hisLocation, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }
            // 2、创建新的未生效的未来数据
            // 创建新任职地
            DynamicObject newLocation = createLocation(perChgBizInfoNew, bill);
            // 添加新任职地的流水记录
            ChgRecordHelper.addChgIdRecord("hrpi_baselocation", perChgBizInfoNew,
                    newLocation.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newLocation);
        }
    }

    /**
     * Returns current company-employment rows keyed by their own id. When nothing matches, an
     * empty mutable map is returned; for duplicate keys, the later row wins.
     */
    private Map<Long, DynamicObject> listCmpEmp(List<Long> cmpEmpIdList) {
        QFilter qFilters = new QFilter("id", "in", cmpEmpIdList);
        DynamicObject[] dynamicObjects = listEmployeeAttach("hrpi_cmpemp", qFilters);
        if (dynamicObjects == null || dynamicObjects.length < 1) {
            return new HashMap<>(16);
        }
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (o, n) -> n));
    }

    /**
     * Keyed by the managing scope's cmpemp id. If one cmpemp has several current scopes, only the
     * last row returned is kept.
     */
    private Map<Long, DynamicObject> listManagingScope(List<Long> cmpEmpIdList) {
        QFilter qFilters = new QFilter("cmpemp", "in", cmpEmpIdList);
        DynamicObject[] dynamicObjects = listEmployeeAttach("hrpi_managingscope", qFilters);
        if (dynamicObjects == null || dynamicObjects.length < 1) {
            return new HashMap<>(16);
        }
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("cmpemp.id"), dy -> dy, (o, n) -> n));
    }

    /**
     * Keyed by employee id, keeping the last row per employee. setBaseLocation also calls this
     * with a single id for each bill.
     */
    private Map<Long, DynamicObject> listLocation(List<Long> employeeIds) {
        QFilter qFilters = new QFilter("employee", "in", employeeIds);
        DynamicObject[] dynamicObjects = listEmployeeAttach("hrpi_baselocation", qFilters);
        if (dynamicObjects == null || dynamicObjects.length < 1) {
            return new HashMap<>(16);
        }
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (o, n) -> n));
    }

    /**
     * 查询人员相关信息
     * @param entityName 实体编码
     * @param qFilters  过滤条件
     * @return 查询结果集
     */
    private DynamicObject[] listEmployeeAttach(String entityName, QFilter qFilters) {
        // 只查当前版本、当前有效的数据
        qFilters
                .and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("businessstatus", "=", "1"))
                .and(new QFilter("datastatus", "=", "1"));
        // The query uses the caller's filter plus the three current-data conditions added above.
        return RepositoryUtils.queryDynamicObjects(entityName, null, new QFilter[] {qFilters});
    }
}
