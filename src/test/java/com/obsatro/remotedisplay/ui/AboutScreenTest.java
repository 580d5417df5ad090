/*
 * Starts MainActivity with the launcher intent and checks the About screen. It covers the app
 * version and hidden source rows, the three legal pages shown in a WebView under their own
 * fragment tags, and the eighth version tap turning on the overlay. It also covers back handling
 * on home and the Frutiger typeface of the About text. The static launch, idle, click and text
 * helpers are shared with AboutVersionTest. Every action is followed by idling the main looper, so
 * posted fragment changes and view updates have run before anything is asserted.
 */
package com.obsatro.remotedisplay.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obsatro.remotedisplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test per function of the About screen, through MainActivity as the launcher starts it. NATIVE graphics: the
 * window is visible, as on a phone, so the overlay listens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutScreenTest {

    /**
     * The launch intent is the one the package manager gives for the app's own package, so the
     * activity starts as from the launcher.
     */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(MainActivity activity, int id) {
        // performClick returns true only when a click listener is set, so a view left without one
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionWithoutSourceRowsAndBackReturnsHome() {
        MainActivity activity = launch().get();
        click(activity, R.id.aboutButton);
        assertEquals("1.0-00000018", text(activity, R.id.appVersionContent));
        // Without a session, the source version title and content are gone.
        assertEquals(View.GONE, activity.findViewById(R.id.sourceVersionTitle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sourceVersionContent).getVisibility());

        click(activity, R.id.back);
        assertTrue(activity.findViewById(R.id.aboutButton).isShown());
        // Back replaces the About screen with home, so its version view is no longer in the
        // hierarchy.
        assertNull(activity.findViewById(R.id.appVersionContent));
    }

    @Test
    public void legalPagesShowTheirHtmlUnderOwnTagAndBackReturnsToAbout() throws Exception {
        MainActivity activity = launch().get();
        click(activity, R.id.aboutButton);
        // Each row pairs a button with the raw resource whose HTML its page must load, and tags
        // holds the fragment tag of the same page at the same index.
        int[][] pages = {{R.id.openSourceLicenses, R.raw.open_source_licenses},
                {R.id.openEula, R.raw.eula}, {R.id.openPrivacy, R.raw.privacy}};
        String[] tags = {"OpenSourceLicenses", "Eula", "Privacy"};
        for (int i = 0; i < pages.length; i++) {
            click(activity, pages[i][0]);
            String html;
            try (InputStream in = activity.getResources().openRawResource(pages[i][1])) {
                // The expected page is the raw file read whole as UTF-8, compared with the data
                // last given to loadDataWithBaseURL.
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            WebView webView = activity.findViewById(R.id.webView);
            assertEquals(html, shadowOf(webView).getLastLoadDataWithBaseURL().data);
            assertEquals(tags[i], activity.getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container).getTag());

            // Back closes the page's fragment, removing the WebView, and About shows again before
            // the next page is opened.
            pressBack(activity);
            assertNull(activity.findViewById(R.id.webView));
            assertTrue(activity.findViewById(R.id.appVersionContent).isShown());
        }
    }

    @Test
    public void eighthVersionTapShowsOverlayUntilNextStart() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        View overlay = activity.findViewById(R.id.overlay_view);
        click(activity, R.id.aboutButton);
        // Seven taps leave the overlay hidden; only the eighth turns it on.
        for (int tap = 1; tap <= 7; tap++) {
            click(activity, R.id.appVersionContent);
        }
        assertEquals(View.GONE, overlay.getVisibility());
        click(activity, R.id.appVersionContent);
        assertEquals("Overlay enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // With no session yet, both size rows read NA and the latency reads "- ms".
        assertEquals("NA", text(activity, R.id.display_request_value));
        assertEquals("NA", text(activity, R.id.display_reply_value));
        assertEquals("- ms", text(activity, R.id.touch_feedback_latency_value));

        // A full stop and restart turns the overlay off again, so it lasts only until the next
        // start.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void backKeyOnHomeFinishesOnlyWhenHomeIsAlreadyShowing() {
        MainActivity activity = launch().get();
        View home = activity.findViewById(R.id.homeScreenView);
        home.setVisibility(View.GONE); // as while the remote display is up
        // The first back only brings home back; the activity finishes only on a back pressed while
        // home is already showing.
        pressBack(activity);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(MainActivity activity) {
        // A down and an up are both sent, as a real key press would send them, and the looper is
        // idled so the handling has run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void aboutTextUsesFrutigerFromAssets() {
        MainActivity activity = launch().get();
        click(activity, R.id.aboutButton);
        Paint frutiger = new Paint();
        frutiger.setTypeface(Typeface.createFromAsset(activity.getAssets(), "navui_frutigernext_regular.ttf"));
        String sample = "About 1.0-00000018 Privacy";
        // The asset font must measure the sample differently from the default font, or the equal
        // widths checked below would prove nothing.
        assertNotEquals(new Paint().measureText(sample), frutiger.measureText(sample), 0.01f);
        for (int id : new int[]{R.id.back, R.id.appVersionContent, R.id.sourceVersionTitle,
                R.id.sourceVersionContent, R.id.openEula, R.id.openPrivacy, R.id.openSourceLicenses}) {
            TextView view = activity.findViewById(id);
            // Each About text view must be a FrutigerTextView whose typeface measures the sample
            // to within 0.01 of the asset font.
            assertTrue(view instanceof FrutigerTextView);
            Paint paint = new Paint();
            paint.setTypeface(view.getTypeface());
            assertEquals(frutiger.measureText(sample), paint.measureText(sample), 0.01f);
        }
    }
}
