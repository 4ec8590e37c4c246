// Stand-in for the Kingdee Cosmic platform's transaction scopes: hands out plain transaction handles.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
