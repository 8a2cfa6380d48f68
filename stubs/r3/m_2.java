/*
 * Stand-in for the Flutter engine: a method call, its method name and its map of arguments.
 */
package r3;

import java.util.Map;

public final class m_2 {
    public final String a;
    private final Map<String, Object> arguments;

    public m_2(final String a, final Map<String, Object> arguments) {
        this.a = a;
        this.arguments = arguments;
    }

    public Object a(final String key) {
        return this.arguments == null ? null : this.arguments.get(key);
    }
}
