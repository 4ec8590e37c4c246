/*
 * Contract for the person-change steps of a dispatch bill: overlap checks, the notice with its
 * success and failure callbacks, and the effect with its success and failure callbacks. In the
 * example, the notice-success callback comes first, then the effect on a reloaded bill, then the
 * effect-success callback with the new employment file's id.
 */
package kd.hr.ham.business.domain.service.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;

/**
 * 外派单人员异动服务
 */
public interface IDispatchPersonChangeService {

    static IDispatchPersonChangeService getInstance() {
        return (IDispatchPersonChangeService) ServiceFactory.getService(IDispatchPersonChangeService.class);
    }

    CrossValidateResDto excutePersonOverlapCheckByParam(CrossValidateParamDto crossValidateParam);

    Map<Long, CrossValidateResDto> excutePersonOverlapCheckByParams(List<CrossValidateParamDto> crossValidateParam);

    /**
     * The isNotOperateDB flag is the one input that distinguishes this notice call from the back
     * bill's notice signature.
     */
    void excutePersonChangeNotice(DynamicObject[] dispatchBills, PersonChangeOperateTypeEnum operateTypeEnum,
            boolean isNotOperateDB);

    void excutePersonChangeNoticeFail(long billId, String operation);

    void excutePersonChangeNoticeSuccess(long billId, String operation);

    void excutePersonChangeEffect(DynamicObject[] dispatchBills, PersonChangeOperateTypeEnum operateTypeEnum);

    void excutePersonChangeEffectFail(long billId);

    /**
     * Receives the bill id and the id of the employment file created for the dispatch; the example
     * then finds the dispatch record by that file id.
     */
    void excutePersonChangeEffectSuccess(long billId, Long newErfileId);
}
