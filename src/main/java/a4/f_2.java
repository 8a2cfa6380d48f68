/*
 * Fails the running call with the given message.
 */
package a4;

public final class f_2 {
    public static void g(final String message) {
        throw new IllegalStateException(message);
    }
}
