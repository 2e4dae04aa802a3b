// Stand-in for Flutter's embedding API: only what the plug-in uses; the host listens through the handler.
package io.flutter.plugin.common

class StandardMessageCodec {
  companion object {
    val INSTANCE = StandardMessageCodec()
  }
}

class StandardMethodCodec(messageCodec: StandardMessageCodec)

/**
 * codec and taskQueue are ignored here, unlike Flutter.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String,
                   codec: StandardMethodCodec, taskQueue: Any?) {
  fun setStreamHandler(handler: StreamHandler?) {
    messenger.handlers[name] = handler
  }

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink?)
    fun onCancel(arguments: Any?)
  }

  /**
   * Only success here; Flutter's EventSink also has error and endOfStream.
   */
  interface EventSink {
    fun success(event: Any?)
  }
}
