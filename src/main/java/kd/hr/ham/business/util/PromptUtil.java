/*
 * Reads prompt text from hbss_prompt by id.
 */
package kd.hr.ham.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 提示语（hbss_prompt）
 */
public class PromptUtil {

    /** 提示语内容，无此提示语或内容为空时返回 null */
    public static String getPromptById(Long promptId) {
        if (promptId == null) {
            return null;
        }
        // Only the content field is loaded. Blank content is treated like a missing row, so
        // callers see null in both cases.
        DynamicObject prompt = new HRBaseServiceHelper("hbss_prompt").queryOne("content", promptId);
        if (prompt == null || HRStringUtils.isEmpty(prompt.getString("content"))) {
            return null;
        }
        return prompt.getString("content");
    }
}
