// Stand-in for the person-change engine's (hpfs) change request: the bills a sending app asks hpfs to take into effect.
package kd.hr.hpfs.business.perchg.bizentity;

import java.util.List;

public class PerChgParam {

    private String appId;

    private Long userId;

    private String resultCallBackQueue;

    private List<PerChgBizInfo> bizInfoList;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getResultCallBackQueue() {
        return resultCallBackQueue;
    }

    public void setResultCallBackQueue(String resultCallBackQueue) {
        this.resultCallBackQueue = resultCallBackQueue;
    }

    public List<PerChgBizInfo> getBizInfoList() {
        return bizInfoList;
    }

    public void setBizInfoList(List<PerChgBizInfo> bizInfoList) {
        this.bizInfoList = bizInfoList;
    }
}
