/*
 * Stand-in for the Flutter engine: the activity binding, with the host activity and the
 * listeners that the engine hands each activity result to.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashSet;

public final class ActivityPluginBinding {
    private final Activity activity;
    private final HashSet<PluginRegistry.ActivityResultListener> listeners = new HashSet<>();

    public ActivityPluginBinding(final Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void addActivityResultListener(final PluginRegistry.ActivityResultListener listener) {
        this.listeners.add(listener);
    }

    public void removeActivityResultListener(final PluginRegistry.ActivityResultListener listener) {
        this.listeners.remove(listener);
    }

    /** Hands an activity result to every listener, as the engine does. */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        for (final PluginRegistry.ActivityResultListener listener : new ArrayList<>(this.listeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
