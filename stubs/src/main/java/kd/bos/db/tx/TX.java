// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * This stub returns the same kind of handle as required(), while the platform opens a separate
     * new transaction here.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
