/*
 * Pairs a dispatch bill id with the id of the employment file created for that dispatch, as the
 * input for creating a dispatch record.
 */
package kd.hr.ham.common.dispatch.bean;

/**
 * 创建外派档案参数
 */
public class CreateRecordDto {

    /** 外派单id */
    private Long dispatchId;

    /** 外派生成的新雇佣档案id */
    private Long newErmanFileId;

    public Long getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(Long dispatchId) {
        this.dispatchId = dispatchId;
    }

    public Long getNewErmanFileId() {
        return newErmanFileId;
    }

    public void setNewErmanFileId(Long newErmanFileId) {
        this.newErmanFileId = newErmanFileId;
    }

    @Override
    public String toString() {
        // Null ids print as the word null.
        return "CreateRecordDto{dispatchId=" + dispatchId + ", newErmanFileId=" + newErmanFileId + "}";
    }
}
