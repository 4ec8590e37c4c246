/*
 * Builds the request parameters for the personnel-change overlap check and turns its results into
 * blocking messages. getCheckParam maps each CrossValidateParamDto to a three-key map, and
 * getCheckParamList does this for a whole list. checkPerChgCrossValidateResult tells whether a
 * call succeeded. Both message builders end in buildErrorMsg, which reads the prompt text through
 * PromptUtil and fills in the person's name and the bill number.
 */
package kd.hr.ham.business.domain.status.util;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.ham.business.domain.status.dto.CrossValidateMsg;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.util.PromptUtil;
import kd.hr.ham.common.dispatch.enums.CrossActionEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 人员异动重叠校验工具
 */
public class PersonChangeUtils {

    private static final String MSG_TYPE_ERROR = "error";

    /** 重叠校验请求参数：单据id、任职经历id、人员姓名 */
    public static Map<String, Object> getCheckParam(CrossValidateParamDto param) {
        Map<String, Object> checkParam = Maps.newHashMapWithExpectedSize(3);
        checkParam.put("billId", param.getBillId());
        String depEmpId = param.getDepEmpId();
        // An empty depEmpId is sent as null; a non-numeric one makes Long.valueOf throw
        // NumberFormatException.
        checkParam.put("depEmpId", HRStringUtils.isEmpty(depEmpId) ? null : Long.valueOf(depEmpId));
        checkParam.put("personName", param.getPersonName());
        return checkParam;
    }

    public static List<Map<String, Object>> getCheckParamList(List<CrossValidateParamDto> params) {
        return params.stream().map(PersonChangeUtils::getCheckParam).collect(Collectors.toList());
    }

    /** 重叠校验调用是否成功 */
    public static boolean checkPerChgCrossValidateResult(Map<String, Object> perChgResult) {
        // Only a Boolean TRUE under success counts; a missing key, false, or the string "true" all
        // give false.
        return perChgResult != null && Boolean.TRUE.equals(perChgResult.get("success"));
    }

    /** 离职、退休、再入职、转正等在途异动：阻断 */
    public static CrossValidateMsg dispatchGetCrossValidateMsg(String personName, Map<String, Object> validateResult,
                                                               Long prompId, CrossActionEnum action) {
        return buildErrorMsg(personName, validateResult, prompId);
    }

    /** 其他在途异动：阻断 */
    public static CrossValidateMsg commonCrossValidateMsg(String personName, Map<String, Object> validateResult) {
        return buildErrorMsg(personName, validateResult, CrossActionEnum.OTHER.getPrompId());
    }

    /** 提示语：{0} 人员姓名，{1} 在途单据编号；缺少提示语时没有提示信息 */
    private static CrossValidateMsg buildErrorMsg(String personName, Map<String, Object> validateResult, Long prompId) {
        String prompt = PromptUtil.getPromptById(prompId);
        CrossValidateMsg msg = new CrossValidateMsg();
        msg.setMsgType(MSG_TYPE_ERROR);
        // Without a prompt the message still has type error but carries no text.
        if (prompt != null) {
            // A missing billNo becomes the text null through String.valueOf. For example, the
            // prompt "{0} has bill {1} in progress" with name P1 and billNo D001 gives "P1 has
            // bill D001 in progress". MessageFormat treats single quotes in the prompt as escapes.
            msg.setMsgInfo(MessageFormat.format(prompt, personName, String.valueOf(validateResult.get("billNo"))));
        }
        return msg;
    }
}
