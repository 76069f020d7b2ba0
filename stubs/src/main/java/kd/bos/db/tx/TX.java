// Stand-in for the Kingdee Cosmic platform (kd.bos): transactions; the work runs inline (the in-memory store has no rollback).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
