/*
 * Lists the audio input devices that the given AudioManager reports.
 */
package digital.sensor

import android.media.AudioDeviceInfo
import android.media.AudioManager

object AudioDeviceUtil {
  fun getInputDevices(audioManager: AudioManager): Array<AudioDeviceInfo>? =
    audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
}
