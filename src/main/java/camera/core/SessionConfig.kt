package camera.core

/** The configuration of a camera session, as handed to [camera.video.VideoProfile.isConfigSupported]. */
class SessionConfig
