/*
 * Stand-in for the Flutter engine: a method channel, which registers a handler for its name on
 * the messenger, or removes it with null.
 */
package r3;

public final class p {
    private final Messenger messenger;
    private final String name;

    public p(final Messenger messenger, final String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void b(final n_2 handler) {
        this.messenger.setHandler(this.name, handler);
    }
}
