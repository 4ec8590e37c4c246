/*
 * Singleton data helper for the hbss_postype entity that turns all post types into a lookup from
 * post type id to category id.
 */
package kd.hr.ham.business.domain.repository;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任职类型数据服务
 */
public class PostTypeRepository extends HRBaseServiceHelper {

    private static final PostTypeRepository INSTANCE = new PostTypeRepository();

    private PostTypeRepository() {
        super("hbss_postype");
    }

    public static PostTypeRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 任职类型id -> 任职类型分类id
     */
    public Map<Long, Long> getCategoryMap() {
        // A null filter loads every post type, reading only the two fields the map needs.
        DynamicObject[] postTypes = query("id,postcategory", null);
        // Sized from the row count; no rows give an empty map, and a repeated id keeps the last
        // category read for it.
        Map<Long, Long> categoryMap = Maps.newHashMapWithExpectedSize(postTypes.length);
        for (DynamicObject postType : postTypes) {
            categoryMap.put(postType.getLong("id"), postType.getLong("postcategory"));
        }
        return categoryMap;
    }
}
