/*
 * Manufacturer and product names of a USB device, both empty by default.
 */
package digital.sensor

class UsbDeviceInfo {
  var manufacturer = ""
  var product = ""
}
