// Stand-in for the AUSBC USB camera library (a device and its renderer, not rebuilt): only what
// UsbCameraView calls.
package com.jiangdg.ausbc.camera.bean

/** Which camera to open; this stand-in opens the first permitted USB device whichever is asked. */
class CameraRequest private constructor(val isFrontCamera: Boolean) {
  class Builder {
    private var frontCamera = false

    fun setFrontCamera(frontCamera: Boolean) = apply { this.frontCamera = frontCamera }

    fun create() = CameraRequest(frontCamera)
  }
}
