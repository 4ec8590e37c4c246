/*
 * Contract for person lookups: an employee's primary employment file, overlap-check parameters
 * from a bill, and card fields of an employment file. The instance is cached by ServiceFactory.
 */
package kd.hr.ham.business.domain.service.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;

/**
 * 人员相关信息服务
 */
public interface IPersonAboutService {

    static IPersonAboutService getInstance() {
        return (IPersonAboutService) ServiceFactory.getService(IPersonAboutService.class);
    }

    DynamicObject getPrimaryErManFile(long employeeId);

    CrossValidateParamDto getCrossValidateParamByCardFields(DynamicObject bill, String type);

    /**
     * The example passes the primary employment file and feeds the result to
     * IDispatchBackBillService.buildBackAreaParam.
     */
    Map<String, Object> getCardFields(long erManFileId);
}
