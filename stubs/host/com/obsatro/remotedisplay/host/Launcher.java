package com.obsatro.remotedisplay.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbManager;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Host stand-in: does the phone's part of starting the app, under Robolectric. It launches the
 * app's launcher activity through the launcher intent (the application starts first), performs
 * the steps given on the command line, keeps the main looper running between them, writes a PNG
 * of the activity window after each step to target/screens/ and prints the app's log.
 * Steps: click:ID_NAME, touch:X,Y, back, rotate, wait:MS, and for the head-unit stand-in plug
 * (attach it), plug:small (one whose display source refuses surfaces below 800x480), grant /
 * deny (answer the USB permission request) and unplug (detach it). The launcher registers the
 * phone's AVC decoder and gives the texture view its SurfaceTexture, as the system does.
 */
public final class Launcher {

    public static void main(String[] args) {
        System.setProperty("launcher.steps", String.join(" ", args));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = UsbLinkShadow.class)
    public static final class Run {
        private ActivityController<? extends Activity> controller;
        private HeadUnit headUnit;
        private int shot;

        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> activityClass =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // The phone's AVC decoder (a pass-through) and the texture view's SurfaceTexture,
            // which the system makes when the view is first drawn.
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                    new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
            controller = Robolectric.buildActivity(activityClass, launch).setup();
            giveSurfaceTexture(controller.get());
            idle(500);
            screenshot("start");
            for (String step : System.getProperty("launcher.steps", "").trim().split("\\s+")) {
                if (!step.isEmpty()) {
                    perform(step);
                    idle(500);
                    screenshot(step);
                }
            }
            controller.pause().stop().destroy();
            idle(100);
        }

        private void perform(String step) throws Exception {
            String[] parts = step.split(":", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            Activity activity = controller.get();
            System.out.println("Launcher: step " + step);
            switch (parts[0]) {
                case "click":
                    int id = activity.getResources().getIdentifier(arg, "id", activity.getPackageName());
                    activity.findViewById(id).performClick();
                    break;
                case "touch":
                    String[] xy = arg.split(",");
                    touch(activity, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                    break;
                case "back":
                    activity.onBackPressed();
                    break;
                case "rotate":
                    rotate(activity);
                    break;
                case "wait":
                    idle(Long.parseLong(arg));
                    break;
                case "plug":
                    headUnit = HeadUnit.standard();
                    if (arg.equals("small")) {
                        // A head unit whose display source refuses surfaces below 800x480.
                        DisplaySource source = new DisplaySource(headUnit);
                        source.minWidth = 800;
                        source.minHeight = 480;
                        headUnit.setPart(2, source);
                    }
                    UsbLinkShadow.plug(headUnit);
                    controller.newIntent(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                            .putExtra(UsbManager.EXTRA_ACCESSORY, HeadUnit.accessory()));
                    break;
                case "grant":
                case "deny":
                    UsbLinkShadow.answerPermission(parts[0].equals("grant"));
                    break;
                case "unplug":
                    headUnit.close();
                    UsbLinkShadow.plug(null);
                    activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                            .putExtra(UsbManager.EXTRA_ACCESSORY, HeadUnit.accessory()));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
        }

        /**
         * A tap of 100 ms at window coordinates, as the touchscreen delivers it to the window;
         * 100 ms pass after each event (the head unit's answering frames come within that).
         */
        private static void touch(Activity activity, float x, float y) {
            View root = activity.getWindow().getDecorView();
            long down = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            root.dispatchTouchEvent(event);
            idle(100);
            event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            root.dispatchTouchEvent(event);
            idle(100);
        }

        private void rotate(Activity activity) {
            boolean portrait = activity.getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_LANDSCAPE;
            RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
            controller.configurationChange(new Configuration(
                    RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        }

        /** Gives each TextureView its SurfaceTexture and tells its listener, as the system does. */
        private static void giveSurfaceTexture(Activity activity) {
            ArrayDeque<View> views = new ArrayDeque<>();
            views.add(activity.getWindow().getDecorView());
            while (!views.isEmpty()) {
                View view = views.poll();
                if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null) {
                    TextureView texture = (TextureView) view;
                    SurfaceTexture surface = new SurfaceTexture(0);
                    texture.setSurfaceTexture(surface);
                    if (texture.getSurfaceTextureListener() != null) {
                        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface,
                                texture.getWidth(), texture.getHeight());
                    }
                }
                if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        views.add(((ViewGroup) view).getChildAt(i));
                    }
                }
            }
        }

        private static void idle(long millis) {
            Host.advance(millis);
        }

        private void screenshot(String step) throws IOException {
            View root = controller.get().getWindow().getDecorView();
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // What the window leaves transparent (the texture view, which Robolectric can't
            // draw) shows the black of a screen without video.
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OVER);
            // A dialog has a window of its own: drawn dimmed and centred over the activity's.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.translate((root.getWidth() - window.getWidth()) / 2f,
                        (root.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "_")));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Launcher: screen " + file);
        }
    }
}
