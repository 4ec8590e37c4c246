package kd.hr.ham.common.dispatch.constants;

/**
 * 提示语id（hbss_prompt）
 */
public interface PrompConstants {

    /** 在途调动的岗位与外派岗位一致 */
    Long TRANSFER_POST_PROMPFID = 1008L;

    /** 存在在途调动 */
    Long TRANSFER_PROMPFID = 1009L;
}
