/*
 * Holds one overlap-check message as a type string and its text. The accessors apply no checks.
 */
package kd.hr.ham.business.domain.status.dto;

/**
 * 人员异动重叠校验信息
 */
public class CrossValidateMsg {

    /** 信息类型：error 阻断，warn 提醒，ignore 忽略 */
    private String msgType;

    private String msgInfo;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }
}
