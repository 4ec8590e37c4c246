// Stand-in for the Kingdee Cosmic platform's ORM: new ids, and the one in-memory store (entity number -> rows) that every data call reads.
package kd.bos.orm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class ORM {

    private static final ORM INSTANCE = new ORM();

    private final AtomicLong sequence = new AtomicLong(1_000_000L);

    private final Map<String, Map<Long, DynamicObject>> tables = new ConcurrentHashMap<>();

    public static ORM create() {
        return INSTANCE;
    }

    public long genLongId(String entityNumber) {
        return sequence.incrementAndGet();
    }

    /** 保存一行（没有 id 时分配新 id），库里存的是副本 */
    public DynamicObject save(String entityNumber, DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", genLongId(entityNumber));
        }
        tables.computeIfAbsent(entityNumber, key -> new LinkedHashMap<>()).put(row.getLong("id"), copy(row));
        return row;
    }

    /** 按条件查询，返回副本 */
    public List<DynamicObject> query(String entityNumber, QFilter... filters) {
        return tables.getOrDefault(entityNumber, new LinkedHashMap<>()).values().stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row)))
                .map(this::load)
                .collect(Collectors.toList());
    }

    /** 清空所有实体的数据 */
    public void clear() {
        tables.clear();
    }

    /** 读出的副本里，只存了 id 的引用换成所引用的行（与平台加载基础资料一样；id 不唯一时不换） */
    private DynamicObject load(DynamicObject row) {
        DynamicObject copy = copy(row);
        for (String key : row.getProperties()) {
            Object value = row.get(key);
            if (value instanceof Long && !"id".equals(key) && !"boid".equals(key)) {
                List<DynamicObject> refs = tables.values().stream().map(table -> table.get(value))
                        .filter(Objects::nonNull).collect(Collectors.toList());
                if (refs.size() == 1) {
                    copy.set(key, refs.get(0));
                }
            }
        }
        return copy;
    }

    private static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        HRDynamicObjectUtils.copy(row, copy);
        return copy;
    }
}
