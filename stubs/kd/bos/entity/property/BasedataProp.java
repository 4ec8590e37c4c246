// Stand-in for the Kingdee Cosmic platform's base-data property: its name, and the default value the entity's design gives it.
package kd.bos.entity.property;

public class BasedataProp {

    private final String name;

    private final String defFuncParameter;

    public BasedataProp(String name, String defFuncParameter) {
        this.name = name;
        this.defFuncParameter = defFuncParameter;
    }

    public String getName() {
        return name;
    }

    /** 缺省值：实体设计里配置的缺省值函数参数，未配置时为 null */
    public DefValue getDefValue2() {
        return defFuncParameter == null ? null : () -> defFuncParameter;
    }

    public interface DefValue {
        String getFuncParameter();
    }
}
