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

    /** 读出时带出引用的层数 */
    private static final int REF_DEPTH = 3;

    private final AtomicLong sequence = new AtomicLong(1_000_000L);

    private final Map<String, Map<Long, DynamicObject>> tables = new ConcurrentHashMap<>();

    public static ORM create() {
        return INSTANCE;
    }

    /**
     * entityNumber is ignored, so one counter serves every entity and ids are unique across all
     * tables.
     */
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
                .map(row -> load(row, REF_DEPTH))
                .collect(Collectors.toList());
    }

    /** 清空所有实体的数据 */
    public void clear() {
        tables.clear();
    }

    /**
     * 读出的副本里，引用换成所引用行的副本（只存了 id 的引用取库里那一行，id 不唯一时不换），
     * 被引用行的引用同样处理，到 REF_DEPTH 层为止（与平台加载基础资料一样；引用成环时也会结束）
     */
    private DynamicObject load(DynamicObject row, int depth) {
        DynamicObject copy = copy(row);
        if (depth == 0) {
            return copy;
        }
        for (String key : row.getProperties()) {
            Object value = row.get(key);
            if (value instanceof DynamicObject) {
                copy.set(key, load((DynamicObject) value, depth - 1));
            } else if (value instanceof Long && !"id".equals(key) && !"boid".equals(key)) {
                List<DynamicObject> refs = tables.values().stream().map(table -> table.get(value))
                        .filter(Objects::nonNull).collect(Collectors.toList());
                if (refs.size() == 1) {
                    copy.set(key, load(refs.get(0), depth - 1));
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
