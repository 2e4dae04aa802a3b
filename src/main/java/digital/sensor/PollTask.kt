package digital.sensor

import android.os.Handler
import android.os.Looper

/** While the plug-in polls, sends what the sample buffer holds to Dart as one event, on the platform thread. */
class PollTask(private val plugin: DigitalSensorPlugin) : Runnable {
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun run() {
    while (plugin.isPolling) {
      val data = plugin.sampleBuffer.take()
      if (data.isNotEmpty()) {
        mainHandler.post { plugin.eventSink?.success(data) }
      }
      // Pausing 10 ms batches what arrived meanwhile into one event and keeps the loop from
      // spinning.
      Thread.sleep(10)
    }
  }
}
