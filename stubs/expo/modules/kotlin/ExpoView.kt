// Stand-in for the Expo modules runtime's native view base and view events. Not the real runtime.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

/** Base of native views, keeping [appContext] for its subclasses. */
open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
