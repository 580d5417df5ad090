/*
 * Checks two parts of the About screen through the helpers of AboutScreenTest. The first is the
 * countdown toasts that version taps give before the overlay is enabled. The second is the source
 * version rows, which follow the session's name, version and connection. For the rows the
 * application is replaced by FakeSessionApp, whose FakeSession reads static fields the test sets
 * and keeps the listeners the screen adds. The test can then change that state and call the
 * listeners itself.
 */
package com.obsatro.remotedisplay.ui;

import android.hardware.usb.UsbAccessory;

import com.obsatro.remotedisplay.R;
import com.obsatro.remotedisplay.RemoteDisplayApplication;
import com.obsatro.remotedisplay.audio.ConnectionListener;
import com.obsatro.remotedisplay.audio.DecoderConfig;
import com.obsatro.remotedisplay.audio.DisplaySession;
import com.obsatro.remotedisplay.audio.Session;
import com.obsatro.remotedisplay.audio.SessionInfo;
import com.obsatro.remotedisplay.touch.TouchStatsManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.obsatro.remotedisplay.ui.AboutScreenTest.*;
import static org.junit.Assert.*;

/** The version tap count and the source version rows of the About screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutVersionTest {

    @Test
    public void toastsStartAtFourthTapAndCountRestartsWhenAboutReopens() {
        MainActivity activity = launch().get();
        click(activity, R.id.aboutButton);
        for (int tap = 1; tap <= 3; tap++) {
            click(activity, R.id.appVersionContent);
        }
        // The first three taps show no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        click(activity, R.id.appVersionContent);
        // The countdown is 8 minus the taps so far, so the fourth tap reports 4.
        assertEquals(countdown(4), ShadowToast.getTextOfLatestToast());

        // Leaving and reopening About starts the count again from zero.
        click(activity, R.id.back);
        click(activity, R.id.aboutButton);
        for (int tap = 1; tap <= 7; tap++) {
            click(activity, R.id.appVersionContent);
            // The toast count starts at 1 for the toast of the earlier visit and grows by one from
            // the fourth tap on: 2 after tap 4, 5 after tap 7.
            assertEquals(1 + Math.max(0, tap - 3), ShadowToast.shownToastCount());
        }
        // Seven taps leave 8 - 7 = 1.
        assertEquals(countdown(1), ShadowToast.getTextOfLatestToast());
    }

    private static String countdown(int left) {
        return "You are " + left + " click(s) away from enabling the overlay!";
    }

    @Test
    @Config(application = FakeSessionApp.class)
    public void sourceRowsShowOnlyWhenConnectedWithNameAndVersion() {
        MainActivity activity = launch().get();
        click(activity, R.id.aboutButton);
        // Each case is {name, version, connected}; only the first has all three, and each of the
        // others lacks one.
        Object[][] cases = {{"HU", "2.1", true}, {null, "2.1", true}, {"HU", null, true}, {"HU", "2.1", false}};
        for (Object[] c : cases) {
            FakeSession.name = (String) c[0];
            FakeSession.version = (String) c[1];
            FakeSession.connected = (Boolean) c[2];
            // The listeners are called on a copy, so one that adds or removes itself during the
            // call can't break the loop.
            for (ConnectionListener listener : new ArrayList<>(FakeSession.listeners)) {
                listener.onStateChanged(false);
            }
            idle();
            // The rows show only with a name, a version and a connection; otherwise both texts are
            // empty.
            boolean shown = c[0] != null && c[1] != null && (Boolean) c[2];
            assertEquals(shown, activity.findViewById(R.id.sourceVersionTitle).isShown());
            assertEquals(shown, activity.findViewById(R.id.sourceVersionContent).isShown());
            // The title puts the source name in parentheses.
            assertEquals(shown ? "Source version (HU)" : "", text(activity, R.id.sourceVersionTitle));
            assertEquals(shown ? "2.1" : "", text(activity, R.id.sourceVersionContent));
        }
    }

    public static class FakeSessionApp extends RemoteDisplayApplication {
        @Override
        public Session createRemoteSessionManager(MainActivity activity, TouchStatsManager stats) {
            // The listener list is static and outlives each activity, so it is emptied before a
            // new session is handed out.
            FakeSession.listeners.clear();
            return new FakeSession();
        }
    }

    /** A session the test sets: identified by name and version, connected or not. */
    static final class FakeSession implements Session, DisplaySession {
        /**
         * The fields are static so the test can set the state without a reference to the instance
         * the app created; each case above overwrites all three.
         */
        static String name, version;
        static boolean connected;
        static final List<ConnectionListener> listeners = new ArrayList<>();

        public String getName() { return name; }
        public String getVersion() { return version; }
        public boolean isConnected() { return connected; }
        public void addListener(ConnectionListener l) { listeners.add(l); }
        public void removeListener(ConnectionListener l) { listeners.remove(l); }
        /**
         * The same object serves as its own display session.
         */
        public DisplaySession getDisplaySession() { return this; }
        public void detachAccessory(UsbAccessory a) {}
        public void attachAccessoryWithMode(UsbAccessory a, boolean b) {}
        public void setVolume(float v) {}
        public float getVolume() { return 1; }
        public void start() {}
        public void stop() {}
        public void onConfigurationChanged() {}
        public void dispose() {}
        /**
         * The display side reports fixed values: not too small, not running, no identifications,
         * and no session info or decoder config.
         */
        public boolean isScreenTooSmall() { return false; }
        public boolean isRunning() { return false; }
        public int getIdentificationCount() { return 0; }
        public SessionInfo getSessionInfo() { return null; }
        public DecoderConfig getDecoderConfig() { return null; }
        public void addFirstFrameListener(Function0<Unit> l) {}
        public void removeFirstFrameListener(Function0<Unit> l) {}
    }
}
