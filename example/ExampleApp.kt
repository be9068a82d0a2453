// The start: plays the Expo app's part. Under Robolectric (the Android host) it starts the app's
// activity, loads every module that expo-module.config.json names as autolinking does, mounts
// UsbCameraView and calls each function once as the app's JavaScript would.
package example

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The app's activity, a LifecycleOwner as an Expo app's activity is. */
class AppActivity : Activity(), LifecycleOwner {
  /**
   * The registry only moves when the overrides below feed it events. CameraClient casts its
   * context to LifecycleOwner and closes the camera once this registry reaches ON_DESTROY.
   */
  private val registry = LifecycleRegistry(this)
  override val lifecycle: Lifecycle get() = registry

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
  }

  override fun onResume() {
    super.onResume()
    registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
  }

  override fun onDestroy() {
    // ON_DESTROY is sent before super.onDestroy, so observers act before the platform's own
    // teardown runs.
    registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    super.onDestroy()
  }
}

/** What JavaScript gets back from an async call. */
class Settled : Promise {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  /**
   * A rejection keeps its message in value, so code alone tells the two outcomes apart: null means
   * resolved or not settled yet.
   */
  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    value = message
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $value"
}

/** The Expo runtime's part: modules by name, calls by function name, views mounted and dropped. */
class ExpoHost(val activity: Activity?, reactContext: Context? = activity?.applicationContext) {
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  /**
   * Each event is appended in order as a (name, payload) pair. The source view is dropped, so
   * tests compare only names and payloads.
   */
  val appContext = AppContext(activity, reactContext) { _, name, payload ->
    events += name to payload
    println("  event $name $payload")
  }
  /**
   * Reads expo-module.config.json from the working directory and builds every class under
   * android.modules through its no-argument constructor. Modules are keyed by their definition's
   * name, so of two modules with the same name only the later one is kept.
   */
  val modules: Map<String, ModuleDefinitionData> =
    JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").let { names ->
      (0 until names.length()).map { i ->
        val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
        // This must come before definition(), because appContext is lateinit in Module.
        module.appContext = appContext
        module.definition()
      }.associateBy { it.name }
    }

  /**
   * An unknown module or function throws from getValue. Arguments are checked against the
   * function's types, and a wrong count throws.
   */
  fun call(module: String, function: String, vararg args: Any?) =
    modules.getValue(module).syncFunctions.getValue(function).call(args)

  /**
   * The Settled is returned as soon as call returns, so it holds a result only if the function
   * settled it by then.
   */
  fun callAsync(module: String, function: String, vararg args: Any?) =
    Settled().also { modules.getValue(module).asyncFunctions.getValue(function).call(args, it) }

  fun mount(module: String): View {
    // Needs an activity and a module with a view. The view is built through its (Context,
    // AppContext) constructor and added to the activity's content frame.
    val view = modules.getValue(module).view!!.createView(activity!!, appContext)
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
    // Runs what the mount posted to the main looper, so events such as onCameraReady are already
    // recorded when this returns.
    ShadowLooper.idleMainLooper()
    return view
  }

  /**
   * The view goes first in the arguments because a view function's first argument type is the view
   * class.
   */
  fun callView(module: String, function: String, view: View, vararg args: Any?) =
    Settled().also { modules.getValue(module).view!!.asyncFunctions.getValue(function).call(arrayOf(view, *args), it) }

  fun drop(module: String, view: View) {
    (view.parent as ViewGroup).removeView(view)
    // The view is detached before the module's OnViewDestroys body runs on it.
    modules.getValue(module).view!!.destroyView(view)
  }
}

/** Plugs a UVC camera into the device; [permitted] is whether the app may open it already. */
fun plugCamera(context: Context, permitted: Boolean): UsbDevice {
  val device = UsbDevice.Builder(
    "/dev/bus/usb/001/002", 0x1234, 0x5678, 0xEF, 2, 1, "Acme", "UVC Camera", "1.0",
    arrayOf(), "0001", false, false, false, false, true
  ).build(android.hardware.usb.IUsbSerialReader.Default())
  // The permission flag decides whether CameraUvcStrategy picks this device. Plugging in the same
  // device again with true updates the flag.
  shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permitted)
  return device
}

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
    // Plugged in before the host and mount, so the camera can open as soon as UsbCameraView is
    // created.
    plugCamera(activity, permitted = true)
    val host = ExpoHost(activity)
    for ((name, module) in host.modules) {
      println("$name: ${module.syncFunctions.keys + module.asyncFunctions.keys}" +
        (module.view?.let { " view ${it.asyncFunctions.keys}, events ${it.events}" } ?: ""))
    }
    // Order matters: isKioskActive runs after startKiosk and before stopKiosk, and the looper is
    // idled after each call so posted work lands first.
    for (function in listOf("isDeviceOwner", "startKiosk", "isKioskActive", "stopKiosk")) {
      val result = host.call("KioskMode", function)
      ShadowLooper.idleMainLooper()
      println("KioskMode.$function() -> $result")
    }
    val photo = File(activity.cacheDir, "photo.jpg")
    println("UsbCamera mounts UsbCameraView")
    val view = host.mount("UsbCamera")
    println("UsbCamera.isCameraConnected() -> ${host.callView("UsbCamera", "isCameraConnected", view)}")
    println("UsbCamera.takePicture(${photo.path}) -> ${host.callView("UsbCamera", "takePicture", view, photo.path)}")
    println("KioskMode.saveImageToAlbum -> ${host.callAsync("KioskMode", "saveImageToAlbum", "file://$photo", "Example", "photo.jpg")}")
    println("UsbCamera.getLogcat() -> ${host.callAsync("UsbCamera", "getLogcat")}")
    host.drop("UsbCamera", view)
    // Called after drop, so the view answers with its camera closed.
    println("UsbCamera drops UsbCameraView; isCameraConnected() -> ${host.callView("UsbCamera", "isCameraConnected", view)}")
  }
}
