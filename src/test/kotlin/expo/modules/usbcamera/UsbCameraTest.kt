/*
 * Drives UsbCameraView through ExpoHost with Robolectric's USB shadows and the CameraClient stub.
 * It covers opening the camera on mount or after a permission answer, closing it on unplug or
 * drop, saving a frame to a file and reading the app's log. Each test gets a fresh activity, host
 * and picture file. A camera is plugged in before mount when it should open at mount time, and
 * broadcasts idle the main looper so receivers have run before the next assertion.
 */
package expo.modules.usbcamera

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.usb.UsbManager
import android.view.View
import example.AppActivity
import example.ExpoHost
import example.plugCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsbCameraTest {
  private val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
  private val host = ExpoHost(activity)
  private val picture = File(activity.cacheDir, "picture.jpg")

  private fun connected(view: View) = host.callView("UsbCamera", "isCameraConnected", view).value

  private fun takePicture(view: View, path: String) = host.callView("UsbCamera", "takePicture", view, path)

  /**
   * Finds the permission answer's action among the registered receivers by its USB_PERMISSION
   * suffix; an empty list means no such receiver is registered any more.
   */
  private fun permissionActions() =
    shadowOf(activity.application).registeredReceivers.map { it.intentFilter.getAction(0) }.filter { it.endsWith("USB_PERMISSION") }

  private fun broadcast(intent: Intent) {
    activity.sendBroadcast(intent)
    ShadowLooper.idleMainLooper()
  }

  @Test
  fun permittedCameraOpensOnMountUntilUnplugged() {
    val camera = plugCamera(activity, permitted = true)
    val view = host.mount("UsbCamera")
    assertEquals(listOf("onCameraReady" to mapOf("status" to "ready")), host.events)
    assertEquals(true, connected(view))
    // The detached device has the same device name, so CameraClient's detach receiver closes the
    // camera.
    broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera))
    assertEquals(false, connected(view))
  }

  @Test
  fun cameraWithoutPermissionOpensOnlyOnAGrantedAnswer() {
    val camera = plugCamera(activity, permitted = false)
    val view = host.mount("UsbCamera")
    assertTrue(ShadowLog.getLogsForTag("UsbCameraView").any { it.msg.startsWith("Requested USB permission") })
    assertEquals(false, connected(view))
    val answer = permissionActions().first()
    // Marks the device as permitted so that CameraUvcStrategy can pick it once the granted answer
    // arrives.
    plugCamera(activity, permitted = true)
    // A denied answer must leave the camera closed even though the device is now permitted.
    broadcast(Intent(answer).putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
    assertEquals(false, connected(view))
    broadcast(Intent(answer).putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    assertEquals(true, connected(view))
    // There is still a single event, so the denied answer sent none.
    assertEquals(listOf("onCameraReady" to mapOf("status" to "ready")), host.events)
  }

  @Test
  fun takePictureSavesTheShownFrameAsJpeg() {
    plugCamera(activity, permitted = true)
    val view = host.mount("UsbCamera")
    for (path in listOf("file://$picture", picture.path)) {
      picture.delete()
      // The promise resolves with the path exactly as it was given, whether URI or bare path.
      assertEquals(path, takePicture(view, path).value)
      assertEquals(listOf(-1, -40), picture.readBytes().take(2).map(Byte::toInt))
      val saved = BitmapFactory.decodeFile(picture.path)
      // The stub's frame has the view's width and height, so the decoded image must match the
      // view's size.
      assertEquals(view.width to view.height, saved.width to saved.height)
    }
    // A missing directory gives a different code from a missing frame; compare
    // takePictureWithoutCameraFails.
    assertEquals("ERR_CAPTURE_EXCEPTION", takePicture(view, "/missing/dir/x.jpg").code)
  }

  @Test
  fun takePictureWithoutCameraFails() {
    val view = host.mount("UsbCamera")
    // No camera is plugged in, so the stub's getBitmap returns null.
    assertEquals("ERR_CAPTURE_FAILED", takePicture(view, picture.path).code)
  }

  @Test
  fun droppedViewClosesTheCamera() {
    plugCamera(activity, permitted = true)
    val view = host.mount("UsbCamera")
    host.drop("UsbCamera", view)
    assertEquals(false, connected(view))
    // Dropping the view must also unregister the permission receiver.
    assertEquals(emptyList<String>(), permissionActions())
    assertEquals("ERR_CAMERA_NOT_READY", takePicture(view, picture.path).code)
  }

  @Test
  fun getLogcatReturnsTheAppsLog() {
    host.mount("UsbCamera")
    val log = host.callAsync("UsbCamera", "getLogcat").value as String
    // No camera is plugged in here, so the view logs that it found 0 devices, and no crash section
    // is appended.
    assertTrue(log, log.contains("E/UsbCameraView: Found 0 USB devices connected"))
    assertTrue(!log.contains("--- INIT CRASH LOG ---"))
  }

  @Test
  fun initFailureOutsideALifecycleOwnerIsWrittenAndLogged() {
    // A plain Activity is not a LifecycleOwner, so CameraClient's cast in its init throws while
    // the view is being set up.
    val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
    plugCamera(plain, permitted = true)
    val plainHost = ExpoHost(plain)
    val view = plainHost.mount("UsbCamera")
    // The view stays mounted despite the init failure.
    assertEquals(view.parent, plain.findViewById(android.R.id.content))
    assertEquals(false, plainHost.callView("UsbCamera", "isCameraConnected", view).value)
    assertTrue(File(plain.filesDir, "init_crash.txt").readText().startsWith("CRASH IN INIT"))
    val log = plainHost.callAsync("UsbCamera", "getLogcat").value as String
    assertTrue(log.contains("--- INIT CRASH LOG ---\nCRASH IN INIT"))
  }
}
