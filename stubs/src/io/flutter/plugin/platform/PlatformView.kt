package io.flutter.plugin.platform

import android.view.View

/** Stand-in for Flutter's PlatformView (the Flutter embedding is not served here). */
interface PlatformView {
    fun getView(): View

    fun dispose()
}
