/*
 * Stand-in for the Flutter engine: the handler of a method channel's calls.
 */
package r3;

public interface n_2 {
    void onMethodCall(m_2 call, o_2 result);
}
