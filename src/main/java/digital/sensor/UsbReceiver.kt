package digital.sensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Tells Dart that a USB device or accessory was attached or detached, so that it can list the devices again. */
class UsbReceiver(private val plugin: DigitalSensorPlugin) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Sends the raw action string; the intent's device extra is not read.
    plugin.channel.invokeMethod("usbStatusChange", intent.action)
  }
}
