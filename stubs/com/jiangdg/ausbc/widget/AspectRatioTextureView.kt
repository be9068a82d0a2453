// Stand-in for the AUSBC USB camera library (a device and its renderer, not rebuilt): only what
// UsbCameraView calls.
package com.jiangdg.ausbc.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.TextureView

/** The preview surface. While a camera is open it shows a plain grey frame the size of the view. */
class AspectRatioTextureView(context: Context) : TextureView(context) {
  internal var showsFrame = false

  /** A copy of the frame shown; null while no camera is open or while the view has no size. */
  override fun getBitmap(): Bitmap? {
    if (!showsFrame || width <= 0 || height <= 0) return null
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
  }
}
