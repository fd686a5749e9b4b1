// Stand-in for the host platform: the business exception shown to the user.
package kd.bos.exception;

/**
 * An unchecked business error carrying its message.
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
