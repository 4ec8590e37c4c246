// Stand-in for the HR base platform's history-model controller: records the business events it is asked to revoke.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;

public class HisModelController {

    private static final HisModelController INSTANCE = new HisModelController();

    private final List<Long> revokedEventIds = Collections.synchronizedList(new ArrayList<>());

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /** 撤销事务：记下被撤销的事件 id */
    public void revocationEvent(HisTransRevocationListBo bo) {
        revokedEventIds.add(bo.getEventId());
    }

    /** 已撤销的事件 id，按撤销顺序（测试用） */
    public List<Long> getRevokedEventIds() {
        return new ArrayList<>(revokedEventIds);
    }
}
