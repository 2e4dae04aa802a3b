// Stand-in for Flutter's embedding API: only what the plug-in uses.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    messenger.handlers[name] = handler
  }

  /**
   * Only records the call, unlike Flutter, which encodes and sends it.
   */
  fun invokeMethod(method: String, arguments: Any?) {
    messenger.sent.add(name to MethodCall(method, arguments))
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }
}
