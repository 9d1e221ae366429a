/** Stand-in for the kd.bos platform's KDBizException: a business error carrying an ErrorCode. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode("KDBizException", message);
    }

    /**
     * The message is the error code's message, formatted with the arguments when there are any.
     */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 || errorCode.getMessage() == null ? errorCode.getMessage()
                : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
