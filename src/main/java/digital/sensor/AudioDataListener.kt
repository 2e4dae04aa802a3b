/*
 * Callback that receives each block of recorded audio bytes.
 */
package digital.sensor

interface AudioDataListener {
  fun onAudioData(data: ByteArray)
}
