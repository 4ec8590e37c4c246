// Stand-in for the HR SDK's dispatch person-change extension point: plug-ins add their own person parameters.
package kd.sdk.hr.ham.business.newchgaction;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public interface IDispatchChgExtendService {

    void setCustomPersonParamsExtend(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap);
}
