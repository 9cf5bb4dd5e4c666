package camera.mode

/** Preview stabilization modes. */
enum class Quality {
    PREVIEW
}
