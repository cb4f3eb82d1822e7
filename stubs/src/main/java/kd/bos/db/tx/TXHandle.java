// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.db.tx;

/** A transaction scope. The store has no transactions: the scope only records a rollback mark. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
