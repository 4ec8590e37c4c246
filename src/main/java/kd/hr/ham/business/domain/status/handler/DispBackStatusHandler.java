/*
 * Registers the only status event of the dispatch-back bill, discard_bill, which sets both its
 * backstatus and billstatus fields to their discarded codes.
 */
package kd.hr.ham.business.domain.status.handler;

import com.google.common.collect.ImmutableMap;

import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;

/**
 * 派返单状态处理器
 */
public class DispBackStatusHandler extends AbstractStatusHandler {

    public DispBackStatusHandler() {
        // 终止：单据废弃
        addTransition("discard_bill", ImmutableMap.of(
                "backstatus", DispatchBackStatusEnum.DISCARD.getCode(),
                "billstatus", DispatchAuditStatusEnum.DISCARDED.getCode()));
    }
}
