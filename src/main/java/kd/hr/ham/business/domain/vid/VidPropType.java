package kd.hr.ham.business.domain.vid;

/**
 * 历史数据ID属性域类型
 */
public enum VidPropType {

    // 管理组织ID属性域
    ADMIN_ORG,
    // 管理组织长编码属性域
    ADMIN_ORG_STRUCT,
    // 岗位ID属性域
    POSITION,
    // 标准岗位ID属性域
    STAND_POSITION,
    // 职位ID属性域
    JOB
}
