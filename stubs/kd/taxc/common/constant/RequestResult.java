/** Replacement of the shared tax library's RequestResult: the result bean (success flag, message, data) of a service call. */
package kd.taxc.common.constant;

public class RequestResult {

    private boolean success;

    private String message;

    private Object data;

    private RequestResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static RequestResult success(Object data) {
        return new RequestResult(true, null, data);
    }

    public static RequestResult fail(String message) {
        return new RequestResult(false, message, null);
    }

    /**
     * A failure carrying the message of the exception, or its class name when it has none.
     */
    public static RequestResult ex(Throwable e) {
        return fail(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
