// Stand-in for the Flutter engine's embedding, which no reachable registry serves. It runs no Dart
// and has no codec: it is the Dart end of the channels, where the Dart side sends its calls and
// finds what the app invoked on it.
package io.flutter.plugin.common

class BinaryMessenger {

    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The calls that the app invoked on the Dart side, in order. */
    val invokedOnDart = mutableListOf<MethodCall>()

    /** The Dart side sends [call] on [channel]; with no handler there it is not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
