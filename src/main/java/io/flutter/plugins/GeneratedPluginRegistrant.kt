package io.flutter.plugins

import app.ijkplayer.LowLatencyVideoPlugin
import draroren.DraroRenFlutterPlugin
import io.flutter.embedding.engine.FlutterEngine

/** Adds the app's plugins to the engine; the engine ignores a plugin class already added. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(DraroRenFlutterPlugin())
        flutterEngine.plugins.add(LowLatencyVideoPlugin())
    }
}
