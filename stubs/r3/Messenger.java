/*
 * Stand-in for the Flutter engine: the messenger that keeps each channel's handler and hands a
 * call sent on that channel to it, with a reply that the sender reads.
 */
package r3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import q3.n_2;

public final class Messenger {
    private final Map<String, r3.n_2> handlers = new ConcurrentHashMap<>();

    public void setHandler(final String channel, final r3.n_2 handler) {
        if (handler == null) {
            this.handlers.remove(channel);
        }
        else {
            this.handlers.put(channel, handler);
        }
    }

    public n_2 send(final String channel, final m_2 call) {
        final n_2 reply = new n_2();
        final r3.n_2 handler = this.handlers.get(channel);
        if (handler == null) {
            reply.error("missing_plugin", "No handler on " + channel + ".", null);
        }
        else {
            handler.onMethodCall(call, reply);
        }
        return reply;
    }
}
