/*
 * Base class for display tests. Before each test it registers a recording H.264 decoder with
 * ShadowMediaCodec, plugs a standard HeadUnit with a DisplaySource as part 2, and launches
 * MainActivity from the launcher intent with a SurfaceTexture already set. Subclasses then call
 * attach or attachAndRun and drive the source, rotate or tap the phone, and read what the decoder
 * got, the requests and inputs the source recorded, and the texture view's transform. Teardown
 * closes the head unit, destroys the activity and settles.
 */
package com.obsatro.remotedisplay.display;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbManager;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obsatro.remotedisplay.RemoteDisplayApplication;
import com.obsatro.remotedisplay.audio.Session;
import com.obsatro.remotedisplay.host.DisplaySource;
import com.obsatro.remotedisplay.host.HeadUnit;
import com.obsatro.remotedisplay.host.Host;
import com.obsatro.remotedisplay.host.UsbLinkShadow;
import com.obsatro.remotedisplay.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** The app as the launcher starts it, with the head-unit stand-in and its display source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbLinkShadow.class)
public abstract class DisplayLink {
    HeadUnit unit;
    DisplaySource source;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Session session;
    /** First byte (the stand-in's frame number) of each frame the phone's decoder got. */
    final List<Integer> decoded = new CopyOnWriteArrayList<>();

    @Before
    public void launch() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> {
                    // Empty input buffers, such as those a test queues to free a busy codec,
                    // record nothing.
                    if (in.hasRemaining()) {
                        // An absolute get reads the first byte without moving the position, so the
                        // whole buffer is still copied to the output.
                        decoded.add((int) in.get(in.position()));
                    }
                    out.put(in);
                }));
        unit = HeadUnit.standard();
        source = new DisplaySource(unit);
        source.live = false;
        unit.setPart(2, source);
        UsbLinkShadow.plug(unit);
        Context context = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        activity = controller.get();
        activity.getTextureView().setSurfaceTexture(new SurfaceTexture(0));
        Host.settle();
        session = RemoteDisplayApplication.Companion.getRemoteSessionManager();
    }

    @After
    public void unplug() throws Exception {
        unit.close();
        controller.pause().stop().destroy();
        Host.settle();
    }

    /** Plugs the head unit in and grants permission; returns once the display is requested. */
    void attach() throws Exception {
        controller.newIntent(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, HeadUnit.accessory()));
        Host.settle();
        UsbLinkShadow.answerPermission(true);
        // Returns once the app has sent its first display request to the source.
        Host.await(() -> !source.requests.isEmpty());
    }

    /** Attaches and starts the video with a key frame, so the display runs. */
    void attachAndRun() throws Exception {
        attach();
        // Key frame number 0 with both time fields 0; a key frame is what makes the session run.
        source.sendFrame(true, 0, 0, 0);
        Host.await(session::isRunning);
        Host.settle();
    }

    /** Delta frames with these numbers. */
    void frames(int... numbers) throws Exception {
        for (int number : numbers) {
            source.sendFrame(false, number, 0, 0);
        }
        Host.settle();
    }

    /** Turns the phone to a Surface.ROTATION_* as the system does: display, then configuration. */
    void rotate(int rotation) {
        // ROTATION_90 and ROTATION_270 are odd and give landscape; 0 and 180 give portrait.
        turn(rotation % 2 == 1 ? "+land" : "+port", rotation);
    }

    void turn(String qualifiers, int rotation) {
        // Qualifiers first, then the display's rotation, then the configuration change.
        RuntimeEnvironment.setQualifiers(qualifiers);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        controller.configurationChange(new Configuration(
                RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        Host.settle();
    }

    /** Touches the window at x, y: down, then up after the given time; returns the down time. */
    long tap(float x, float y, long millis) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving simulated time here makes the up event's time down plus millis.
        Host.advance(millis);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
        return down;
    }

    /** The turn, in degrees, of the texture view's transform. */
    int viewRotation() {
        // Maps the unit x vector through the transform; the angle of the result is the turn.
        float[] x = {1, 0};
        activity.getTextureView().getTransform(null).mapVectors(x);
        // Adding 360 before the modulo keeps the result in 0 to 359: a vector mapped to (0, -1)
        // gives -90, returned as 270.
        return (int) (Math.round(Math.toDegrees(Math.atan2(x[1], x[0]))) + 360) % 360;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
