/*
 * Builds and reads the result maps keyed by success, message and data. success(data) builds on
 * success() and adds data, while fail(msg) sets success false and adds the message, so neither
 * path sets both data and message.
 */
package kd.hr.ham.common.dispatch.utils;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 结果集：success 是否成功，message 失败信息，data 数据
 */
public class HamResultUtils {

    private static final String SUCCESS = "success";

    private static final String MESSAGE = "message";

    private static final String DATA = "data";

    public static Map<String, Object> success() {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put(SUCCESS, Boolean.TRUE);
        return result;
    }

    public static Map<String, Object> success(Object data) {
        Map<String, Object> result = success();
        result.put(DATA, data);
        return result;
    }

    public static Map<String, Object> fail(String msg) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put(SUCCESS, Boolean.FALSE);
        result.put(MESSAGE, msg);
        return result;
    }

    public static boolean isSuccess(Map<String, Object> result) {
        // A null map, a missing key or a string "true" all count as failure, because only
        // Boolean.TRUE matches.
        return result != null && Boolean.TRUE.equals(result.get(SUCCESS));
    }
}
