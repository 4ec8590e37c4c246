/*
 * Singleton data helper bound to the ham_dispatch entity; every query and save it offers is
 * inherited from HRBaseServiceHelper.
 */
package kd.hr.ham.business.domain.repository;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 外（调）派申请单数据服务
 */
public class DispatchRepository extends HRBaseServiceHelper {

    private static final DispatchRepository INSTANCE = new DispatchRepository();

    private DispatchRepository() {
        super("ham_dispatch");
    }

    public static DispatchRepository getInstance() {
        return INSTANCE;
    }
}
