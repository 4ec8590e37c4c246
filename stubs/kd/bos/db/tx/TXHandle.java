// Stand-in for the Kingdee Cosmic platform's transaction handle: remembers a rollback mark; the in-memory store has no real transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        this.rollback = true;
    }

    @Override
    public void close() {
        // 内存库无真实事务，关闭时无需提交或回滚
    }
}
