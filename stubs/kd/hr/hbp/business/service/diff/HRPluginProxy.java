// Stand-in for the HR base platform's extension plug-in proxy: calls a function on each extension plug-in.
package kd.hr.hbp.business.service.diff;

import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final List<T> plugIns;

    HRPluginProxy(List<T> plugIns) {
        this.plugIns = plugIns;
    }

    /** 对每个扩展插件执行 fn，返回最后一个插件的结果；没有插件时为 null */
    public <R> Object callReplace(Function<T, R> fn) {
        Object result = null;
        for (T plugIn : plugIns) {
            result = fn.apply(plugIn);
        }
        return result;
    }
}
