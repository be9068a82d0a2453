package expo.modules.kioskmode

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Device Admin receiver used by the kiosk mode module.
 *
 * This receiver shows toasts on enable/disable events and provides a [ComponentName]
 * used by the module to configure lock task features.
 */
class AdminReceiver : DeviceAdminReceiver() {
		/**
		 * Called when the app is granted Device Admin.
		 * Shows a toast confirming enablement.
		 */
		override fun onEnabled(context: Context, intent: Intent) {
				// The base call runs before the toast so the framework's own enable handling is
				// never skipped.
				super.onEnabled(context, intent)
				Toast.makeText(context, "Acme Admin Enabled", Toast.LENGTH_SHORT).show()
		}

		/**
		 * Called when the app is removed from Device Admin.
		 * Shows a toast confirming disablement.
		 */
		override fun onDisabled(context: Context, intent: Intent) {
				super.onDisabled(context, intent)
				Toast.makeText(context, "Acme Admin Disabled", Toast.LENGTH_SHORT).show()
		}

		companion object {
				/**
				 * Returns the [ComponentName] for this [AdminReceiver].
				 */
				fun getComponentName(context: Context): ComponentName {
						// The application context keeps this name independent of the calling
						// activity, so it always matches the receiver registered for the package.
						return ComponentName(context.applicationContext, AdminReceiver::class.java)
				}
		}
}
