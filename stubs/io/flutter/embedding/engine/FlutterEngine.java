// Stand-in for the Flutter engine (no registry serves it): it holds the messenger that joins the
// app's channels to the Dart side, and the plugins added to it, which destroy detaches.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /**
     * Only detaches the plugins here; Flutter's destroy also releases the native engine and its
     * Dart executor.
     */
    public void destroy() {
        plugins.removeAll();
    }
}
