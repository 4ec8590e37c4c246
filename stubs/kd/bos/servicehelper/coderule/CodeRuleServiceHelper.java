// Stand-in for the Kingdee Cosmic platform's coding rules: numbers each entity's bills from its own counter.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /** 编号：实体编码 + "-" + 6 位流水号 */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        // dataEntity and orgId are ignored here, unlike the platform, which builds the number from
        // the coding rule configured for the entity.
        long sequence = COUNTERS.computeIfAbsent(entityNumber, key -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityNumber, sequence);
    }
}
