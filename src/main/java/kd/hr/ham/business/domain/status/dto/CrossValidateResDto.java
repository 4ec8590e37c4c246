/*
 * Holds the outcome of the overlap check for one person's bill: the person's name, the bill id and
 * the messages collected for it.
 */
package kd.hr.ham.business.domain.status.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 人员异动重叠校验结果
 */
public class CrossValidateResDto {

    private String personName;

    private Long billId;

    /** 校验信息 */
    private List<CrossValidateMsg> msgs = new ArrayList<>();

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public List<CrossValidateMsg> getMsgs() {
        return msgs;
    }

    /**
     * Replaces the list that starts out empty, so passing null makes getMsgs return null.
     */
    public void setMsgs(List<CrossValidateMsg> msgs) {
        this.msgs = msgs;
    }
}
