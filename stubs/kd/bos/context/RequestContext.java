// Stand-in for the Kingdee Cosmic platform's request context: the current user of the running request.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private volatile long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** 切换当前用户（示例与测试用） */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
