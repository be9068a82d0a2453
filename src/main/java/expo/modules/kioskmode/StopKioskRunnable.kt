package expo.modules.kioskmode

import android.app.Activity

internal class StopKioskRunnable(private val activity: Activity) : Runnable {
		/**
		 * Exit lock task (kiosk) mode. Catches and logs exceptions.
		 */
		override fun run() {
				try {
						// Failures here are printed and never reach the caller.
						activity.stopLockTask()
				} catch (e: Exception) {
						e.printStackTrace()
				}
		}
}
