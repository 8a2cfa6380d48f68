/*
 * Stand-in for the Flutter engine: the reply to one channel call. It keeps the success value or
 * the error code and message for the sender.
 */
package q3;

public final class n_2 implements r3.o_2 {
    public volatile boolean done;
    public Object value;
    public String code;
    public String message;

    public void success(final Object value) {
        this.value = value;
        this.done = true;
    }

    public void error(final String code, final String message, final Object details) {
        this.code = code;
        this.message = message;
        this.done = true;
    }
}
