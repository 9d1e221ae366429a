/** Stand-in for the kd.bos platform's PermResult: the outcome of a permission operation with its message. */
package kd.bos.permission.model;

public class PermResult {

    private final boolean ok;

    private final String msg;

    public PermResult(boolean ok, String msg) {
        this.ok = ok;
        this.msg = msg;
    }

    public boolean isOk() {
        return ok;
    }
}
