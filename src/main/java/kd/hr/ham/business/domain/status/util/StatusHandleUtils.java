/*
 * Applies a handler's registered status changes for one event to a bill, writing each field in the
 * event's map onto the bill and then logging the bill id, event and values.
 */
package kd.hr.ham.business.domain.status.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.status.handler.AbstractStatusHandler;

/**
 * 单据状态流转
 */
public class StatusHandleUtils {

    private static final Log LOG = LogFactory.getLog(StatusHandleUtils.class);

    /**
     * 按处理器中事件对应的状态变化更新单据的状态字段
     */
    public static void handle(AbstractStatusHandler handler, String event, DynamicObject bill) {
        Map<String, String> transition = handler.getTransition(event);
        // An event the handler never registered stops the operation with a business exception
        // instead of leaving the bill silently unchanged.
        if (transition == null) {
            throw new KDBizException(String.format("%s does not handle status event: %s",
                    handler.getClass().getSimpleName(), event));
        }
        // Nothing is saved here; the bill changes only in memory.
        transition.forEach(bill::set);
        LOG.info("StatusHandleUtils.handle billId:{}, event:{}, status:{}", bill.getLong("id"), event, transition);
    }
}
