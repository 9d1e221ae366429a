/** Stand-in for the kd.bos platform's PermResult: the outcome of a permission operation. */
package kd.bos.permission.model;

public class PermResult {

    private final boolean ok;

    public PermResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
