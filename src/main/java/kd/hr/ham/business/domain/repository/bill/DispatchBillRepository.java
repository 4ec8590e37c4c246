/*
 * Singleton data helper for ham_dispatch whose batch save stores bills from the outbound and
 * inbound page forms under the dispatch entity. Any other bill is stored under its own extend
 * name.
 */
package kd.hr.ham.business.domain.repository.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 外（调）派单据数据服务
 */
public class DispatchBillRepository extends HRBaseServiceHelper {

    private static final DispatchBillRepository INSTANCE = new DispatchBillRepository();

    private DispatchBillRepository() {
        super("ham_dispatch");
    }

    public static DispatchBillRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 批量保存，每张单据按其自身实体保存（派出/派入页面单据存入外派单实体）
     */
    public void batchSave(DynamicObject[] dys) {
        for (DynamicObject dy : dys) {
            // Bills built on the ham_dispatchout or ham_dispatchin page types are redirected to
            // getEntityName(), ham_dispatch here. Every other type is saved under its own name,
            // and each bill is saved by a separate ORM call.
            String entityName = dy.getDynamicObjectType().getExtendName();
            if ("ham_dispatchout".equals(entityName) || "ham_dispatchin".equals(entityName)) {
                entityName = getEntityName();
            }
            ORM.create().save(entityName, dy);
        }
    }
}
