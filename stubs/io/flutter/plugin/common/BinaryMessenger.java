/*
 * Stand-in for the Flutter engine: the messenger that keeps each channel's handler and hands a
 * call sent on that channel to it, with a reply that keeps the success value or the error code
 * and message for the sender.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    public void setHandler(final String channel, final MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            this.handlers.remove(channel);
        }
        else {
            this.handlers.put(channel, handler);
        }
    }

    public Reply send(final String channel, final MethodCall call) {
        final Reply reply = new Reply();
        final MethodChannel.MethodCallHandler handler = this.handlers.get(channel);
        if (handler == null) {
            reply.error("missing_plugin", "No handler on " + channel + ".", null);
        }
        else {
            handler.onMethodCall(call, reply);
        }
        return reply;
    }

    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;

        public void success(final Object value) {
            this.value = value;
            this.done = true;
        }

        public void error(final String code, final String message, final Object details) {
            this.code = code;
            this.message = message;
            this.done = true;
        }
    }
}
