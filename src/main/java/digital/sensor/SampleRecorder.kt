/*
 * Recording state for RecordTask, which reads bufferSize-byte blocks from audioRecord for the
 * listeners while isRecording holds.
 */
package digital.sensor

import android.media.AudioRecord

class SampleRecorder {
  var listeners = ArrayList<AudioDataListener?>()
  var format = SampleFormat.PCM16
  var channels = 1
  var bufferSize = 0
  var audioRecord: AudioRecord? = null
  @Volatile var isRecording = false
  var thread: Thread? = null
}
