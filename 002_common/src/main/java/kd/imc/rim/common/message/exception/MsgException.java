package kd.imc.rim.common.message.exception;

import kd.imc.rim.common.constant.ErrorType;

/**
 * Business exception carrying a result code and a message; callers turn it into the standard
 * result JSON with getErrorCode and getErrorMsg. Without an explicit code it carries
 * ErrorType.FAIL.
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorMsg) {
        this(ErrorType.FAIL.getCode(), errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * With a cause, the code is always ErrorType.FAIL. In every constructor errorMsg is also the
     * exception message.
     */
    public MsgException(Throwable cause, String errorMsg) {
        super(errorMsg, cause);
        this.errorCode = ErrorType.FAIL.getCode();
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
