/*
 * Robolectric tests that act as Dart toward the plug-in on the phone that givePhone sets up, and
 * check its answers, device lists, USB notices, streamed bytes and start and stop errors.
 */
package digital.sensor

import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DigitalSensorPluginTest {
  /**
   * JUnit builds a new instance per test, so each test gets fresh devices and a newly attached
   * plug-in.
   */
  private val dart = Dart().apply { givePhone(); attach() }

  @Test
  fun answersPlatformVersionAndUnknownMethodUntilDetached() {
    assertEquals("Android 15", dart.call("getPlatformVersion"))
    assertEquals("notImplemented", dart.call("getBatteryLevel"))
    dart.detach()
    assertNull(dart.messenger.handlers["digital_sensor"])
  }

  @Test
  fun listsOneSensorDevicePerProductName() {
    // Adds a second mic with the same product name; only the first, id 3, is expected in the list.
    givePhone(audioInput(4, AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in mic", "back"))
    val formats = """"sampleRates":[48000,44100],"supportedFormats":[1,2,3]}"""
    // The USB input comes first, with type 1 and the USB manager's manufacturer; the mic has type
    // 0 and no USB names.
    assertEquals(listOf(
      """{"id":"7","name":"$USB_PRODUCT","manufacturer":"Sensor Works","productName":"$USB_PRODUCT","type":1,""" +
        """"channelCount":1,"address":"card=1;device=0","usbNames":["$USB_PRODUCT"],$formats""",
      """{"id":"3","name":"Built-in mic","manufacturer":"","productName":"Built-in mic","type":0,""" +
        """"channelCount":1,"address":"bottom","usbNames":[],$formats"""), dart.call("getDigitalSensorDevice"))
  }

  @Test
  fun listsAllAudioInputsAndUsbDevices() {
    val audio = "Channels: [1], Encoding: [2], Product:"
    // Types 11 and 15 are Android's TYPE_USB_DEVICE and TYPE_BUILTIN_MIC; spacing and separators
    // must match exactly.
    assertEquals("Audio: Addr: card=1;device=0, $audio $USB_PRODUCT, Rates: [48000,44100], Type: 11,Descriptors: [] ;\n\n" +
      "Audio: Addr: bottom, $audio Built-in mic, Rates: [48000,44100], Type: 15,Descriptors: [] ;\n\nUSB: $USB_SENSOR\n;\n\n",
      dart.call("getAllAudioInputAndUsbDevices"))
  }

  @Test
  fun tellsDartOfEachUsbChangeAfterListing() {
    // Listing twice must still give exactly one notice per USB change.
    dart.call("getDigitalSensorDevice")
    dart.call("getDigitalSensorDevice")
    connectUsb(false)
    connectUsb(true)
    // Every sent entry is a MethodCall here because listen() is never called.
    val told = dart.messenger.sent.map { (it.second as MethodCall).let { call -> "${call.method} ${call.arguments}" } }
    assertEquals(listOf("usbStatusChange ${UsbManager.ACTION_USB_DEVICE_DETACHED}",
      "usbStatusChange ${UsbManager.ACTION_USB_DEVICE_ATTACHED}"), told)
  }

  @Test
  fun streamsRecordedBytesInOrderUntilStopped() {
    dart.listen()
    repeat(2) {
      // Clears earlier events so samples() holds only this round's bytes.
      dart.messenger.sent.clear()
      assertEquals(true, dart.call("startSample", SAMPLE_ARGS))
      waitFor { dart.samples().size >= 200_000 }
      // The recorder must read from the device whose id startSample got.
      assertEquals(7, recording?.preferredDevice?.id)
      // toByte wraps, so item 300 is expected as 44.
      assertEquals(List(200_000) { it.toByte() }, dart.samples().take(200_000))
      assertEquals(true, dart.call("stopSample"))
      val running = Thread.getAllStackTraces().values.flatMap { it.toList() }.map { it.className }
      // stopSample must have ended both threads before it answers.
      assertTrue(running.none { it == PollTask::class.java.name || it == RecordTask::class.java.name })
    }
  }

  @Test
  fun startAndStopAnswerTheirErrors() {
    assertEquals("error Invalid argument ", dart.call("startSample", SAMPLE_ARGS + ("id" to "abc")))
    assertEquals("error Sample not started", dart.call("stopSample"))
    assertEquals("error Sample start failed", dart.call("startSample", SAMPLE_ARGS + ("format" to 2)))
    dart.call("startSample", SAMPLE_ARGS)
    assertEquals("error Sample already started", dart.call("startSample", SAMPLE_ARGS))
    dart.call("stopSample")
  }
}
