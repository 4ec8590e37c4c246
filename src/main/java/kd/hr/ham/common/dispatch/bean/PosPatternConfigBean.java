/*
 * An immutable set of five field names for one position slot, built once per slot in
 * PosPatternConfig. The constructor takes them in the order pattern, job, department, standard
 * position, position. Swapping two arguments would silently point later reads at the wrong field,
 * because every value is a plain string.
 */
package kd.hr.ham.common.dispatch.bean;

/**
 * 一组任岗字段：岗位模式、职位、部门、标准岗位、岗位的字段标识
 */
public class PosPatternConfigBean {

    private final String patternKey;

    private final String jobKey;

    private final String deptKey;

    private final String stdPosKey;

    private final String posKey;

    public PosPatternConfigBean(String patternKey, String jobKey, String deptKey, String stdPosKey, String posKey) {
        this.patternKey = patternKey;
        this.jobKey = jobKey;
        this.deptKey = deptKey;
        this.stdPosKey = stdPosKey;
        this.posKey = posKey;
    }

    public String getPatternKey() {
        return patternKey;
    }

    public String getJobKey() {
        return jobKey;
    }

    public String getDeptKey() {
        return deptKey;
    }

    public String getStdPosKey() {
        return stdPosKey;
    }

    public String getPosKey() {
        return posKey;
    }
}
