// Stand-in for the AUSBC USB camera library (a device and its renderer, not rebuilt): only what
// UsbCameraView calls.
package com.jiangdg.ausbc.camera

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Reaches UVC cameras through the context's [UsbManager]. */
class CameraUvcStrategy(context: Context) {
  private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

  /** The first attached USB device that the app has permission for. */
  internal fun permittedDevice(): UsbDevice? = usbManager.deviceList.values.firstOrNull { usbManager.hasPermission(it) }
}
