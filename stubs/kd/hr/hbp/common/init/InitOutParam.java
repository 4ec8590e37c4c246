// Stand-in for the HR base platform's initial-import results: one message per imported row id; an error is never turned back into a success.
package kd.hr.hbp.common.init;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitOutParam {

    private final Map<Long, InitOutMessage> data = new LinkedHashMap<>();

    /** 记录错误，覆盖同一行之前的结果 */
    public void addErrorMsg(Object id, String msg) {
        data.put(id instanceof Long ? (Long) id : Long.valueOf(String.valueOf(id)), new InitOutMessage(false, msg));
    }

    /** 记录成功；已有错误的行保持错误 */
    public void addSuccessMsg(Long id, String msg, String detail) {
        InitOutMessage old = data.get(id);
        if (old == null || old.getSuccess()) {
            data.put(id, new InitOutMessage(true, msg));
        }
    }

    /** 各行结果：中间表行 id -> 结果 */
    public Map<Long, InitOutMessage> getData() {
        return data;
    }
}
