package expo.modules.usbcamera

import androidx.annotation.Keep
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.jiangdg.ausbc.CameraClient
import com.jiangdg.ausbc.camera.CameraUvcStrategy
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.widget.AspectRatioTextureView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * UsbCameraView uses the AUSBC library to open a raw UVC camera connection
 * using an AspectRatioTextureView for preview.
 */
@Keep
class UsbCameraView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {

  // Event dispatch
  private val onCameraReady by EventDispatcher()
  private val onCameraError by EventDispatcher()
  private val onCameraState by EventDispatcher()

  // The TextureView provided by the AUSBC library
  private val textureView = AspectRatioTextureView(context)

  // CameraClient from the AUSBC library — built in init, opened when preview starts
  private var cameraClient: CameraClient? = null

  // Unregisters the USB permission receiver from the context it was registered on; run in onDestroy
  private var unregisterPermissionReceiver: (() -> Unit)? = null

  init {
    // Add TextureView to this composite view
    addView(
      textureView,
      LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
      )
    )

    try {
      // Build camera request for the rear camera
      val cameraRequest = CameraRequest.Builder()
        .setFrontCamera(false)
        .create()

      // With no current activity the view's own context is used, so the receiver and the camera
      // client are then tied to that context.
      val activity = appContext.currentActivity ?: context

      // Check connected USB devices and request permission where it is missing
      var permissionRequested = false
      try {
          val usbManager = context.getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager
          val devices = usbManager.deviceList.values
          Log.e("UsbCameraView", "Found ${devices.size} USB devices connected")
          for (device in devices) {
              Log.e("UsbCameraView", "Checking device: ${device.deviceName}, class: ${device.deviceClass}, interfaces: ${device.interfaceCount}")
              if (!usbManager.hasPermission(device)) {
                  // The explicit package keeps this broadcast inside the app.
                  val intent = android.content.Intent("com.schnappix.USB_PERMISSION")
                  intent.setPackage(context.packageName)
                  // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent; with
                  // request code 0 and FLAG_UPDATE_CURRENT, every device shares one PendingIntent.
                  val pendingIntent = android.app.PendingIntent.getBroadcast(
                      activity,
                      0,
                      intent,
                      android.app.PendingIntent.FLAG_MUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
                  )
                  usbManager.requestPermission(device, pendingIntent)
                  permissionRequested = true
                  Log.e("UsbCameraView", "Requested USB permission manually for ${device.deviceName}")
              } else {
                  Log.e("UsbCameraView", "Already has USB permission for ${device.deviceName}")
              }
          }
      } catch (e: Exception) {
          e.printStackTrace()
          Log.e("UsbCameraView", "Error checking USB devices: ${e.message}", e)
      }

      // Starts the preview once the USB permission has been granted
      val permissionReceiver = object : android.content.BroadcastReceiver() {
          // Runs once per permission answer; init only posts startPreview itself when no permission
          // was requested.
          override fun onReceive(c: Context, intent: android.content.Intent) {
              if ("com.schnappix.USB_PERMISSION" == intent.action) {
                  synchronized(this) {
                      if (intent.getBooleanExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                          Log.e("UsbCameraView", "Permission granted from Broadcast!")
                          startPreview()
                      } else {
                          Log.e("UsbCameraView", "Permission denied from Broadcast!")
                      }
                  }
              }
          }
      }

      val filter = android.content.IntentFilter("com.schnappix.USB_PERMISSION")
      // The export flag exists from API 33; a non-exported receiver only gets broadcasts sent by
      // this app.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
          activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
          activity.registerReceiver(permissionReceiver, filter)
      }
      unregisterPermissionReceiver = { activity.unregisterReceiver(permissionReceiver) }

      // Reading the wrapper's lifecycle throws unless this context is a LifecycleOwner.
      val wrapper = LifecycleContextWrapper(activity)
      cameraClient = CameraClient.newBuilder(wrapper)
        .setCameraStrategy(CameraUvcStrategy(wrapper))
        .setCameraRequest(cameraRequest)
        .setEnableGLES(false)
        .build()

      // Start preview on the next pass of the UI loop, or on a granted answer if permission was asked
      if (!permissionRequested) post { startPreview() }
    } catch (e: Throwable) {
      // Init failures are logged, sent as an error event and written to init_crash.txt, replacing
      // earlier content, instead of being rethrown, so the view is still added without a camera.
      val msg = "CRASH IN INIT: ${e.message}\n${Log.getStackTraceString(e)}"
      Log.e("UsbCameraView", msg, e)
      post { onCameraError(mapOf("error" to (e.message ?: "Unknown error"))) }
      // Write crash to file so it can be read later via getLogcat
      try {
          appContext.reactContext?.let { context ->
              val crashFile = java.io.File(context.filesDir, "init_crash.txt")
              crashFile.writeText(msg)
          }
      } catch (ex: Exception) {}
    }
  }

  private fun startPreview() {
    try {
      // Open the camera into the texture view
      cameraClient?.openCamera(textureView)
      // Ready is sent once openCamera returns without throwing, not when the first frame arrives.
      onCameraReady(mapOf("status" to "ready"))
    } catch (e: Exception) {
      e.printStackTrace()
      val errStr = "startPreview error: ${e.message}\n${Log.getStackTraceString(e)}"
      // Log and error event run only when an activity is current; the crash file below is appended
      // either way.
      appContext.currentActivity?.runOnUiThread {
          Log.e("UsbCameraView", errStr)
          onCameraError(mapOf("error" to (e.message ?: "Unknown error")))
      }
      try {
          appContext.reactContext?.let { context ->
              val crashFile = java.io.File(context.filesDir, "init_crash.txt")
              crashFile.appendText("\n\n--- START PREVIEW CRASH ---\n$errStr")
          }
      } catch (ex: Exception) {}
    }
  }

  /**
   * Returns true if the CameraClient reports an open, active camera connection.
   */
  fun isCameraConnected(): Boolean {
    // A null client, before init finishes or after onDestroy, reports false.
    return cameraClient?.isCameraOpened() ?: false
  }

  fun onDestroy() {
    unregisterPermissionReceiver?.invoke()
    unregisterPermissionReceiver = null
    try {
      cameraClient?.closeCamera()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    // Cleared even when closing throws, so later takePicture calls reject with
    // ERR_CAMERA_NOT_READY.
    cameraClient = null
  }

  fun takePicture(savePath: String, promise: Promise) {
    if (cameraClient == null) {
      promise.reject("ERR_CAMERA_NOT_READY", "Camera client is not initialized", null)
      return
    }
    
    try {
      // This copies the frame currently shown, sized to the view, not a full-resolution still from
      // the camera.
      val bitmap = textureView.bitmap
      if (bitmap == null) {
        promise.reject("ERR_CAPTURE_FAILED", "TextureView bitmap is null (is preview running?)", null)
        return
      }
      
      // savePath may be a file:// URI or a plain path
      val uri = android.net.Uri.parse(savePath)
      val path = uri.path?.takeIf { it.length > 0 } ?: savePath.replace("file://", "")
      
      val file = java.io.File(path)
      // Writes JPEG at quality 95, replacing any existing file at that path.
      file.outputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
      }
      
      promise.resolve(savePath) // Return the original URI
    } catch (e: Exception) {
      promise.reject("ERR_CAPTURE_EXCEPTION", e.message ?: "Capture threw an exception", e)
    }
  }
}
