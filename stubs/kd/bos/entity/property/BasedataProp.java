// Stand-in for the Kingdee Cosmic platform's base-data property: its name, and no default value configured.
package kd.bos.entity.property;

public class BasedataProp {

    private final String name;

    public BasedataProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** 缺省值：本替身的实体元数据不配置缺省值 */
    public DefValue getDefValue2() {
        return null;
    }

    public interface DefValue {
        String getFuncParameter();
    }
}
