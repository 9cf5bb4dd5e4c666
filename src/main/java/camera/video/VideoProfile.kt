package camera.video

import camera.core.DynamicRange
import camera.core.SessionConfig
import camera.internal.CameraInfoInternal
import camera.mode.Quality
import media.DefaultProfile
import media.Fps60Profile
import media.Hlg10Profile
import media.PreviewProfile
import media.VideoFeature

/**
 * Base class of the video profiles.
 *
 * Each profile belongs to a [VideoFeature].
 */
abstract class VideoProfile {

    /**
     * Returns the feature this profile belongs to.
     *
     *
     * See [VideoFeature].
     */
    abstract val feature: VideoFeature

    /**
     * Get the index corresponding to the [VideoFeature] of this profile.
     *
     * @see toIndex
     */
    private fun computeQualityIndex(): Int {
        return toIndex(feature)
    }

    /** @return The index of [feature], computed on first access.  */
    val qualityIndex: Int by lazy { computeQualityIndex() }

    /**
     * Whether the profile's configuration is supported.
     *
     * @return `true` unless a subclass decides otherwise.
     */
    open fun isConfigSupported(
            cameraInfoInternal: CameraInfoInternal,
            sessionConfig: SessionConfig
    ): Boolean {
        return true
    }

    /**
     * Gets the index corresponding to a specific [VideoFeature].
     */
    fun toIndex(videoFeature: VideoFeature): Int {
        // There is no else branch, so every VideoFeature must be listed; a new feature will not
        // compile until it gets an index here.
        return when (videoFeature) {
            VideoFeature.DYNAMIC_RANGE -> 0
            VideoFeature.FPS_RANGE -> 1
            VideoFeature.VIDEO_STABILIZATION -> 2
            VideoFeature.IMAGE_FORMAT -> 3
            VideoFeature.RECORDING_QUALITY -> 4
        }
    }

    /**
     * These shared instances are created once, when the companion is first accessed.
     */
    companion object {
        val hlg10Profile: VideoProfile = Hlg10Profile(DynamicRange.HLG_10_BIT)
        val fps60Profile: VideoProfile = Fps60Profile(60, 60)
        val previewProfile: VideoProfile = PreviewProfile(Quality.PREVIEW)
        val defaultProfile: VideoProfile = DefaultProfile(1)
    }
}
