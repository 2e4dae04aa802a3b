// Stand-in for Flutter's embedding API, which no registry serves here: only what the plug-in uses.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
  fun onAttachedToEngine(binding: FlutterPluginBinding)
  fun onDetachedFromEngine(binding: FlutterPluginBinding)

  /**
   * Only context and messenger here; Flutter's binding also carries the engine and registries.
   */
  class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
