package io.flutter.plugin.common

/** Stand-in for Flutter's StandardMessageCodec: the stand-in messenger passes objects unencoded. */
class StandardMessageCodec {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
