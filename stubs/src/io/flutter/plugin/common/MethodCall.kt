package io.flutter.plugin.common

/** Stand-in for Flutter's MethodCall (the Flutter embedding is not served here). */
class MethodCall(val method: String, val arguments: Any?) {
    /** The value under key in the arguments map, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?

    override fun toString() = "$method $arguments"
}
