package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.view.TextureRegistry

/**
 * Stand-in for Flutter's FlutterEngine (the Flutter embedding is not served here): no Dart VM; the
 * Dart side is played through [dartExecutor]'s messenger.
 */
class FlutterEngine(context: Context) {
    val renderer = TextureRegistry()
    val platformViewRegistry = PlatformViewRegistry(context)
    val dartExecutor = DartExecutor(BinaryMessenger(platformViewRegistry))
    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(
            context.applicationContext,
            dartExecutor.binaryMessenger,
            renderer,
            platformViewRegistry,
        )
    )

    fun destroy() = plugins.removeAll()
}

class DartExecutor(val binaryMessenger: BinaryMessenger)

/** The engine's plugins, one instance a class, as Flutter keeps them. */
class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

    /** Attaches the plugin, unless a plugin of its class is attached already. */
    fun add(plugin: FlutterPlugin) {
        if (plugins.containsKey(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
    }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

    fun removeAll() {
        plugins.values.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
