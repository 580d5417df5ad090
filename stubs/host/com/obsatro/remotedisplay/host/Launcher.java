package com.obsatro.remotedisplay.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Host stand-in: does the phone's part of starting the app, under Robolectric. It launches the
 * app's launcher activity through the launcher intent (the application starts first), performs
 * the steps given on the command line, keeps the main looper running between them, writes a PNG
 * of the activity window after each step to target/screens/ and prints the app's log.
 * Steps: click:ID_NAME, touch:X,Y, back, rotate, wait:MS, and for the head-unit stand-in plug
 * (attach it), grant / deny (answer the USB permission request) and unplug (detach it).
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
            controller = Robolectric.buildActivity(activityClass, launch).setup();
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

        private static void touch(Activity activity, float x, float y) {
            View root = activity.getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }

        private void rotate(Activity activity) {
            boolean portrait = activity.getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_LANDSCAPE;
            RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
            controller.configurationChange(new Configuration(
                    RuntimeEnvironment.getApplication().getResources().getConfiguration()));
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
            root.draw(new Canvas(bitmap));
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
