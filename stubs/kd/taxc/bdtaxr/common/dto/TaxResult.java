/** Replacement of the shared tax library's TaxResult: the success flag, message and data of a query result. */
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {

    private boolean success;

    private String message;

    private T data;

    private TaxResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(true, null, data);
    }

    public static <T> TaxResult<T> fail(String message) {
        return new TaxResult<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
