/** Stand-in for the kd.bos platform's TX: opens transaction scopes (plain handles here). */
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
