/*
 * Kinds of input device; DigitalSensorDevice sends the ordinal, so order matters.
 */
package digital.sensor

enum class SourceType { Mic, USB, DigitalInput }
