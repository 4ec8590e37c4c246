/*
 * Base for status handlers. Each subclass registers, in its constructor, an event name mapped to
 * the status field values that event sets, and StatusHandleUtils reads those values back by event.
 */
package kd.hr.ham.business.domain.status.handler;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 单据状态处理器：事件 -> (状态字段 -> 新状态编码)
 */
public abstract class AbstractStatusHandler {

    private final Map<String, Map<String, String>> transitions = Maps.newHashMap();

    /** 登记事件对应的状态变化 */
    protected void addTransition(String event, Map<String, String> fieldStatus) {
        // Registering the same event again replaces the earlier mapping.
        transitions.put(event, fieldStatus);
    }

    /** 事件对应的状态变化，未登记的事件返回 null */
    public Map<String, String> getTransition(String event) {
        return transitions.get(event);
    }
}
