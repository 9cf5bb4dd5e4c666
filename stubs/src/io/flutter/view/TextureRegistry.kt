package io.flutter.view

import android.graphics.SurfaceTexture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Stand-in for Flutter's TextureRegistry (the Flutter embedding is not served here): each entry is
 * a real SurfaceTexture, kept in [textures] until released.
 */
class TextureRegistry {
    private val nextId = AtomicLong()
    val textures = ConcurrentHashMap<Long, SurfaceTextureEntry>()

    fun createSurfaceTexture(): SurfaceTextureEntry =
        SurfaceTextureEntry(nextId.getAndIncrement(), SurfaceTexture(false)).also { textures[it.id()] = it }

    inner class SurfaceTextureEntry(private val id: Long, private val texture: SurfaceTexture) {
        fun id(): Long = id

        fun surfaceTexture(): SurfaceTexture = texture

        fun release() {
            if (textures.remove(id) != null) texture.release()
        }
    }
}
