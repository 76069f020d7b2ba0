// Stand-in for the Kingdee Cosmic platform (kd.bos): handle of an inline transaction (nothing to roll back in the in-memory store).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
