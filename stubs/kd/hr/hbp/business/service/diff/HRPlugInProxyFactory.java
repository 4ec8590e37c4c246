// Stand-in for the HR base platform's extension plug-in factory: this deployment has no extension plug-ins.
package kd.hr.hbp.business.service.diff;

import java.util.Collections;

public class HRPlugInProxyFactory {

    /** 扩展点的插件代理；未部署扩展插件 */
    public static <T> HRPluginProxy<T> create(Object defaultImpl, Class<T> cls, String extPointName, Object filter) {
        return new HRPluginProxy<>(Collections.<T>emptyList());
    }
}
