package digital.sensor

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.*
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

/** The start: does the Flutter engine's and Dart's part for the real plug-in, and prints each call with its answer. */
@RunWith(RobolectricTestRunner::class)
class DigitalSensorExample {
  @Test
  fun run() {
    val dart = Dart()
    givePhone()
    dart.attach()
    // Listening before startSample matters: PollTask drops bytes it takes while the event sink is
    // null.
    dart.listen()
    for (method in listOf("getPlatformVersion", "getDigitalSensorDevice", "getAllAudioInputAndUsbDevices")) {
      println("$method -> ${dart.call(method)}")
    }
    println("startSample -> ${dart.call("startSample", SAMPLE_ARGS)}")
    // Gives up after five seconds; 64 bytes leave eight to show.
    waitFor { dart.samples().size >= 64 }
    val samples = dart.samples()
    println("digital_data -> ${samples.size} bytes so far, starting ${samples.take(8)}")
    println("stopSample -> ${dart.call("stopSample")}")
    connectUsb(true)
    connectUsb(false)
    // Only method calls go to "digital_sensor"; sample events are under "digital_data".
    dart.messenger.sent.filter { it.first == "digital_sensor" }
      .forEach { (_, call) -> call as MethodCall; println("Dart is told: ${call.method} ${call.arguments}") }
    dart.detach()
  }
}

/**
 * Shared by the USB device and the USB audio input; the listing pairs them under it.
 */
const val USB_PRODUCT = "Digital Sensor USB Audio Interface 2"
/**
 * "id" is the USB input's id 7 from givePhone; a non-numeric id is refused.
 */
val SAMPLE_ARGS = mapOf("frequency" to 48000, "format" to 1, "chs" to 1, "id" to "7")
val USB_SENSOR: UsbDevice by lazy {
  UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 1, 0, 0, "Sensor Works", USB_PRODUCT, "1.0", arrayOf(), null,
    false, false, false, false, false).build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
}

/** Dart's side of the channels, on the stand-in messenger, with the real plug-in attached to it. */
class Dart {
  val messenger = BinaryMessenger()
  private val plugin = DigitalSensorPlugin()
  private val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)

  fun attach() = plugin.onAttachedToEngine(binding)

  fun detach() = plugin.onDetachedFromEngine(binding)

  /** Calls [method] on "digital_sensor": the value answered, "error CODE", or "notImplemented". */
  fun call(method: String, arguments: Any? = null): Any? {
    var answer: Any? = "no answer"
    (messenger.handlers["digital_sensor"] as MethodChannel.MethodCallHandler)
      .onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
        override fun notImplemented() { answer = "notImplemented" }
      })
    return answer
  }

  fun listen() = (messenger.handlers["digital_data"] as EventChannel.StreamHandler)
    .onListen(null, object : EventChannel.EventSink {
      override fun success(event: Any?) { messenger.sent.add("digital_data" to event) }
    })

  /** All the bytes received on "digital_data" so far, in order. */
  fun samples(): List<Byte> = messenger.sent.filter { it.first == "digital_data" }.flatMap { (it.second as ByteArray).toList() }
}

/** A USB audio input and a built-in mic (and [moreInputs]), the USB sensor attached, and a sound source giving 0, 1, 2, ... */
fun givePhone(vararg moreInputs: AudioDeviceInfo) {
  val app = RuntimeEnvironment.getApplication()
  shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(listOf(
    audioInput(7, AudioDeviceInfo.TYPE_USB_DEVICE, USB_PRODUCT, "card=1;device=0"),
    audioInput(3, AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in mic", "bottom")) + moreInputs)
  // true grants permission to the device.
  shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(USB_SENSOR, true)
  ShadowAudioRecord.setSourceProvider {
    recording = it
    object : ShadowAudioRecord.AudioRecordSource {
      /**
       * Each AudioRecord gets a new source, so every recording counts from 0.
       */
      var next = 0

      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // Slows each read so the record thread does not spin flat out.
        Thread.sleep(2)
        // Bytes wrap every 256: the 300th value, 299, is stored as 43.
        for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = (next++).toByte()
        return sizeInBytes
      }
    }
  }
}

/** The AudioRecord that last read from the sound source. */
var recording: AudioRecord? = null

fun audioInput(id: Int, type: Int, productName: String, address: String): AudioDeviceInfo {
  // Every input shares this profile: 16-bit PCM, mono, at 44100 or 48000 Hz.
  val profile = AudioProfile(AudioFormat.ENCODING_PCM_16BIT, intArrayOf(44100, 48000),
    intArrayOf(AudioFormat.CHANNEL_IN_MONO), intArrayOf(), AudioProfile.AUDIO_ENCAPSULATION_TYPE_NONE)
  // AudioDevicePort wants the internal device type, hence the conversion from the public TYPE_
  // constant.
  return AudioDeviceInfo(construct("android.media.AudioDevicePort", construct("android.media.AudioHandle", id),
    productName, listOf(profile), arrayOf<AudioGain>(), AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type),
    address, intArrayOf(), intArrayOf(), listOf<AudioDescriptor>()) as AudioDevicePort)
}

/** Calls the hidden constructor of [className] that takes as many arguments as given. */
fun construct(className: String, vararg arguments: Any?): Any = Class.forName(className).declaredConstructors
  .first { it.parameterCount == arguments.size }.apply { isAccessible = true }.newInstance(*arguments)

/** Plugs the USB sensor in or out, with the broadcast that Android sends, and lets the main looper deliver it. */
fun connectUsb(attached: Boolean) {
  val app = RuntimeEnvironment.getApplication()
  val usbManager = shadowOf(app.getSystemService(UsbManager::class.java))
  if (attached) usbManager.addOrUpdateUsbDevice(USB_SENSOR, true) else usbManager.removeUsbDevice(USB_SENSOR)
  val action = if (attached) UsbManager.ACTION_USB_DEVICE_ATTACHED else UsbManager.ACTION_USB_DEVICE_DETACHED
  app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, USB_SENSOR))
  shadowOf(Looper.getMainLooper()).idle()
}

/** Lets the main looper run what the plug-in's threads post to it until [done], for five seconds at most. */
fun waitFor(done: () -> Boolean) {
  // On timeout it returns quietly; the caller's checks then fail.
  val end = System.currentTimeMillis() + 5000
  while (!done() && System.currentTimeMillis() < end) {
    Thread.sleep(10)
    // Posted events run only when the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
  }
}
