/*
 * Stand-in for the Flutter engine: the result of a method call, as a handler receives it.
 */
package r3;

public interface o_2 {
}
