/*
 * Maps the three position-slot keys to the bill field names for pattern, job, department, standard
 * position and position.
 */
package kd.hr.ham.common.dispatch.bean;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * 外派单任岗字段配置："1" 派出（主任职），"2" 拟派入，"3" 实际派入
 */
public class PosPatternConfig {

    /**
     * Being an ImmutableMap, the table cannot change at run time, and an unknown key returns null
     * from get.
     */
    public static final Map<String, PosPatternConfigBean> CONFIG = ImmutableMap.of(
            "1", new PosPatternConfigBean("outradiogroupfield", "jobout", "deptout", "standardposout", "positionout"),
            "2", new PosPatternConfigBean("planradiogroupfield", "planjob", "plandepin", "planstandardposin", "planpositionin"),
            "3", new PosPatternConfigBean("inradiogroupfield", "jobin", "deptin", "standardposin", "positionin"));
}
