// Stand-in for the Kingdee Cosmic platform's operation message: the row it is about and its text.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
