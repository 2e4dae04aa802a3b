// Stand-in for Flutter's embedding API: joins the channels to the host by name, with no message encoding.
package io.flutter.plugin.common

/**
 * A class of two lists here; Flutter's is an interface sending encoded bytes.
 */
class BinaryMessenger {
  /** What the plug-in set on each channel name: a MethodCallHandler or an EventChannel.StreamHandler. */
  val handlers = HashMap<String, Any?>()
  /** What was sent to Dart, as (channel name, message), in order. */
  val sent = ArrayList<Pair<String, Any?>>()
}
