package camera.core

/** The dynamic ranges a video profile can ask for. */
enum class DynamicRange {
    HLG_10_BIT
}
