// Stand-in for the AUSBC USB camera library (a device and its renderer, not rebuilt): only what
// UsbCameraView calls.
package com.jiangdg.ausbc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.jiangdg.ausbc.camera.CameraUvcStrategy
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.widget.AspectRatioTextureView

/**
 * Opens a USB camera into a view. It follows its context's lifecycle, so the context must be a
 * LifecycleOwner, and closes the camera on ON_DESTROY or when the device is unplugged.
 */
class CameraClient private constructor(private val context: Context, private val strategy: CameraUvcStrategy?) {
  private var device: UsbDevice? = null
  private var view: AspectRatioTextureView? = null

  private val detachReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      @Suppress("DEPRECATION")
      val detached = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
      if (detached?.deviceName == device?.deviceName) closeCamera()
    }
  }

  init {
    (context as LifecycleOwner).lifecycle.addObserver(LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_DESTROY) closeCamera()
    })
  }

  /** Opens the first permitted USB camera into [view]; stays closed when there is none. */
  fun openCamera(view: AspectRatioTextureView) {
    if (device != null) return
    device = strategy?.permittedDevice() ?: return
    this.view = view.apply { showsFrame = true }
    @Suppress("DEPRECATION")
    context.registerReceiver(detachReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
  }

  fun isCameraOpened() = device != null

  fun closeCamera() {
    if (device == null) return
    context.unregisterReceiver(detachReceiver)
    view?.showsFrame = false
    device = null
    view = null
  }

  class Builder internal constructor(private val context: Context) {
    private var strategy: CameraUvcStrategy? = null

    fun setCameraStrategy(strategy: CameraUvcStrategy) = apply { this.strategy = strategy }

    fun setCameraRequest(request: CameraRequest) = this

    fun setEnableGLES(enable: Boolean) = this

    fun build() = CameraClient(context, strategy)
  }

  companion object {
    fun newBuilder(context: Context) = Builder(context)
  }
}
