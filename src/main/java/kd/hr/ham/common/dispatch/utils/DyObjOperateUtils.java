/*
 * Stamps creator and modifier fields on a data package with the current user and time.
 */
package kd.hr.ham.common.dispatch.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据包操作信息（创建人、修改人及时间）工具
 */
public class DyObjOperateUtils {

    /** 修改人、修改时间取当前用户、当前时间 */
    public static void updateModifyInfo(DynamicObject dy) {
        dy.set("modifier", RequestContext.get().getCurrUserId());
        dy.set("modifytime", DispatchDateUtils.now());
    }

    /** 操作信息取当前用户、当前时间 */
    public static void updateOperateInfo(DynamicObject dy) {
        // Reads the clock and the user once, so the creation and modification stamps on a new
        // object match exactly.
        updateOperateInfo(dy, DispatchDateUtils.now(), RequestContext.get().getCurrUserId());
    }

    /**
     * 新数据补创建人、创建时间，修改人、修改时间每次更新
     */
    public static void updateOperateInfo(DynamicObject dy, Date now, long userId) {
        // A creator of 0 or a null createtime marks the object as new; an existing creator or
        // creation time is never overwritten.
        if (dy.getLong("creator") == 0L) {
            dy.set("creator", userId);
        }
        if (dy.getDate("createtime") == null) {
            dy.set("createtime", now);
        }
        dy.set("modifier", userId);
        dy.set("modifytime", now);
    }
}
