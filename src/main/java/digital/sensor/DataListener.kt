/*
 * Appends each recorded audio block to the plug-in's sample buffer.
 */
package digital.sensor

class DataListener(private val plugin: DigitalSensorPlugin) : AudioDataListener {
  override fun onAudioData(data: ByteArray) {
    plugin.sampleBuffer.add(data)
  }
}
