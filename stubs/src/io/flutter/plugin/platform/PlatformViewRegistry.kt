package io.flutter.plugin.platform

import android.content.Context

/** Stand-in for Flutter's PlatformViewRegistry (the Flutter embedding is not served here). */
class PlatformViewRegistry(private val context: Context) {
    private val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }

    /** Creates a view of a registered type and takes its View, as Flutter does to embed it. */
    fun create(viewTypeId: String, viewId: Int, args: Any?): PlatformView? {
        val view = factories[viewTypeId]?.create(context, viewId, args) ?: return null
        view.getView()
        return view
    }
}
