package media

/** The feature a [camera.video.VideoProfile] belongs to. */
enum class VideoFeature {
    DYNAMIC_RANGE,
    FPS_RANGE,
    VIDEO_STABILIZATION,
    IMAGE_FORMAT,
    RECORDING_QUALITY
}
