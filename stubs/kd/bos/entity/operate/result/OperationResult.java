// Stand-in for the Kingdee Cosmic platform's operation result: the errors raised and the rows operated on.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Unlike the platform class, this stub has no success flag or success id list; only errors and
 * bill numbers.
 */
public class OperationResult {

    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    private final Map<Object, String> billNos = new LinkedHashMap<>();

    private boolean showMessage = true;

    /** 全部错误及校验信息（可直接追加） */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** 操作的单据：主键 -> 主键文本（可直接追加） */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** 全部信息的文本，无信息时为空串 */
    public String getMessage() {
        return allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
