/*
 * Declares the builders that turn a bill data package and a form id into key-value maps for
 * showing the bill page. Callers get the implementation through getInstance.
 */
package kd.hr.ham.business.domain.service.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;

/**
 * 单据页面展示数据服务
 */
public interface IShowPageByBillService {

    /**
     * Looks up the implementation in ServiceFactory by this interface's class and casts it, so the
     * factory decides which class answers.
     */
    static IShowPageByBillService getInstance() {
        return (IShowPageByBillService) ServiceFactory.getService(IShowPageByBillService.class);
    }

    Map<String, Object> buildBillHeadParams(DynamicObject bill, String billFormId);

    Map<String, Object> buildCompareInfo(DynamicObject bill, String formId);

    Map<String, Object> buildCompareBackInfo(DynamicObject bill, String formId);

    Map<String, Object> buildCompareChangeInfo(DynamicObject bill, String formId);

    Map<String, Object> buildCompareDispatchInfo(DynamicObject bill, String formId);
}
