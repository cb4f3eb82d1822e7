// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.exception;

/** Platform exception carrying an ErrorCode; the message is the code's message filled with args (String.format). */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(fill(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String fill(ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
