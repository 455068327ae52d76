// Stand-in for the Flutter engine's plugin registry: add attaches the plugin to the engine, removeAll
// detaches every plugin added.
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> added = new ArrayList<>();

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    /**
     * No duplicate check: Flutter skips a plugin whose class is already added.
     */
    public void add(FlutterPlugin plugin) {
        added.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void removeAll() {
        for (FlutterPlugin plugin : added) {
            plugin.onDetachedFromEngine(binding);
        }
        added.clear();
    }
}
