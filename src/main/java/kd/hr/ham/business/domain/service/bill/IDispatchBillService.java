/*
 * Contract for the dispatch bill: submit and its pre-submit checks, queries, validity and
 * termination, superior and leader lookups, and updates to position, work role and job.
 * getInstance returns the one implementation cached by ServiceFactory. In the example,
 * batchSubmitValidate runs before batchCommitDispatchApply, and queryOneDispatch is called again
 * after each change to read the stored state.
 */
package kd.hr.ham.business.domain.service.bill;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 外（调）派申请单服务
 */
public interface IDispatchBillService {

    static IDispatchBillService getInstance() {
        return (IDispatchBillService) ServiceFactory.getService(IDispatchBillService.class);
    }

    /**
     * Takes the bills as an array; the example reloads the bill afterwards to see its new
     * statuses.
     */
    void batchCommitDispatchApply(DynamicObject[] dispatchApplyDys);

    /**
     * Returns the messages per bill object. The example calls it with opKey "submit", addNew false
     * and isFromPage true, once for each page type.
     */
    Map<DynamicObject, List<String>> batchSubmitValidate(DynamicObject[] bills, DispatchPageTypeEnum dispatchPageType,
            String opKey, boolean addNew, boolean isFromPage);

    /**
     * Joins operation results keyed by bill id with pre-submit messages keyed by bill object.
     */
    void addResultToPreSubmitInfo(Map<Long, List<String>> operateResInfo,
            Map<DynamicObject, List<String>> preSubmitValidateInfo);

    Map<Long, List<String>> getOperateResInfo(OperationResult opResult, DispatchPageTypeEnum dispatchPageType,
            boolean isFromPage);

    String getDirectorTip(DispatchPageTypeEnum dispatchPageType, DynamicObject obj);

    Map<Long, Pair<DynamicObject, Boolean>> validateDispatchFileStatus(DynamicObject[] dispatchObjs);

    Map<Long, Pair<DynamicObject, String>> validateDispatchInTransit(DynamicObject[] dynObjs, String opKey,
            boolean addNew);

    Map<String, Pair<DynamicObject, Boolean>> validateDispatchAsDirector(DynamicObject[] dynObjs,
            DispatchPageTypeEnum dispatchPageType);

    /**
     * Single-bill variant of the map-returning check above, giving one boolean.
     */
    boolean validateDispatchAsDirector(DynamicObject dynObj, DispatchPageTypeEnum dispatchPageType);

    Map<DynamicObject, List<String>> getValidateInfo(DynamicObject[] dynObjs, DispatchPageTypeEnum dispatchPageType,
            String opKey, boolean addNew);

    Pair<Boolean, String> validateDispatchLaborrel(DynamicObject obj);

    List<Map<String, Object>> initCommitConfirmExportData(DynamicObject[] bills,
            Map<DynamicObject, List<String>> validateRes, String billFormId);

    DynamicObject queryOneDispatch(Long id, List<String> fields);

    /**
     * The example passes a bill id and gets the bill with no field list.
     */
    DynamicObject queryOneDispatch(Long id);

    DynamicObject[] queryDispatch(String properties, QFilter[] qFilter);

    DynamicObject[] queryDispatch(Object[] ids);

    void doValidDispatch(DynamicObject[] dispatchBills);

    List<Long> invokeGetSuperiorByRule(DynamicObject dyn, String orgField, String aPositionTypeField,
            String positionField);

    List<Long> invokeGetMainChargeInfoByOrg(List<Long> orgIds);

    boolean terminateDispatch(Long personId, Date terminateTime, String terminatersn, Long laborrelStatusId);

    void updateDarkPosition(DynamicObject[] dynamicObjects);

    void updateWorkRole(DynamicObject[] dynamicObjects);

    void updateJob(DynamicObject[] dynamicObjects);
}
