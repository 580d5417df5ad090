/*
 * Drives the app's display through the activity, session, head unit and display source inherited
 * from DisplayLink, and checks each visible effect: what the app requests and decodes, what the
 * home screen, the too-small dialog and the overlay show, and how rotation and touches reach the
 * source. Each test first sets source fields such as minWidth or videoType, then calls attach or
 * attachAndRun. It then waits with Host.await for a session state, and calls Host.settle before
 * reading views.
 */
package com.obsatro.remotedisplay.display;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Surface;
import android.widget.ImageView;

import com.obsatro.remotedisplay.R;
import com.obsatro.remotedisplay.RemoteDisplayApplication;
import com.obsatro.remotedisplay.audio.UibcHandler;
import com.obsatro.remotedisplay.host.Host;
import com.obsatro.remotedisplay.ui.fragment.HomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test per function of the display, through the app joined to the head-unit stand-in. */
public class DisplayTest extends DisplayLink {

    @Test
    public void acceptedSessionDecodesFromKeyFrameAndHidesHomeOverlayShowsRequestAndReply() throws Exception {
        // The overlay is turned on first so the request and reply rows checked at the end are
        // filled in.
        RemoteDisplayApplication.Companion.getOverlayManager().setActive(true);
        attach();
        // A recorded request is {session id, width, height, dpi, first profile, first level}; only
        // the first four are compared, so session 1 asked for 320x470 at dpi 160 whatever profile
        // and level it named.
        assertArrayEquals(new int[]{1, 320, 470, 160}, Arrays.copyOf(source.requests.get(0), 4));
        Host.await(() -> session.getDisplaySession().getSessionInfo() != null);
        // Up to this point nothing is decoded and the home screen stays up, although the session
        // info is already there.
        frames(0);
        assertEquals(Arrays.asList(), decoded);
        assertTrue(shown(R.id.homeScreenView));

        // This is a key frame numbered 0, with time 0 and no touch times; after it, frames 0, 1
        // and 2 come out decoded in order.
        source.sendFrame(true, 0, 0, 0);
        frames(1, 2);
        Host.await(session::isRunning);
        Host.settle();
        assertEquals(Arrays.asList(0, 1, 2), decoded);
        assertFalse(shown(R.id.homeScreenView));
        // The request row shows the app's own surface size, and the reply row shows the source's
        // default 800x480 at dpi 160.
        assertEquals("320x470 dpi=160", text(R.id.display_request_value));
        assertEquals("800x480 dpi=160", text(R.id.display_reply_value));
    }

    @Test
    public void tooSmallReplyShowsDialogOncePerStateWithMoreInfo() throws Exception {
        // Every request narrower than 800 gets code 6, so the 320-wide surface asked for here is
        // refused as too small.
        source.minWidth = 800;
        attach();
        Host.await(session::isScreenTooSmall);
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The screen of this device is too small to show the display of Head unit.",
                shadowOf(dialog).getMessage().toString());
        // A recreated dialog, with a saved state, still names the source.
        Field shown = HomeFragment.class.getDeclaredField("tooSmallDialog");
        shown.setAccessible(true);
        AlertDialog recreated = (AlertDialog) ((DialogFragment) shown.get(activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container))).onCreateDialog(new Bundle());
        assertEquals(shadowOf(dialog).getMessage(), shadowOf(recreated).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The neutral button opens the explanation page through an ACTION_VIEW intent.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.settle();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, info.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.screen_not_supported_url)), info.getData());

        // Pausing and resuming keeps the same too-small state, so no new dialog is shown.
        controller.pause().resume();
        Host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After the reset no dialog is latest, so the wait below succeeds only for a dialog made
        // for the new identification; minWidth is still 800, so the second request is refused too.
        ShadowDialog.reset();
        unit.announceSession(42);
        Host.await(() -> source.requests.size() == 2);
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rotationRequestsContentRotationAndTurnsView() throws Exception {
        attachAndRun();
        // Turning the device to 90 degrees sends one content rotation of 90 to the source, and the
        // view reports 270, the rest of the full turn.
        rotate(Surface.ROTATION_90);
        assertEquals(Arrays.asList((short) 90), source.rotations);
        assertEquals(270, viewRotation());
    }

    @Test
    public void touchesReachSourceAsUibcAndLatencyReachesOverlay() throws Exception {
        RemoteDisplayApplication.Companion.getOverlayManager().setActive(true);
        attachAndRun();
        Field touch = session.getClass().getDeclaredField("touchHandler");
        touch.setAccessible(true);
        ((UibcHandler) touch.get(session)).start(); // a second start keeps the running thread
        // The tap yields its down time, and the source records two UIBC inputs whose byte 6 is the
        // action: 0 for down, 1 for up.
        long down = tap(40, 30, 50);
        assertEquals(2, source.inputs.size());
        assertEquals(0, source.inputs.get(0)[6]);
        assertEquals(1, source.inputs.get(1)[6]);
        // The x value is read as a big-endian short at offset 11 and the y value at offset 13, so
        // bytes 10 to 14 read {0, 0, 40, 0, 30} for x 40 and y 30.
        assertArrayEquals(new byte[]{0, 0, 40, 0, 30}, Arrays.copyOfRange(source.inputs.get(0), 10, 15));
        assertEquals("- ms", text(R.id.touch_feedback_latency_value));
        // The UIBC time is 16 bits wide, so the frame echoes the down time cut to its low 16 bits;
        // the overlay then shows 50 ms, the tap's third argument.
        source.sendFrame(false, 1, (int) (down & 0xffff), 0);
        Host.await(() -> text(R.id.touch_feedback_latency_value).equals("50 ms"));
        unit.announceSession(42); // a new identification resets the touch state
        Host.await(() -> text(R.id.touch_feedback_latency_value).equals("- ms"));
    }

    @Test
    public void homeHidesOnTapOnlyWhenConnectedBackShowsLastFrameSessionEndShowsHome() throws Exception {
        // Before any session, tapping to continue leaves the home screen up.
        activity.findViewById(R.id.tapToContinueView).performClick();
        Host.settle();
        assertTrue(shown(R.id.homeScreenView));

        attachAndRun();
        assertFalse(shown(R.id.homeScreenView));
        // Back while the display runs shows home with tap to continue and the last frame image,
        // without finishing the activity.
        activity.onBackPressed();
        Host.settle();
        assertTrue(shown(R.id.homeScreenView));
        assertTrue(shown(R.id.tapToContinueView));
        assertNotNull(((ImageView) activity.findViewById(R.id.lastFrameImageView)).getDrawable());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.tapToContinueView).performClick();
        Host.settle();
        assertFalse(shown(R.id.homeScreenView));

        // An accepted reply with video type 0 stops the session, and home comes back.
        source.videoType = 0;
        source.reply(source.sessionId, 0);
        Host.await(() -> !session.isRunning());
        Host.settle();
        assertTrue(shown(R.id.homeScreenView));
    }
}
