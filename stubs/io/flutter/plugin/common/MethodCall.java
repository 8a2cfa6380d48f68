/*
 * Stand-in for the Flutter engine: a method call, its method name and its map of arguments.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(final String method, final Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(final String key) {
        return this.arguments == null ? null : (T)((Map<?, ?>)this.arguments).get(key);
    }
}
