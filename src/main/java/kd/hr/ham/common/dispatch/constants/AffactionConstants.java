package kd.hr.ham.common.dispatch.constants;

/**
 * 异动动作常量
 */
public interface AffactionConstants {

    /** 外派结束（新人员异动流程）的异动动作id */
    Long DISP_END_AFFACTION_NEW = 1080L;
}
