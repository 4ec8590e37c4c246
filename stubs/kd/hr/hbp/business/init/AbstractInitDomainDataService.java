// Stand-in for the HR base platform's initial-import service base: holds the imported rows and results, and sets a new row's init defaults.
package kd.hr.hbp.business.init;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.init.InitOutParam;

public abstract class AbstractInitDomainDataService {

    private final InitOutParam initOutParam = new InitOutParam();

    private Map<String, Object> infoWithMap;

    private Map<String, Object> infoWithDynamicObject;

    /** 校验导入数据，结果写入 getInitOutParam() */
    public abstract void validate();

    /** 保存导入数据，结果写入 getInitOutParam() */
    public abstract void save();

    /** 导入的数据（Excel 转换后的 Map 行，在 "data" 下） */
    public Map<String, Object> getInfoWithMap() {
        return infoWithMap;
    }

    public void setInfoWithMap(Map<String, Object> infoWithMap) {
        this.infoWithMap = infoWithMap;
    }

    /** 导入的数据（目标实体行，在 "data" 下） */
    public Map<String, Object> getInfoWithDynamicObject() {
        return infoWithDynamicObject;
    }

    public void setInfoWithDynamicObject(Map<String, Object> infoWithDynamicObject) {
        this.infoWithDynamicObject = infoWithDynamicObject;
    }

    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    /** 初始化数据的缺省值：无 id 时分配 id，初始化状态“已完成”，数据状态“生效” */
    public void setInitDefalutValue(List<DynamicObject> dataList) {
        for (DynamicObject row : dataList) {
            if (row.getLong("id") == 0L) {
                row.set("id", ORM.create().genLongId(row.getDynamicObjectType().getExtendName()));
            }
            row.set("initstatus", "2");
            row.set("datastatus", "1");
        }
    }
}
