/*
 * Registers the status events of the dispatch application bill, each setting a fixed group of
 * status fields when StatusHandleUtils.handle runs it. The four submit events cover the two
 * dispatch orders. The first side to submit moves billstatus to submitted, and the second side's
 * submit moves it to approving; only the submitting side's own out or in status changes. quit_stop
 * discards the bill and terminates the dispatch and both sides at once.
 */
package kd.hr.ham.business.domain.status.handler;

import com.google.common.collect.ImmutableMap;

import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;

/**
 * 外派申请单状态处理器
 */
public class DispatchBillStatusHandler extends AbstractStatusHandler {

    /**
     * These keys must match the bill's field names, because handle writes each key straight onto
     * the bill.
     */
    private static final String BILL_STATUS = "billstatus";

    private static final String DISPATCH_STATUS = "dispatchstatus";

    private static final String OUT_STATUS = "outstatus";

    private static final String IN_STATUS = "instatus";

    /**
     * Each event touches only the fields in its map, so fields left out keep whatever value the
     * bill already has. For example, out_fir_out_submit leaves instatus unchanged.
     */
    public DispatchBillStatusHandler() {
        // 先派出后派入：派出方提交，派入方尚未开始
        addTransition("out_fir_out_submit", ImmutableMap.of(
                BILL_STATUS, DispatchAuditStatusEnum.ALREADYSUBMIT.getCode(),
                DISPATCH_STATUS, DispatchStatusEnum.APPROVING_DISPATCH.getCode(),
                OUT_STATUS, DispatchOutStatusEnum.ALREADYSUBMIT_DISPATCHOUT.getCode()));
        // 先派出后派入：派入方提交，双方均已提交，进入审批
        addTransition("out_fir_in_submit", ImmutableMap.of(
                BILL_STATUS, DispatchAuditStatusEnum.APPROVING.getCode(),
                DISPATCH_STATUS, DispatchStatusEnum.APPROVING_DISPATCH.getCode(),
                IN_STATUS, DispatchInStatusEnum.ALREADYSUBMIT_DISPATCHIN.getCode()));
        // 先派入后派出：派入方提交，派出方尚未开始
        addTransition("in_fir_in_submit", ImmutableMap.of(
                BILL_STATUS, DispatchAuditStatusEnum.ALREADYSUBMIT.getCode(),
                DISPATCH_STATUS, DispatchStatusEnum.APPROVING_DISPATCH.getCode(),
                IN_STATUS, DispatchInStatusEnum.ALREADYSUBMIT_DISPATCHIN.getCode()));
        // 先派入后派出：派出方提交，双方均已提交，进入审批
        addTransition("in_fir_out_submit", ImmutableMap.of(
                BILL_STATUS, DispatchAuditStatusEnum.APPROVING.getCode(),
                DISPATCH_STATUS, DispatchStatusEnum.APPROVING_DISPATCH.getCode(),
                OUT_STATUS, DispatchOutStatusEnum.ALREADYSUBMIT_DISPATCHOUT.getCode()));
        // 人员离职：单据废弃，外派及双方状态终止
        addTransition("quit_stop", ImmutableMap.of(
                BILL_STATUS, DispatchAuditStatusEnum.DISCARDED.getCode(),
                DISPATCH_STATUS, DispatchStatusEnum.TERMINATED_DISPATCH.getCode(),
                OUT_STATUS, DispatchOutStatusEnum.TERMINATED_DISPATCHOUT.getCode(),
                IN_STATUS, DispatchInStatusEnum.TERMINATED_DISPATCHIN.getCode()));
    }
}
