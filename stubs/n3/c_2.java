/*
 * Stand-in for the Flutter engine: a plugin that the engine attaches and detaches.
 */
package n3;

public interface c_2 {
    void onAttachedToEngine(b_2 binding);

    void onDetachedFromEngine(b_2 binding);
}
