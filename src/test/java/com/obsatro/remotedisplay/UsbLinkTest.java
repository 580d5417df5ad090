/*
 * Drives MainActivity's USB accessory handling against a HeadUnit plugged in through
 * UsbLinkShadow, checking permission, identification, alives, open retries, detach and teardown.
 * Each test first plugs a fresh standard head unit; afterwards the head unit is closed and any
 * live activity destroyed. start builds the activity and returns the application's shared session,
 * with a listener counting closes; the attach helpers deliver the attach intent and settle.
 * Host.await and Host.advance wait on, or move, time so that timed work such as alives and retries
 * runs, and ShadowLog's captured output is searched for expected messages.
 */
package com.obsatro.remotedisplay;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.obsatro.remotedisplay.audio.AudioCallbackAdapter;
import com.obsatro.remotedisplay.audio.Session;
import com.obsatro.remotedisplay.host.HeadUnit;
import com.obsatro.remotedisplay.host.Host;
import com.obsatro.remotedisplay.host.UsbLinkShadow;
import com.obsatro.remotedisplay.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The USB link: attach, permission, identification, alive and detach, with the head-unit stand-in
 * at the far end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLinkShadow.class)
public class UsbLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HeadUnit headUnit;
    private ActivityController<MainActivity> controller;
    /**
     * How many times the session reported onClosed, counted by the listener that start adds.
     */
    private int closed;

    @Before
    public void plugHeadUnit() throws Exception {
        headUnit = HeadUnit.standard();
        UsbLinkShadow.plug(headUnit);
    }

    @After
    public void unplug() throws Exception {
        headUnit.close();
        // Skips teardown when a test has already destroyed the activity itself.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private Session start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Lets startup work queued on the main looper finish before the session is read.
        Host.settle();
        Session session = RemoteDisplayApplication.Companion.getRemoteSessionManager();
        // The listener is added after setup, so only closes that happen after start are counted.
        session.addListener(new AudioCallbackAdapter() {
            @Override
            public void onClosed() {
                closed++;
            }
        });
        return session;
    }

    private Session startAndAttach() throws Exception {
        Session session = start(new Intent(Intent.ACTION_MAIN));
        attachByNewIntent(HeadUnit.accessory());
        UsbLinkShadow.answerPermission(true);
        // Returns only once identification has completed and the session reports connected.
        Host.await(session::isConnected);
        return session;
    }

    private void attachByNewIntent(UsbAccessory accessory) {
        controller.newIntent(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        Host.settle();
    }

    private static boolean logged(String text) {
        // Matches a substring of any message logged so far, whatever its tag or level.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void attachAsksPermissionThenIdentifiesAndStartsAlivesAndServices() throws Exception {
        Session session = start(new Intent(Intent.ACTION_MAIN));
        attachByNewIntent(HeadUnit.accessory());
        assertTrue(UsbLinkShadow.permissionRequested());
        assertFalse(session.isConnected());

        UsbLinkShadow.answerPermission(true);
        Host.await(session::isConnected);
        assertEquals("Head unit", session.getName());
        assertEquals("2.0", session.getVersion());
        assertEquals(1, session.getIdentificationCount());
        // Parts 2 and 4 of the head unit have each received a message, which is how this test sees
        // that services started after identification.
        Host.await(() -> headUnit.received[2] > 0 && headUnit.received[4] > 0);

        int alives = headUnit.alives;
        // 2600 ms of simulated time is enough for at least one more alive to reach the head unit.
        Host.advance(2600);
        assertTrue(headUnit.alives > alives);
    }

    @Test
    public void launchIntentAndLaunchScanAttach() throws Exception {
        // With permission granted up front, the attach intent that launches the activity connects
        // without a permission prompt.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(HeadUnit.accessory());
        Session session = start(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, HeadUnit.accessory()));
        Host.await(session::isConnected);
        controller.pause().stop().destroy();

        headUnit = HeadUnit.standard();
        UsbLinkShadow.plug(headUnit);
        // A new head unit is plugged and the accessory reported as already attached, so a plain
        // MAIN launch must find it by scanning.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(HeadUnit.accessory());
        Session scanned = start(new Intent(Intent.ACTION_MAIN));
        Host.await(scanned::isConnected);
    }

    @Test
    public void deniedPermissionAndOtherAccessoriesDoNotConnect() throws Exception {
        Session session = start(new Intent(Intent.ACTION_MAIN));
        // An accessory built with "Other" leads to no permission request at all.
        attachByNewIntent(HeadUnit.accessory("Other"));
        assertFalse(UsbLinkShadow.permissionRequested());

        attachByNewIntent(HeadUnit.accessory());
        UsbLinkShadow.answerPermission(false);
        Host.settle();
        assertTrue(logged("Accessory permission denied"));
        assertFalse(session.isConnected());
        // No identification reached the head unit, so a denial stops the link before
        // identification.
        assertEquals(0, headUnit.identifications);
    }

    @Test
    public void openFailureRetriesAfterASecond() throws Exception {
        // Plugging null makes the open fail; replugging the head unit and advancing one second
        // lets the retry connect.
        UsbLinkShadow.plug(null);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(HeadUnit.accessory());
        Session session = start(new Intent(Intent.ACTION_MAIN));
        attachByNewIntent(HeadUnit.accessory());
        assertFalse(session.isConnected());

        UsbLinkShadow.plug(headUnit);
        Host.advance(1000);
        Host.await(session::isConnected);
    }

    @Test
    public void aliveTimeoutAndNewPeerSessionRestartIdentification() throws Exception {
        Session session = startAndAttach();
        // With the head unit silent, 2600 plus 2000 ms is long enough for the session to drop and
        // fire onClosed once, while the app keeps sending identifications.
        headUnit.setAnswering(false);
        Host.advance(2600 + 2000);
        assertFalse(session.isConnected());
        assertEquals(1, closed);
        int identifications = headUnit.identifications;
        assertTrue(identifications >= 2);

        headUnit.setAnswering(true);
        Host.advance(5000);
        Host.await(session::isConnected);
        // Once answering resumes, the reconnect is the session's second identification.
        assertEquals(2, session.getIdentificationCount());

        // A new head-unit session id makes the app identify again, raising the count to 3.
        headUnit.announceSession(42);
        Host.await(() -> headUnit.identifications > identifications + 1);
        Host.await(() -> session.getIdentificationCount() == 3);
    }

    @Test
    public void identificationWithoutUuidStartsNoAlivesMismatchAndDuplicateAreIgnored() throws Exception {
        // The head unit does not answer, so the test sends each identification reply by hand.
        headUnit.setAnswering(false);
        Session session = start(new Intent(Intent.ACTION_MAIN));
        attachByNewIntent(HeadUnit.accessory());
        UsbLinkShadow.answerPermission(true);
        Host.await(() -> headUnit.identifications == 1);

        // A reply carrying a UUID other than the app session's is ignored and leaves the session
        // disconnected.
        headUnit.sendIdentification(headUnit.getAppSessionUuid() + 1);
        Host.settle();
        assertFalse(session.isConnected());

        // A reply with 0 as the UUID connects, yet no alives are sent in the following 2600 ms.
        headUnit.sendIdentification(0);
        Host.await(session::isConnected);
        Host.advance(2600);
        assertEquals(0, headUnit.alives);

        // A later reply with the matching UUID counts as a duplicate: the identification count
        // stays 1 and the app logs that it ignored it.
        headUnit.sendIdentification(headUnit.getAppSessionUuid());
        Host.settle();
        assertEquals(1, session.getIdentificationCount());
        assertTrue(logged("Duplicate. Ignored."));
    }

    @Test
    public void detachStopAndDestroyReleaseTheLink() throws Exception {
        Session session = startAndAttach();
        // The head unit is closed before the detach broadcast arrives.
        headUnit.close();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, HeadUnit.accessory()));
        Host.settle();
        assertFalse(session.isConnected());
        assertEquals(1, closed);
        // The accessory transport thread must end on detach, not only on activity teardown.
        Host.await(() -> !transportThreadRunning());

        headUnit = HeadUnit.standard();
        UsbLinkShadow.plug(headUnit);
        // No permission answer is given here; the reconnect relies on the grant from
        // startAndAttach.
        attachByNewIntent(HeadUnit.accessory());
        Host.await(session::isConnected);
        controller.pause().stop();
        Host.settle();
        // Stopping the activity closes the session a second time.
        assertEquals(2, closed);
        headUnit.close();
        Host.await(() -> !transportThreadRunning());
        // Threads named Transport outlive stop and the end of the link; destroy must remove
        // exactly one of them.
        long handlerThreads = threads("Transport");
        controller.destroy();
        Host.await(() -> threads("Transport") == handlerThreads - 1);
    }

    private static long threads(String name) {
        // Counts live threads whose name equals the given one exactly.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    private static boolean transportThreadRunning() {
        return threads("Accessory Display Transport") > 0;
    }

    @Test
    public void statsRoundLogsTransportStats() throws Exception {
        startAndAttach();
        // 5000 ms of simulated time covers a stats round, which logs message and memory stats.
        Host.advance(5000);
        assertTrue(logged("Msg stats"));
        assertTrue(logged("Mem stats"));
    }
}
