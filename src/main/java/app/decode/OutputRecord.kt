package app.decode

/** Timing of a fully submitted access unit, matched to the next decoded frame in order. */
class OutputRecord(
    val pts90k: Long,
    val arrivalMs: Long,
    val handedOffMs: Long,
    val codecInMs: Long,
)
