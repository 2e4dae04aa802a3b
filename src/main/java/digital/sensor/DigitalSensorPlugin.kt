/*
 * Exposes audio capture and device listing to Flutter through the "digital_sensor" method channel
 * and the "digital_data" event channel, whose sink is kept in eventSink. startSample builds a
 * SampleRecorder with a DataListener, starts a poll thread and a record thread, and opens an
 * AudioRecord on the requested input; stopSample tears these down and clears the shared
 * sampleBuffer. The flags isRecording and isPolling are set before their threads start and cleared
 * before those threads are joined. The listing methods read AudioManager inputs and UsbManager
 * devices, and the first getDigitalSensorDevice call also registers a USB attach/detach receiver.
 */
package digital.sensor

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec

/** DigitalSensorPlugin */
class DigitalSensorPlugin: FlutterPlugin, MethodCallHandler{
  internal lateinit var channel : MethodChannel
  private lateinit var eventChannel : EventChannel
  /**
   * Application context from onAttachedToEngine; null after detach, so system-service lookups in
   * the handlers need an attached engine.
   */
  private var context: Context? = null

  /**
   * True only between a successful startSample and the next stopSample; a failed start leaves it
   * false.
   */
  private var isSampling = false

  /**
   * Non-null while a capture session exists; startSample refuses to build a new one unless this is
   * null.
   */
  private var recorder: SampleRecorder? = null
  /**
   * Shared with the helpers that receive this plugin; cleared both before a new session starts and
   * after one stops.
   */
  internal val sampleBuffer =
    SampleBuffer()
  private var pollThread: Thread? = null
  @Volatile internal var isPolling = false
  /**
   * Assigned by the stream handler's onListen and reset to null by onCancel, so it is null
   * whenever Dart has no active listener.
   */
  internal var eventSink: EventChannel.EventSink? = null
  /**
   * Guards receiver registration so it happens at most once per plugin instance.
   */
  private var usbStatusChange = false

  @Throws(InterruptedException::class)
  override fun onMethodCall(call: MethodCall, result: Result) {

    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    }else if(call.method == "startSample"){
      // Expects the keys "frequency", "format", "chs" and "id"; "format" is a SampleFormat
      // ordinal, the same numbers getDigitalSensorDevice reports in supportedFormats.
      val arg: Map<String, Any> = call.arguments as Map<String, Any>

      val frequency = arg["frequency"] as Int
      val format = SampleFormat.values()[arg["format"] as Int]
      val channels = arg["chs"] as Int
      val deviceId = arg["id"] as String

      try {
        // Checks that the id is numeric before any state changes, because it is later compared
        // with AudioDeviceInfo ids as an Int.
        deviceId.toInt()

      } catch ( ex: Exception) {
        result.error("Invalid argument ","device id is not correct",null)
        return
      }
      if(isSampling){
        result.error("Sample already started","",null)
      }else{
        if(recorder == null){
          // The poll thread is created and started before the AudioRecord is opened, so the catch
          // below must stop it again on failure.
          pollThread = Thread(PollTask(this))
          sampleBuffer.clear()

          recorder = SampleRecorder()
          recorder?.listeners = ArrayList<AudioDataListener?>()
          // Placeholder format; it is replaced by the requested format inside the with block.
          recorder?.format = SampleFormat.PCM16
          recorder?.listeners?.add(DataListener(this))

          isPolling = true
          pollThread?.start()
          val byteSize = 4
          with(recorder!!){
            var chinfo = AudioFormat.CHANNEL_IN_MONO
            // Any channel count other than 1, including 0 or 4, selects stereo input.
            if(channels != 1){
              chinfo = AudioFormat.CHANNEL_IN_STEREO
            }
            var dinfo = AudioFormat.ENCODING_PCM_16BIT
            when(format){
              SampleFormat.PCM8 -> { dinfo = AudioFormat.ENCODING_PCM_8BIT }
              SampleFormat.PCM16 -> {dinfo = AudioFormat.ENCODING_PCM_16BIT}
              SampleFormat.PCM24 -> {dinfo = AudioFormat.ENCODING_PCM_24BIT_PACKED}
              SampleFormat.PCM32 -> {dinfo = AudioFormat.ENCODING_PCM_32BIT}
            }
            this.format = format
            this.channels = channels

            // Four times the platform minimum; e.g. a minimum of 3840 bytes gives a 15360-byte
            // buffer.
            bufferSize = AudioRecord.getMinBufferSize(frequency, chinfo, dinfo)  * byteSize

            try {
              // UNPROCESSED asks for the raw input path rather than a voice-processed one.
              audioRecord = AudioRecord(MediaRecorder.AudioSource.UNPROCESSED,
                frequency, chinfo, dinfo,
                bufferSize)
              val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
              // If no input has the requested id, firstOrNull yields null and setPreferredDevice
              // clears any preference, leaving the system to route the default input.
              audioRecord?.setPreferredDevice(AudioDeviceUtil.getInputDevices(audioManager)?.firstOrNull { it.id == deviceId.toInt() })

              // Set before the record thread starts, so the thread sees the flag already true.
              isRecording = true

              thread = Thread(RecordTask(this))
              thread?.start()

              audioRecord?.startRecording()
            } catch (ex: Exception) {
              // Undoes the start in reverse: stop and join the record thread, release the
              // recorder, then stop and join the poll thread, and null recorder so a later
              // startSample can try again.
              isRecording = false
              thread?.join()
              audioRecord?.release()
              recorder = null
              isPolling = false
              pollThread?.join()
              pollThread = null
              result.error("Sample start failed", ex.message, null)
              return
            }
            isSampling = true
            result.success(true)
          }
        }else{
          // Reached when a recorder exists without isSampling being true.
          result.error("Sample start failed","",null)
        }
      }
    }else if(call.method == "stopSample"){

      if(isSampling){
        with(recorder){
          if (this != null) {
            // Order matters: clear the flag and stop the AudioRecord before joining, then release
            // only after the record thread has exited.
            if (isRecording) {
              isRecording = false
              audioRecord?.stop()
              // 等待录制线程结束
              try {
                thread?.join()
              } catch (e: InterruptedException) {
                e.printStackTrace()
              }
              audioRecord?.release()

              thread = null
              audioRecord = null
            }

            // Drops the DataListener that holds a reference to this plugin.
            listeners.clear()
            recorder = null
          }

          // The poll thread is stopped after the recorder, and sampleBuffer is cleared only once
          // both threads have been joined.
          pollThread?.let{
              pollt->
              isPolling = false
              pollt.join()
              pollThread = null
          }

          sampleBuffer.clear()
          isSampling = false
          result.success(true)
        }
      }else{
        result.error("Sample not started","",null)
      }
    }else if(call.method == "getAllAudioInputAndUsbDevices"){
      // Builds one human-readable report; each audio input ends in " ;" plus a blank line.
      var resultStr = ""
      val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      val audDevices = AudioDeviceUtil.getInputDevices(audioManager)
      if(audDevices != null){
        audDevices.forEach(){
          var ch_str = "["
          // Each list is written with a trailing comma, e.g. channel counts 1 and 2 give "[1,2,"
          // before ActiveSensorOpt.append adds "]".
          it.channelCounts.forEach { ch ->
            ch_str += "$ch,"
          }
          ch_str = ActiveSensorOpt.append(ch_str,"]")

          var enc_str = "["
          it.encodings.forEach { enc ->
            enc_str += "$enc,"
          }
          enc_str = ActiveSensorOpt.append(enc_str,"]")

          var rate_str = "["
          it.sampleRates.forEach { rate ->
            rate_str += "$rate,"
          }
          rate_str = ActiveSensorOpt.append(rate_str,"]")

          var desc_str = "["
          it.audioDescriptors.forEach { desc ->
            desc_str += "${desc.descriptor},"
          }
          desc_str = ActiveSensorOpt.append(desc_str,"]")

          resultStr += "Audio: Addr: ${it.address}, Channels: ${ch_str}, Encoding: ${enc_str}, Product: ${it.productName}, Rates: ${rate_str}, Type: ${it.type}," +
            "Descriptors: ${desc_str} ;\n\n"
        }
      }


      val usbService: UsbManager =  context?.getSystemService(Context.USB_SERVICE) as UsbManager
      // USB entries come from UsbManager's attached-device map and are listed after all audio
      // inputs.
      var usbdevices = usbService.deviceList
      for (usbinfo in usbdevices.entries) {
        resultStr += "USB: ${usbinfo.value}\n"
        resultStr =  ActiveSensorOpt.append(resultStr,";\n\n")
      }

      result.success(resultStr)
    }else if(call.method == "getDigitalSensorDevice"){
      val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager

      val devices_all = AudioDeviceUtil.getInputDevices(audioManager)

      var device_list = ArrayList<String>()

      // Declared outside the loop, so a device type not matched below keeps the previous device's
      // value, or Mic for the first device.
      var sourceType: SourceType = SourceType.Mic
      var usbList: ArrayList<UsbDeviceInfo> = ArrayList<UsbDeviceInfo>()

      val usbService: UsbManager =  context?.getSystemService(Context.USB_SERVICE) as UsbManager
      var usbdevices = usbService.deviceList

      // Collects manufacturer and product strings of every attached USB device for the name
      // matching below; a missing name becomes the text "null".
      for (usbinfo in usbdevices.entries) {

        var manufacturerName = "${usbinfo.value.manufacturerName}"
        var productName = "${usbinfo.value.productName}"
        var usbinf = UsbDeviceInfo()
        usbinf.manufacturer = manufacturerName
        usbinf.product = productName
        usbList.add(usbinf)

      }

      var productNames: HashSet<String> = HashSet<String>()

      if (devices_all != null) {
          devices_all.forEach(){
            if(it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC){
              sourceType = SourceType.Mic
            }else if(it.type == AudioDeviceInfo.TYPE_USB_DEVICE){
              sourceType = SourceType.USB
            }else if(it.type == AudioDeviceInfo.TYPE_LINE_DIGITAL){
              sourceType = SourceType.DigitalInput
            }else if(it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
              it.type == AudioDeviceInfo.TYPE_USB_HEADSET){
              sourceType = SourceType.Mic
            }

            var digitalSensorDevice = DigitalSensorDevice()

            // Defaults are assigned first and then overwritten with the device's own values.
            digitalSensorDevice.id = ""
            digitalSensorDevice.name = ""
            digitalSensorDevice.manufacturer = ""
            digitalSensorDevice.productName = ""
            digitalSensorDevice.type = SourceType.Mic
            digitalSensorDevice.channelCount = 1
            digitalSensorDevice.address = ""
            digitalSensorDevice.usbNames = arrayListOf<String>()

            digitalSensorDevice.id = "${it.id}"
            digitalSensorDevice.name = it.productName.toString()
            digitalSensorDevice.productName = it.productName.toString()
            digitalSensorDevice.type = sourceType
            digitalSensorDevice.manufacturer = ""
            digitalSensorDevice.sampleRates = it.sampleRates
            // Values are SampleFormat ordinals; API 31 and newer report PCM16, PCM24 and PCM32,
            // older versions PCM16 only.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              digitalSensorDevice.supportedFormats = intArrayOf(SampleFormat.PCM16.ordinal,
                SampleFormat.PCM24.ordinal, SampleFormat.PCM32.ordinal)
            }else{
              digitalSensorDevice.supportedFormats = intArrayOf(SampleFormat.PCM16.ordinal)
            }

            digitalSensorDevice.channelCount = 1
            // An empty channelCounts array keeps the default of 1; otherwise only the first listed
            // count is used.
            if(it.channelCounts.isEmpty()) {
            }else {
              digitalSensorDevice.channelCount = it.channelCounts[0]
            }


            // Match long USB audio product names to the attached USB device to get its manufacturer
            if(it.type == AudioDeviceInfo.TYPE_USB_DEVICE && digitalSensorDevice.productName.length > 20) {
              for (usb in usbList) {
                // Matches when the audio product name contains the first 20 characters of the USB
                // product, e.g. USB product "Studio Interface Model 2" matches any longer audio
                // name containing "Studio Interface Mod"; the first matching USB device wins.
                if(usb.product.length > 20 &&
                  digitalSensorDevice.productName.indexOf(usb.product.substring(0,20)) >= 0

                ){
                  digitalSensorDevice.usbNames.add(usb.product.trim())
                  digitalSensorDevice.manufacturer = usb.manufacturer
                  break
                }
              }
            }

            // AudioDeviceInfo.getAddress exists from API 28, so older versions keep the empty
            // address.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
              digitalSensorDevice.address = it.address
            }

            // Devices are de-duplicated by product name, so the first input seen for each name is
            // the one reported.
            if(!(productNames.contains(digitalSensorDevice.productName))) {
              device_list.add(digitalSensorDevice.toString())
              productNames.add(digitalSensorDevice.productName)
            }
          }
      }

      // The reply is sent before the receiver is registered, so registration does not delay the
      // result.
      result.success(device_list)

      if(!usbStatusChange) {

        usbStatusChange = true
        var usbDeviceStateFilter: IntentFilter = IntentFilter()
        with(usbDeviceStateFilter) {
          addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")
          addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
          addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED")
          addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED")
        }

        // UsbReceiver is given this plugin and listens for USB device and accessory attach and
        // detach broadcasts.
        context?.registerReceiver(UsbReceiver(this), usbDeviceStateFilter)
      }
    }else {
      // Any other method name gets the standard not-implemented reply.
      result.notImplemented()
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The application context, rather than an activity, is what the system-service lookups and
    // receiver registration use.
    context = flutterPluginBinding.applicationContext

    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "digital_sensor")
    channel.setMethodCallHandler(this)


    // Uses the standard codec, so values sent through eventSink must be types it can encode.
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger,"digital_data",StandardMethodCodec(StandardMessageCodec.INSTANCE), null);
    eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events }
      override fun onCancel(arguments: Any?) { eventSink = null }
    })
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the method handler is removed; the event stream handler stays set until the engine
    // drops the channel.
    channel.setMethodCallHandler(null)
    context = null
  }

}
