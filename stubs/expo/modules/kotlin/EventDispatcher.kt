// Stand-in for the Expo modules runtime's view events. Not the real runtime.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/** `val onX by EventDispatcher()` gives a callable that sends (view, "onX", payload) to the host. */
class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { payload -> view.appContext.dispatchEvent(view, property.name, payload) }
}
