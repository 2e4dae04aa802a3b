package digital.sensor

/**
 * append("a,,", ";") gives "a,;": only one comma is dropped.
 */
object ActiveSensorOpt {
  /** Closes a comma-separated list: drops one trailing comma, if any, then adds [end]. */
  fun append(text: String, end: String): String = text.removeSuffix(",") + end
}
