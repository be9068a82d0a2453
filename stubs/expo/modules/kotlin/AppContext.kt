// Stand-in for the Expo modules runtime (expo-modules-core), the host that loads these modules:
// only what the modules and the host's part call. Not the real runtime.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View

/** Settled once by the module with a value or an error code. The host hands one in with each async call. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/**
 * What a module sees of the app: its current activity, the app's context, and [sendEvent], the one
 * way view events reach the host.
 */
class AppContext(
  val currentActivity: Activity?,
  val reactContext: Context?,
  private val sendEvent: (view: View, name: String, payload: Map<String, Any?>) -> Unit
) {
  fun dispatchEvent(view: View, name: String, payload: Map<String, Any?>) = sendEvent(view, name, payload)
}
