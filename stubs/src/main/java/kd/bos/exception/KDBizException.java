// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.exception;

/** Business error shown to the user; code "bos.biz". */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message));
    }
}
