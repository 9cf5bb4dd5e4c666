package devices

import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * Stand-in for the renderer's part of a TextureView (a renderer: not rebuilt here): Robolectric
 * never makes a TextureView's surface available or draws into it, so this does, through its listener.
 */
object TextureRenderer {
    fun makeAvailable(view: TextureView, width: Int, height: Int) {
        val texture = SurfaceTexture(false)
        view.setSurfaceTexture(texture)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, width, height)
    }

    fun drawFrame(view: TextureView) {
        view.surfaceTextureListener!!.onSurfaceTextureUpdated(view.surfaceTexture!!)
    }
}
