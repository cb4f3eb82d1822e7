// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.db.tx;

/** A transaction scope. The store has no transactions, so a rollback mark has nothing to undo. */
public class TXHandle implements AutoCloseable {

    /**
     * This stub does nothing here, while on the platform the transaction is rolled back when the
     * handle closes.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
