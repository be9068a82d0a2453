/*
 * Checks KioskMode's functions through ExpoHost on a Robolectric activity: device-owner state,
 * entering and leaving lock task, the fallback without an activity, copying an image into
 * MediaStore and the admin receiver's broadcasts. Device ownership is set on the shadow
 * DevicePolicyManager before the host is built. Every kiosk call idles the main looper, so any
 * work it posted has run before its result is checked.
 */
package expo.modules.kioskmode

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import example.AppActivity
import example.ExpoHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KioskModeTest {
  private val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
  private val admin = AdminReceiver.getComponentName(activity)
  private val policy = activity.getSystemService(DevicePolicyManager::class.java)!!

  /**
   * Returns the call's result only after idling the looper, so the next call sees any lock-task
   * change the previous one posted.
   */
  private fun ExpoHost.kiosk(function: String) = call("KioskMode", function).also { ShadowLooper.idleMainLooper() }

  @Test
  fun deviceOwnerPinsTheAppWithOnlyItsOwnPackageAllowed() {
    shadowOf(policy).setDeviceOwner(admin)
    val host = ExpoHost(activity)
    assertEquals(true, host.kiosk("isDeviceOwner"))
    assertEquals(true, host.kiosk("startKiosk"))
    // Only the app's own package may run in lock task, read back through the same admin component.
    assertArrayEquals(arrayOf(activity.packageName), policy.getLockTaskPackages(admin))
    assertEquals(true, host.kiosk("isKioskActive"))
    assertEquals(true, host.kiosk("stopKiosk"))
    assertEquals(false, host.kiosk("isKioskActive"))
  }

  @Test
  fun notDeviceOwnerStillEntersLockTask() {
    val host = ExpoHost(activity)
    assertEquals(false, host.kiosk("isDeviceOwner"))
    // Without device ownership, startKiosk still reports true.
    assertEquals(true, host.kiosk("startKiosk"))
    assertEquals(true, host.kiosk("isKioskActive"))
  }

  @Test
  fun withoutActivityEveryKioskCallIsFalse() {
    // There is no activity but the app context is given, so the false results come from the
    // missing activity alone.
    val host = ExpoHost(null, activity.applicationContext)
    for (function in listOf("startKiosk", "stopKiosk", "isKioskActive", "isDeviceOwner")) {
      assertEquals(function, false, host.kiosk(function))
    }
  }

  @Test
  fun saveImageToAlbumCopiesTheFileIntoAFinishedPicturesRow() {
    // A few bytes are enough because the saved copy is compared byte for byte and is never
    // decoded.
    val image = File(activity.cacheDir, "in.jpg").apply { writeBytes(byteArrayOf(-1, -40, 7, 7, -1, -39)) }
    for (fileUri in listOf("file://$image", image.path)) {
      val saved = ExpoHost(activity).callAsync("KioskMode", "saveImageToAlbum", fileUri, "Trips", "shot.jpg")
      val uri = Uri.parse(saved.value as String)
      val columns = arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING)
      activity.contentResolver.query(uri, columns, null, null, null)!!.use { row ->
        row.moveToFirst()
        // IS_PENDING of 0 shows the row was finished after writing, and the album name ends up
        // under Pictures.
        assertEquals(listOf("shot.jpg", "image/jpeg", "Pictures/Trips", "0"), columns.indices.map(row::getString))
      }
      assertArrayEquals(image.readBytes(), activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }
  }

  @Test
  fun saveImageToAlbumRejectsAMissingFileOrContext() {
    val args = arrayOf("file:///missing.jpg", "Trips", "shot.jpg")
    assertEquals("ERR_SAVE", ExpoHost(activity).callAsync("KioskMode", "saveImageToAlbum", *args).code)
    // With a null reactContext and a missing file, the result is ERR_CONTEXT, so the context is
    // checked before the file is read.
    assertEquals("ERR_CONTEXT", ExpoHost(activity, null).callAsync("KioskMode", "saveImageToAlbum", *args).code)
  }

  @Test
  fun systemAdminBroadcastsReachTheDeclaredReceiver() {
    // Setting the component explicitly sends the intent straight to the declared admin receiver.
    activity.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
    ShadowLooper.idleMainLooper()
    assertEquals("Acme Admin Enabled", ShadowToast.getTextOfLatestToast())
    activity.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin))
    ShadowLooper.idleMainLooper()
    assertEquals("Acme Admin Disabled", ShadowToast.getTextOfLatestToast())
  }
}
