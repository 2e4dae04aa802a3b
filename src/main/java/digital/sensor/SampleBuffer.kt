package digital.sensor

import java.io.ByteArrayOutputStream

/** The recorded bytes not yet sent to Dart, in order; filled by the record thread, taken by the poll thread. */
class SampleBuffer {
  private val bytes = ByteArrayOutputStream()

  @Synchronized fun add(data: ByteArray) = bytes.write(data)

  /**
   * One lock around copy and reset: no byte is lost or sent twice.
   */
  @Synchronized fun take(): ByteArray = bytes.toByteArray().also { bytes.reset() }

  @Synchronized fun clear() = bytes.reset()
}
