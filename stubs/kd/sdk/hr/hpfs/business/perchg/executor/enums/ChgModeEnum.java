// Stand-in for the person-change engine's change modes: what a change does to a person-file row.
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

public enum ChgModeEnum {

    /** 不变 */
    UNCHANGED("0"),
    /** 新增 */
    ADD_NEW("1"),
    /** 修改 */
    MODIFY("2"),
    /** 失效 */
    INVALID("3");

    private final String chgMode;

    ChgModeEnum(String chgMode) {
        this.chgMode = chgMode;
    }

    public String getChgMode() {
        return chgMode;
    }
}
