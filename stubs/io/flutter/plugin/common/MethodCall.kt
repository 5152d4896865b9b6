// Stand-in for the Flutter engine's embedding, which no reachable registry serves: just the members
// that MainActivity calls. Arguments are a map, as the Dart side sends them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
