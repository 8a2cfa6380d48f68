/*
 * Stand-in for the Flutter engine: what the engine hands a plugin it attaches, the application
 * context and the messenger that carries channel calls.
 */
package n3;

import android.content.Context;

import r3.Messenger;

public final class b_2 {
    public final Context a;
    public final Messenger c;

    public b_2(final Context a, final Messenger c) {
        this.a = a;
        this.c = c;
    }
}
