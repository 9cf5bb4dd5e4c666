package media

import camera.core.DynamicRange
import camera.mode.Quality
import camera.video.VideoProfile

/** A profile asking for a dynamic range. */
class Hlg10Profile(val dynamicRange: DynamicRange) : VideoProfile() {
    override val feature: VideoFeature = VideoFeature.DYNAMIC_RANGE
}

/** A profile asking for a frame-rate range, in frames per second. */
class Fps60Profile(val minFps: Int, val maxFps: Int) : VideoProfile() {
    override val feature: VideoFeature = VideoFeature.FPS_RANGE
}

/** A profile asking for a preview stabilization mode. */
class PreviewProfile(val stabilizationMode: Quality) : VideoProfile() {
    override val feature: VideoFeature = VideoFeature.VIDEO_STABILIZATION
}

/** A profile asking for an output image format id. */
class DefaultProfile(val imageFormat: Int) : VideoProfile() {
    override val feature: VideoFeature = VideoFeature.IMAGE_FORMAT
}
