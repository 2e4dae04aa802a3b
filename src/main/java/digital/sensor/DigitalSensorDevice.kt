/*
 * Describes one input device and turns it, through toString, into the JSON object sent to Dart.
 */
package digital.sensor

import org.json.JSONArray
import org.json.JSONObject

class DigitalSensorDevice {
  var id = ""
  var name = ""
  var manufacturer = ""
  var productName = ""
  /**
   * Sent as its ordinal (Mic 0, USB 1, DigitalInput 2), so reordering SourceType changes what Dart
   * receives.
   */
  var type = SourceType.Mic
  var channelCount = 1
  var address = ""
  var usbNames = arrayListOf<String>()
  var sampleRates = intArrayOf()
  var supportedFormats = intArrayOf()

  /** The JSON object that Dart receives for this device. */
  override fun toString(): String = JSONObject()
    .put("id", id).put("name", name).put("manufacturer", manufacturer).put("productName", productName)
    .put("type", type.ordinal).put("channelCount", channelCount).put("address", address)
    .put("usbNames", JSONArray(usbNames)).put("sampleRates", JSONArray(sampleRates))
    .put("supportedFormats", JSONArray(supportedFormats)).toString()
}
