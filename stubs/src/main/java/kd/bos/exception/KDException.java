// Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
