/*
 * Wraps an activity context so it can be passed where a LifecycleOwner is needed. The lifecycle
 * comes from the wrapped context, and receiver registration on API 33 and up adds the not-exported
 * flag. The wrapper also returns itself as the application context, so registrations made through
 * that context go through these overrides too.
 */
package expo.modules.usbcamera

import android.content.Context

class LifecycleContextWrapper(private val activityContext: Context) : android.content.ContextWrapper(activityContext), androidx.lifecycle.LifecycleOwner {
    override val lifecycle: androidx.lifecycle.Lifecycle
        get() {
            val owner = activityContext
            if (owner is androidx.lifecycle.LifecycleOwner) {
                return owner.lifecycle
            }
            // The check runs on each read of lifecycle, not at construction, so a non-owner
            // context fails only when the lifecycle is first requested.
            throw IllegalStateException("activityContext is not a LifecycleOwner!")
        }

    // On API 33+, receivers registered through this context get the RECEIVER_NOT_EXPORTED flag.
    @Suppress("DEPRECATION")
    override fun registerReceiver(receiver: android.content.BroadcastReceiver?, filter: android.content.IntentFilter?): android.content.Intent? {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            super.registerReceiver(receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            super.registerReceiver(receiver, filter)
        }
    }

    /**
     * Uses the same API 33 flag rule as the two-argument overload and passes the broadcast
     * permission and handler through unchanged.
     */
    @Suppress("DEPRECATION")
    override fun registerReceiver(receiver: android.content.BroadcastReceiver?, filter: android.content.IntentFilter?, broadcastPermission: String?, handler: android.os.Handler?): android.content.Intent? {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            super.registerReceiver(receiver, filter, broadcastPermission, handler, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            super.registerReceiver(receiver, filter, broadcastPermission, handler)
        }
    }

    // The wrapper itself serves as the application context
    override fun getApplicationContext(): android.content.Context {
        return this
    }
}
