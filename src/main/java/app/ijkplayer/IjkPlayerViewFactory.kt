package app.ijkplayer

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Factory used to create ijk PlatformViews. Each created view is registered
 * with the plugin under its viewId.
 */
class IjkPlayerViewFactory(
    private val context: Context,
    private val plugin: LowLatencyVideoPlugin
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        LowLatencyVideoPlugin.debug("ijk factory create: viewId=$viewId")
        val view = IjkPlatformView(context, viewId, plugin)
        // Register before returning so the plugin can route calls by viewId. The player itself is
        // created later, on the first getView.
        plugin.registerIjkView(viewId, view)
        return view
    }
}
