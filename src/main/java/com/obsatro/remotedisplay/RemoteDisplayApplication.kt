/*
 * Keeps one process-wide application instance and, on request, builds the touch-stats,
 * overlay-state and USB session objects that the activity then reads through the companion.
 * onCreate stores the instance. initialize, called with the activity, must run before any
 * companion getter is read, or the lateinit fields throw. The create methods are open so a
 * subclass can supply other implementations.
 */
package com.obsatro.remotedisplay

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import com.obsatro.remotedisplay.audio.Session
import com.obsatro.remotedisplay.audio.UsbRemoteSessionManager
import com.obsatro.remotedisplay.state.ActiveStateHolder
import com.obsatro.remotedisplay.state.ActiveStateHolderImpl
import com.obsatro.remotedisplay.touch.TouchStatsManager
import com.obsatro.remotedisplay.touch.TouchStatsManagerImpl
import com.obsatro.remotedisplay.ui.MainActivity

@Suppress("UNCHECKED_CAST")
open class RemoteDisplayApplication: Application() {
    companion object {
        /**
         * Set in onCreate, which Android runs before any activity is created, so initialize called
         * from an activity's onCreate can already reach it.
         */
        private lateinit var instance: RemoteDisplayApplication

        val remoteSessionManager get() = instance.remoteSessionManager
        fun initialize(mainActivity: MainActivity) = instance.initialize(mainActivity)
        val overlayManager get() = instance.overlayManager
        val touchStatsManager get() = instance.touchStatsManager
    }

    private lateinit var remoteSessionManager: Session
    private lateinit var overlayManager: ActiveStateHolder
    private lateinit var touchStatsManager: TouchStatsManager

    /**
     * The permission intent is restricted to this package and uses the same action that
     * MainActivity's receiver filters on. The texture view is passed as a lambda, so it is looked
     * up only when called.
     */
    open fun createRemoteSessionManager(mainActivity: MainActivity, touchStatsManager: TouchStatsManager): Session {
        val permissionIntent = Intent("com.obsatro.usbdisplay.source.ACTION_USB_ACCESSORY_PERMISSION").apply {
            setPackage(packageName)
        }
        return UsbRemoteSessionManager(this,
                getSystemService(Context.USB_SERVICE) as UsbManager,
                { mainActivity.textureView },
                permissionIntent,
                mainActivity,
                touchStatsManager)

    }

    open fun createTouchStatsManager(): TouchStatsManager = TouchStatsManagerImpl()

    open fun createOverlayManager(): ActiveStateHolder = ActiveStateHolderImpl()

    /**
     * The stats manager is built first because the session takes it, and attachTo then links it to
     * the finished session. Each call replaces all three objects.
     */
    fun initialize(mainActivity: MainActivity) {
        touchStatsManager = createTouchStatsManager()
        overlayManager = createOverlayManager()
        remoteSessionManager = createRemoteSessionManager(mainActivity, touchStatsManager)
        touchStatsManager.attachTo(remoteSessionManager)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
