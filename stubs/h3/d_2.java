/*
 * Stand-in for the Flutter engine: the activity binding, with the host activity and the
 * listeners that the engine hands each activity result to.
 */
package h3;

import android.app.Activity;

import java.util.HashSet;

import r3.r_2;

public final class d_2 implements o3.b_2 {
    public final Activity a;
    public final HashSet<r_2> c = new HashSet<>();

    public d_2(final Activity a) {
        this.a = a;
    }

    public void f(final r_2 listener) {
        this.c.remove(listener);
    }
}
