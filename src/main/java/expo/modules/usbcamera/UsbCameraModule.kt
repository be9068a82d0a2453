package expo.modules.usbcamera

import androidx.annotation.Keep
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

@Keep
class UsbCameraModule : Module() {
  // Each module class must implement the definition function.
  override fun definition() =
    ModuleDefinition {
      // Sets the name of the module that JavaScript code will use to refer to the module.
      name("UsbCamera")

      // Diagnostic: read own-process logcat tail on demand from JS.
      AsyncFunction("getLogcat") { promise: Promise ->
        try {
          // -d dumps the buffer and exits, so the read loop below ends; --pid keeps only this
          // process's lines, and -t 800 keeps the last 800 of them.
          val pid = android.os.Process.myPid()
          val proc = Runtime.getRuntime().exec("logcat -d -v time --pid=$pid -t 800")
          val reader = java.io.BufferedReader(java.io.InputStreamReader(proc.inputStream))
          val sb = StringBuilder()
          var line: String?
          while (reader.readLine().also { line = it } != null) {
            sb.append(line).append("\n")
          }
          // logcat -d has exited once its output ends; destroy closes the process's streams.
          proc.waitFor()
          proc.destroy()
          // Append the crash log written by UsbCameraView, if there is one
          appContext.reactContext?.let { context ->
              val crashFile = java.io.File(context.filesDir, "init_crash.txt")
              // The crash file is only read here, never deleted, so the same crash text is
              // appended on every call until something overwrites it.
              if (crashFile.exists()) {
                  sb.append("\n--- INIT CRASH LOG ---\n")
                  sb.append(crashFile.readText())
              }
          }
          promise.resolve(sb.toString())
        } catch (e: Exception) {
          // Failures still resolve, with a message string, so JS always receives text and never a
          // rejection.
          promise.resolve("Failed to read logcat: ${e.message}")
        }
      }

      // Register the native UVC camera view.
      View(UsbCameraView::class) {
        // Defines events that the view can send to JavaScript.
        Events("onCameraReady", "onCameraError", "onCameraState")

        // Async function: JS can await takePicture(savePath) and get the saved URI back.
        AsyncFunction("takePicture") { view: UsbCameraView, savePath: String, promise: Promise ->
          view.takePicture(savePath, promise)
        }

        // Check if the camera client reports an open camera.
        AsyncFunction("isCameraConnected") { view: UsbCameraView, promise: Promise ->
          promise.resolve(view.isCameraConnected())
        }

        // Defines a callback that is invoked when the view is destroyed.
        OnViewDestroys { view: UsbCameraView ->
          view.onDestroy()
        }
      }
    }
}
