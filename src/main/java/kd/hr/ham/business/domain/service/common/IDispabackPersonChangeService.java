/*
 * Contract for the person-change steps of a dispatch-back bill: notice, effect and the effect
 * callbacks, plus overlap checks and stopping notices for dispatch records. The example calls
 * excutePersonChangeNotice, then excutePersonChangeEffect on a reloaded bill, then
 * excutePersonChangeEffectSuccess.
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
 * 派返单人员异动服务
 */
public interface IDispabackPersonChangeService {

    static IDispabackPersonChangeService getInstance() {
        return (IDispabackPersonChangeService) ServiceFactory.getService(IDispabackPersonChangeService.class);
    }

    void excutePersonChangeEffectFail(long billId);

    /**
     * The example passes the back bill's id and the primary employment file's id.
     */
    void excutePersonChangeEffectSuccess(long billId, Long aErfileId);

    CrossValidateParamDto getCrossValidateParamByRecordObj(DynamicObject ermanfile);

    Map<Long, CrossValidateResDto> excutePersonOverlapCheckByParams(List<CrossValidateParamDto> params);

    void excutePersonChangeNotice(DynamicObject[] bills, PersonChangeOperateTypeEnum operateType);

    void disprecordPersonChangeNoticeStop(DynamicObject[] dispBacks);

    void excutePersonChangeEffect(DynamicObject[] bills, PersonChangeOperateTypeEnum operateType);
}
