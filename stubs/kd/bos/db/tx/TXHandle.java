/** Stand-in for the kd.bos platform's TXHandle: a transaction scope; here plain (statements commit as they run). */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    /**
     * Nothing to undo: the stand-in's statements commit as they run.
     */
    public void markRollback() {
        // plain stand-in
    }

    @Override
    public void close() {
        // nothing is held open: the stand-in's statements commit as they run
    }
}
