/*
 * Stand-in for the engine's messenger, with no codec: the Dart side's send() hands a call to the
 * handler that the app set on that channel name, and the handler's reply goes back to the Dart
 * side's result. Calls that the app makes with MethodChannel.invokeMethod go to dartListener.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What the Dart side listens with: the channel name and the call. */
    var dartListener: ((String, MethodCall) -> Unit)? = null

    /** Sends a call from the Dart side; with no handler on the channel it is not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(call, result)
    }
}
