package digital.sensor

/** Reads the recorder's AudioRecord while it records, and hands each block read to every listener. */
class RecordTask(private val recorder: SampleRecorder) : Runnable {
  override fun run() {
    val buffer = ByteArray(recorder.bufferSize)
    while (recorder.isRecording) {
      // A null AudioRecord ends the loop.
      val read = recorder.audioRecord?.read(buffer, 0, buffer.size) ?: break
      if (read > 0) {
        // Copied, since the next read overwrites buffer.
        val block = buffer.copyOf(read)
        recorder.listeners.forEach { it?.onAudioData(block) }
      }
    }
  }
}
