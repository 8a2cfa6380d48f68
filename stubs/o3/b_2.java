/*
 * Stand-in for the Flutter engine: the activity binding as a plugin receives it.
 */
package o3;

public interface b_2 {
}
