/** Replacement of the shared tax library's TaxResult: the success flag and data of a query result. */
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {

    private boolean success;

    private T data;

    private TaxResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(true, data);
    }

    public static <T> TaxResult<T> fail() {
        return new TaxResult<>(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
