// Stand-in for the Kingdee Cosmic platform's operation service: runs the operation plug-in put in place for an operation key.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    private static final Map<String, BiFunction<String, Object[], List<IOperateInfo>>> PLUG_INS = new ConcurrentHashMap<>();

    /** 放置某操作的插件：入参 (实体编码, 主键)，返回错误信息；null 表示移除（测试用） */
    public static void setOperationPlugIn(String operationKey, BiFunction<String, Object[], List<IOperateInfo>> plugIn) {
        if (plugIn == null) {
            PLUG_INS.remove(operationKey);
        } else {
            PLUG_INS.put(operationKey, plugIn);
        }
    }

    /** 执行操作：没有插件时无错误；每个主键都计入操作的单据 */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        OperationResult result = new OperationResult();
        BiFunction<String, Object[], List<IOperateInfo>> plugIn = PLUG_INS.get(operationKey);
        List<IOperateInfo> infos = plugIn == null ? null : plugIn.apply(entityNumber, pkIds);
        if (infos != null) {
            result.getAllErrorOrValidateInfo().addAll(infos);
        }
        // Every pk goes into billNos even when the plug-in reported errors for it; option is
        // ignored.
        for (Object pkId : pkIds) {
            result.getBillNos().put(pkId, String.valueOf(pkId));
        }
        return result;
    }
}
