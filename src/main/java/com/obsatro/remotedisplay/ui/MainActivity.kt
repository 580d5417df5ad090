/*
 * Full-screen activity that shows the remote display in a TextureView and drives the USB session
 * taken from the application. onCreate builds the application objects before anything reads them.
 * On the first onStart it waits for the first global layout so the texture size is known, and only
 * then registers the detach/permission receiver and attaches accessories. Later starts handle the
 * intent at once. Attach, detach and permission results all end in calls on the shared Session,
 * which runs between onStart and onStop and is disposed in onDestroy. A single fragment container
 * holds the home and about screens, and the home callbacks switch immersive mode and
 * keep-screen-on.
 */
package com.obsatro.remotedisplay.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Point
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import com.obsatro.remotedisplay.R
import com.obsatro.remotedisplay.RemoteDisplayApplication
import com.obsatro.remotedisplay.audio.DisplaySizeProvider
import com.obsatro.remotedisplay.audio.Session
import com.obsatro.remotedisplay.state.ActiveStateHolder
import com.obsatro.remotedisplay.state.StateListener
import com.obsatro.remotedisplay.ui.fragment.AboutFragment
import com.obsatro.remotedisplay.ui.fragment.BaseAboutFragment
import com.obsatro.remotedisplay.ui.fragment.HomeFragment
import com.obsatro.remotedisplay.ui.fragment.HtmlTextFragment

private const val TAG = "MainActivity"
/**
 * Must equal the action of the permission intent built by RemoteDisplayApplication, since that is
 * the broadcast usbReceiver waits for.
 */
private const val ACTION_USB_ACCESSORY_PERMISSION = "com.obsatro.usbdisplay.source.ACTION_USB_ACCESSORY_PERMISSION"
@Suppress("PrivatePropertyName")
class MainActivity : AppCompatActivity(),
    DisplaySizeProvider,
    AboutFragment.OnAboutActionListener,
    HomeFragment.HomeListener {

    /**
     * Last captured frame returned by getLastFrame. captureLastFrame recycles it before storing a
     * new one.
     */
    private var bitmap: Bitmap? = null
    /**
     * Becomes true once the first global layout has been handled. After that, onStart handles USB
     * intents directly instead of adding the layout listener again.
     */
    private var layoutReady = false
    private lateinit var remoteSessionManager: Session
    private lateinit var overlayManager: ActiveStateHolder
    /**
     * Texture view size in pixels, set at first layout and possibly swapped in
     * onConfigurationChanged. getSize throws if it is read before the first layout.
     */
    private lateinit var surfaceResolution: Point

    val textureView: TextureView by lazy { findViewById<TextureView>(R.id.texture_view) }
    private val overlayView: OverlayView by lazy { findViewById<OverlayView>(R.id.overlay_view) }

    /**
     * Replaces whatever the container holds. When addToBackStack is true, the fragment's tag also
     * names the back-stack entry, so Back returns to the previous fragment.
     */
    private fun showFragment(fragment: BaseAboutFragment, addToBackStack: Boolean = true) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, fragment.fragmentTag).apply {
                if (addToBackStack) addToBackStack(fragment.fragmentTag)
            }.commit()
    }

    /**
     * Jump-cut makes rotation switch without an animation. The attributes object is assigned back
     * because changing the returned copy alone does not reach the window.
     */
    private fun setupWindow() {
        window.attributes.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT
        window.attributes = window.attributes
    }

    /**
     * An attach intent carries one accessory, which is attached with mode false. Any other intent,
     * such as a normal launch, attaches every accessory UsbManager currently lists with mode true.
     * A null list or a missing extra attaches nothing.
     */
    private fun handleUsbIntent(intent: Intent) {
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED == intent.action) {
            val accessory = intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)
            if (accessory != null) {
                remoteSessionManager.attachAccessoryWithMode(accessory, false)
            }
        } else {
            val accessoryList =
                (getSystemService(Context.USB_SERVICE) as UsbManager).accessoryList
            if (accessoryList != null) {
                for (accessory in accessoryList) {
                    remoteSessionManager.attachAccessoryWithMode(accessory, true)
                }
            }
        }
    }

    /**
     * Handles detach broadcasts and the answer to the permission request. A broadcast without an
     * accessory extra does nothing.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive() intent: $intent")
            val accessory: UsbAccessory? = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY)
            when {
                UsbManager.ACTION_USB_ACCESSORY_DETACHED == intent.action -> {
                    Log.d(TAG, "onReceive() usb accessory detached")
                    accessory?.let {
                        remoteSessionManager.detachAccessory(it)
                    }
                }
                ACTION_USB_ACCESSORY_PERMISSION == intent.action -> {
                    // get our permission request, if any
                    accessory?.also {
                        // A missing EXTRA_PERMISSION_GRANTED counts as denied, so only an explicit
                        // grant attaches the accessory.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            Log.d(TAG, "Accessory permission granted: $accessory")
                            remoteSessionManager.attachAccessoryWithMode(it, false)
                        } else {
                            Log.d(TAG, "Accessory permission denied: $accessory")
                        }
                    }
                }
            }
        }
    }

    private val usbIntentFilter = IntentFilter().apply {
        addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
        addAction(ACTION_USB_ACCESSORY_PERMISSION)
    }

    /**
     * Runs once. The texture view has its real size only after layout, so the resolution is stored
     * here before the receiver is registered and accessories are attached. The listener then
     * removes itself and sets layoutReady, so later onStart calls skip it.
     */
    private val layoutListener =
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                surfaceResolution = Point(textureView.width, textureView.height)

                registerReceiver(usbReceiver, usbIntentFilter)
                handleUsbIntent(intent)
                // Undoes the onHomeHidden call made in onCreate: clears keep-screen-on and shows
                // the system bars.
                onHomeShown()

                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                layoutReady = true
            }
        }

    private val overlayListener = object : StateListener {
        override fun onStateChanged() {
            // runOnUiThread lets the state change arrive from any thread while the view change
            // itself runs on the UI thread.
            runOnUiThread { updateOverlayVisibility() }
        }
    }

    private fun updateOverlayVisibility() {
        overlayView.visibility = if (overlayManager.isActive) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The application objects are built before super.onCreate, and before the two fields below
        // read them from the companion.
        onHomeHidden()
        RemoteDisplayApplication.initialize(this)
        super.onCreate(savedInstanceState)
        remoteSessionManager = RemoteDisplayApplication.remoteSessionManager
        overlayManager = RemoteDisplayApplication.overlayManager
        setupWindow()
        setContentView(R.layout.activity_main)
        // Only a fresh start adds the home fragment; after recreation the fragment manager
        // restores the previous one. It is not put on the back stack, so no entry is left to pop
        // below it.
        if (savedInstanceState === null) {
            showFragment(HomeFragment(), false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(usbReceiver)
        // Disposes the shared session. The application still holds the reference until the next
        // initialize replaces it.
        remoteSessionManager.dispose()
    }

    /**
     * A later attach intent delivered to this running activity is handled like the
     * single-accessory case of handleUsbIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_ACCESSORY_ATTACHED) {
            val accessory = intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)
            Log.d(TAG, "onNewIntent() accessory $accessory intent $intent")

            accessory?.let {
                Log.d(TAG, "onNewIntent() usb accessory attached")
                remoteSessionManager.attachAccessoryWithMode(it, false)
            }
        } else {
            Log.e(TAG, "onNewIntent() unhandled intent $intent")
        }
    }

    override fun onStart() {
        super.onStart()
        // The overlay is reset to inactive and the listener added before the first visibility
        // update. The view therefore starts hidden and then follows later state changes.
        overlayManager.isActive = false
        overlayManager.addListener(overlayListener)
        updateOverlayVisibility()
        // Before the first layout the texture size is unknown, so USB handling waits for
        // layoutListener.
        if (layoutReady) {
            handleUsbIntent(intent)
        } else {
            window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }
        remoteSessionManager.start()
    }

    override fun onStop() {
        super.onStop()
        remoteSessionManager.stop()
        overlayManager.removeListener(overlayListener)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // On regaining focus, a visible home fragment repeats its hidden notice. Any other
            // fragment is left alone.
            val homeFragment =
                supportFragmentManager.findFragmentById(R.id.fragment_container)
                        as? HomeFragment

            homeFragment?.run {
                repeatHomeHiddenNotice()
            }
        }
    }
    /**
     * Null until captureLastFrame stores a bitmap, and also when the view had no size at capture
     * time.
     */
    override fun getLastFrame(): Bitmap? = bitmap

    @Suppress("DEPRECATION")
    override fun getSize(): Point = surfaceResolution

    /**
     * Keeps the screen on and applies the immersive flags stored in the companion.
     */
    override fun onHomeHidden() {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window?.decorView?.systemUiVisibility = systemUiVisibility
    }

    override fun onHomeShown() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    override fun onAboutClicked() {
        showFragment(AboutFragment())
    }

    /**
     * The three open methods differ only in the raw resource and name handed to HtmlTextFragment.
     * Each result goes on the back stack.
     */
    override fun openEula() {
        showFragment(HtmlTextFragment.companion.newInstance(
            R.raw.eula, "Eula"))
    }

    override fun openPrivacy() {
        showFragment(HtmlTextFragment.companion.newInstance(
            R.raw.privacy, "Privacy"))
    }

    override fun openSourceLicenses() {
        showFragment(HtmlTextFragment.companion.newInstance(
            R.raw.open_source_licenses, "OpenSourceLicenses"))
    }

    /**
     * Back navigation only happens for a BaseAboutFragment whose handleBackPressed returns false,
     * that is, one that did not use up the press; otherwise the press is consumed.
     */
    override fun onBackPressed() {
        val fragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container)
                    as? BaseAboutFragment
        fragment?.run {
            if (!handleBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    /**
     * Reads the stored resolution through getSize, so it reflects the size before any swap in
     * onConfigurationChanged.
     */
    private val isLandscape : Boolean
        get() = size.x > size.y

    @Suppress("DEPRECATION")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Example: a stored 1080x1920 gives portrait. If the new configuration reports landscape,
        // the orientations differ and the stored size becomes 1920x1080. If they match, the size
        // is left unchanged.
        val newOrientation = if (isLandscape) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
        if (newOrientation != newConfig.orientation) {
            //Apparently point width & height need to be swapped manually
            surfaceResolution = Point(size.y, size.x)
        }

        // Called after the possible swap, so the session is notified with the size already
        // updated.
        remoteSessionManager.onConfigurationChanged()
    }

    /**
     * Recycles the previous bitmap first. A view with zero width or height stores null instead of
     * a frame.
     */
    override fun captureLastFrame() {
        lastFrame?.recycle()

        bitmap = if (textureView.width > 0 && textureView.height > 0) {
            var result = textureView.bitmap
            if (result != null) {
                // Below Android P the captured bitmap is redrawn through the view's transform
                // matrix with filtering. From P on, the bitmap from TextureView is kept as is.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    val transform = textureView.getTransform(null)
                    result = Bitmap.createBitmap(result, 0,
                        0, result.width, result.height, transform, true)
                }
            }
            result
        } else {
            null
        }
    }

    private companion object {
        /**
         * Immersive sticky flags used by onHomeHidden. Layout extends under the system bars while
         * both the navigation and status bars stay hidden.
         */
        @SuppressLint("InlinedApi")
        private var systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
