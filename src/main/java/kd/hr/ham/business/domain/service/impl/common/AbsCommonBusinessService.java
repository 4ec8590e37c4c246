/*
 * Base class for business services that holds a data helper for the bill entity. The helper is set
 * through the setter and read by subclasses from the protected field.
 */
package kd.hr.ham.business.domain.service.impl.common;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 业务服务基类：持有单据实体的数据服务
 */
public abstract class AbsCommonBusinessService {

    protected HRBaseServiceHelper serviceHelper;

    public void setServiceHelper(HRBaseServiceHelper serviceHelper) {
        this.serviceHelper = serviceHelper;
    }
}
