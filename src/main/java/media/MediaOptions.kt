package media

import d.c_2
import d.e_2

class MediaOptions {
    var mediaType: e_2.g_2 = e_2.c_2.a
    var autoplay = false
    var muted = false
    var duration: Long = 0

    // Never stored: always reads back as null
    var subtitle: e_2.e_3?
        get() = null
        set(value) {
        }

    var quality: Int = c_2.b.a()
    var format: e_2.b_2 = e_2.b_2.a_2.a

    class Builder {
        @JvmField
        var mediaType: e_2.g_2 = e_2.c_2.a
        @JvmField
        var autoplay = false
        @JvmField
        var muted = false
        @JvmField
        var duration: Long = 0
        @JvmField
        var quality: Int = c_2.b.a()
        @JvmField
        var format: e_2.b_2 = e_2.b_2.a_2.a

        fun withMediaType(mediaType: e_2.g_2): Builder {
            this.mediaType = mediaType
            return this
        }

        /**
         * Copies every builder field into a fresh MediaOptions, so later builder changes don't
         * touch options already built.
         */
        fun build(): MediaOptions {
            val options = MediaOptions()
            options.mediaType = this.mediaType
            options.quality = this.quality
            options.autoplay = this.autoplay
            options.format = this.format
            options.muted = this.muted
            options.duration = this.duration
            options.subtitle = null
            return options
        }
    }
}
