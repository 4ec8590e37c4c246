// Stand-in for the HR base platform's history-model revocation request: the business event to revoke.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisTransRevocationListBo {

    private Long eventId;

    private String resisterEventGroupAppId;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public void setResisterEventGroupAppId(String resisterEventGroupAppId) {
        this.resisterEventGroupAppId = resisterEventGroupAppId;
    }
}
