package expo.modules.kioskmode

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName

/**
 * Applies the lock task allow-list before pinning, so the pin happens under the updated list.
 */
internal class StartKioskRunnable(
		private val manager: DevicePolicyManager,
		private val packageName: String,
		private val componentName: ComponentName,
		private val activity: Activity
) : Runnable {

		/**
		 * Configure lock task packages and enter lock task (kiosk) mode.
		 * Catches and logs any exceptions instead of crashing the app.
		 */
		override fun run() {
				// Any failure is only printed; the JavaScript caller has already been told true.
				try {
						// Only if the app is the device owner
						if (manager.isDeviceOwnerApp(packageName)) {
								// Whitelist Only this App
								manager.setLockTaskPackages(componentName, arrayOf(packageName))
						}

						// Runs even when the app is not device owner.
						activity.startLockTask()
				} catch (e: Exception) {
						e.printStackTrace()
				}
		}
}
