package camera.internal

/** Information about a camera, handed in by the caller of [camera.video.VideoProfile.isConfigSupported]. */
interface CameraInfoInternal
