// Stand-in for the Kingdee Cosmic platform's entity type: the entity number, and its properties by name with the defaults its design gives them.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType {

    /** 实体设计里属性的缺省值：实体编码.属性 -> 缺省值的函数参数（JSON，带 id），由元数据给出 */
    private static final Map<String, String> DEF_FUNC_PARAMETERS = new ConcurrentHashMap<>();

    private final String extendName;

    public DynamicObjectType(String extendName) {
        this.extendName = extendName;
    }

    /** 设置实体设计里属性的缺省值，如 {"id":503} */
    public static void setDefFuncParameter(String entityNumber, String property, String funcParameter) {
        DEF_FUNC_PARAMETERS.put(entityNumber + "." + property, funcParameter);
    }

    /** 实体编码 */
    public String getExtendName() {
        return extendName;
    }

    /** 属性：本替身只描述基础资料属性及其缺省值 */
    public Object getProperty(String name) {
        return new BasedataProp(name, DEF_FUNC_PARAMETERS.get(extendName + "." + name));
    }
}
