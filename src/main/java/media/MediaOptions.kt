/*
 * Holds settings for the visual media picker, with defaults taken from the picker contracts:
 * images and video, the photos tab, and the picker's maximum item count. The nested Builder
 * mirrors these fields. Only mediaType has a chainable setter, and the other fields are set
 * directly. build copies each value into a new MediaOptions.
 */
package media

import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia

class MediaOptions {
    var mediaType: PickVisualMedia.VisualMediaType = PickVisualMedia.ImageAndVideo
    var autoplay = false
    var muted = false
    var duration: Long = 0

    // Never stored: always reads back as null
    var subtitle: PickVisualMedia.MediaCapabilities?
        get() = null
        set(value) {
        }

    /**
     * Defaults to the largest number of items the multi-item picker allows.
     */
    var quality: Int = PickMultipleVisualMedia.getMaxItems()
    var format: PickVisualMedia.DefaultTab = PickVisualMedia.DefaultTab.PhotosTab

    class Builder {
        @JvmField
        var mediaType: PickVisualMedia.VisualMediaType = PickVisualMedia.ImageAndVideo
        @JvmField
        var autoplay = false
        @JvmField
        var muted = false
        @JvmField
        var duration: Long = 0
        @JvmField
        var quality: Int = PickMultipleVisualMedia.getMaxItems()
        @JvmField
        var format: PickVisualMedia.DefaultTab = PickVisualMedia.DefaultTab.PhotosTab

        fun withMediaType(mediaType: PickVisualMedia.VisualMediaType): Builder {
            this.mediaType = mediaType
            return this
        }

        /**
         * Each call returns a fresh instance, so later changes to the Builder don't alter options
         * already built.
         */
        fun build(): MediaOptions {
            val options = MediaOptions()
            options.mediaType = this.mediaType
            options.quality = this.quality
            options.autoplay = this.autoplay
            options.format = this.format
            options.muted = this.muted
            options.duration = this.duration
            // This assignment has no effect, because the subtitle setter discards its value.
            options.subtitle = null
            return options
        }
    }
}
