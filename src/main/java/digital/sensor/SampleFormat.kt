/*
 * The sample formats a SampleRecorder can be set to; PCM16 is its default.
 */
package digital.sensor

enum class SampleFormat { PCM8, PCM16, PCM24, PCM32 }
