/*
 * Stand-in for the platform's business exception: unchecked, built from a message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
