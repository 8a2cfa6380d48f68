/*
 * Stand-in for the Flutter engine: a plugin that the engine tells about the host activity.
 */
package o3;

public interface a_2 {
    void onAttachedToActivity(b_2 binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(b_2 binding);

    void onDetachedFromActivity();
}
