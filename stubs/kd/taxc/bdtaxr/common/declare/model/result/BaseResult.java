/** Replacement of the shared tax library's BaseResult: the result bean (success flag, message, data) of a declare call. */
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult {

    private boolean success;

    private String message;

    private Object data;

    private BaseResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static BaseResult ok(Object data) {
        return new BaseResult(true, null, data);
    }

    public static BaseResult fail(String message) {
        return new BaseResult(false, message, null);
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
