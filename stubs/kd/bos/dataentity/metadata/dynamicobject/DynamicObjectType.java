// Stand-in for the Kingdee Cosmic platform's entity type: only the entity number and its properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType {

    private final String extendName;

    public DynamicObjectType(String extendName) {
        this.extendName = extendName;
    }

    /** 实体编码 */
    public String getExtendName() {
        return extendName;
    }

    /** 属性：本替身只描述基础资料属性，没有配置缺省值 */
    public Object getProperty(String name) {
        return new BasedataProp(name);
    }
}
