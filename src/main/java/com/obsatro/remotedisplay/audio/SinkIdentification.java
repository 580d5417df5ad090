/*
 * Runs the identification handshake and keep-alive cycle with the peer. onStart creates a fresh
 * session UUID, sends an identification and resends it every 5000 ms until a reply with a matching
 * or zero UUID arrives. A matching reply also starts alive messages every 2500 ms, each resent
 * after 500 ms until acknowledged, with a 2000 ms timeout reported to the listener. Transport
 * callbacks only read their fields and post the work to the handler, so all timer state changes on
 * the handler's thread.
 */
package com.obsatro.remotedisplay.audio;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obsatro.protocol.service.IdentificationService;
import com.obsatro.accessory.MessageTransport;
import com.obsatro.audio.schema.AudioTimestampTable;
import com.obsatro.audio.schema.SessionMessage;
import com.obsatro.audio.schema.TimestampTable;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SinkIdentification extends IdentificationService {

    private static final String TAG = "SinkIdentificationServ";

    private static final int MSG_SEND_IDENTIFICATION = 1;

    private static final int MSG_SEND_ALIVE = 2;

    private static final int MSG_SEND_ALIVE_RETRY = 3;

    private static final int MSG_ALIVE_TIMEOUT = 4;

    private static final int ALIVE_INTERVAL = 2500;

    private static final int IDENTIFICATION_INTERVAL = 5000;

    private static final int ALIVE_TIMEOUT = 2000;

    private static final int ALIVE_RETRY_DELAY = 500;

    private Handler handler = new IdentificationHandler(this);

    private final IdentificationListener listener;

    private final IdentityProvider identity;

    /**
     * Last session UUID the peer announced; a different one restarts identification.
     */
    private long peerSessionUuid;

    public SinkIdentification(MessageTransport transport,
                              IdentificationListener listener, IdentityProvider identity) {
        super(transport);
        this.listener = listener;
        this.identity = identity;
    }

    // runs on handler thread.
    private void handleIdentification(long sessionUuid, String model,
                                      String version) {
        // A zero UUID is accepted without starting alive messages, and a foreign UUID is ignored.
        // A matching UUID counts only while identification is still awaited, so duplicates are
        // dropped.
        if (!isActive()) {
            return;
        }

        long myUuid = getSessionUuid();

        String message;
        if (sessionUuid == 0) {
            message = "Received identification without session UUID.";
        } else if (sessionUuid != myUuid) {
            Log
                    .i(TAG,
                            "Received identification with UUID mismatch. Got: " + sessionUuid + " Expected: " + myUuid + ". Ignoring message.");
            return;
        } else {
            if (!awaitingIdentification) {
                Log.i(TAG, "Received identification. Duplicate. Ignored.");
                return;
            }
            message = "Received identification with matching session UUID. UUID=" + sessionUuid;
        }

        Log.i(TAG, message);

        // stop sending of identifications
        handler.removeMessages(MSG_SEND_IDENTIFICATION);

        // Alive messages start only for a matching UUID; removing the pending one first keeps two
        // alive cycles from running side by side.
        if (sessionUuid != 0) {
            // stop pending alive message.
            handler.removeMessages(MSG_SEND_ALIVE);
            // start regular alive messages.
            handler.sendEmptyMessage(MSG_SEND_ALIVE);
        }

        // provide listener with the identification.
        awaitingIdentification = false;

        // awaitingIdentification is already cleared at this point, so a repeat of the same reply
        // is treated as a duplicate.
        listener.onIdentified(model, version);
    }

    // runs on handler thread.
    private void updateSessionUuid(long sessionUuid) {
        if (!isActive()) {
            return;
        }
        // A new peer UUID restarts the handshake with a fresh own UUID; while identification is
        // still pending, the change is not recorded.
        if (sessionUuid != this.peerSessionUuid && !awaitingIdentification) {
            // session uuid changed, restart identification.
            onStart();
            this.peerSessionUuid = sessionUuid;
        }
    }

    // runs on handler thread.
    private void handleAliveAck(long sessionUuid) {
        if (!isActive()) {
            return;
        }

        long myUuid = getSessionUuid();
        if (sessionUuid != myUuid) {
            // we do not care about alive message, when it does not involve our session.
            return;
        }

        // An ack cancels the retry and the timeout; the next regular alive stays scheduled.
        handler.removeMessages(MSG_SEND_ALIVE_RETRY);
        handler.removeMessages(MSG_ALIVE_TIMEOUT);
    }

    @Override
    public void onStop() {
        // Cancels all four timers so no identification or alive is sent after stop.
        super.onStop();

        handler.removeMessages(MSG_SEND_IDENTIFICATION);
        handler.removeMessages(MSG_SEND_ALIVE);
        handler.removeMessages(MSG_SEND_ALIVE_RETRY);
        handler.removeMessages(MSG_ALIVE_TIMEOUT);
    }

    @Override
    protected void onAliveReceived(AudioTimestampTable table) {
        // Values are read on the calling thread and handled on the handler thread.
        final long sessionUuid = table.getValue();
        handler.post(() -> handleAliveAck(sessionUuid));
    }

    @Override
    public void onIdentificationReceived(SessionMessage message) {
        final long sessionUuid = message.getSessionUuid();
        final String model = message.getInfo().getModel();
        final String version = message.getInfo().getVersion();
        handler.post(() -> handleIdentification(sessionUuid, model, version));
    }

    @Override
    protected void onSessionReceived(TimestampTable table) {
        final long sessionUuid = table.getSessionUuid();
        handler.post(() -> updateSessionUuid(sessionUuid));
    }

    @Override
    public void onStart() {
        super.onStart();

        handler.removeMessages(MSG_SEND_IDENTIFICATION);
        handler.removeMessages(MSG_SEND_ALIVE);
        handler.removeMessages(MSG_SEND_ALIVE_RETRY);
        handler.removeMessages(MSG_ALIVE_TIMEOUT);
        // The first resend is due 5000 ms later and is scheduled before sending, so if the send
        // below fails, that timer retries it.
        handler.sendEmptyMessageDelayed(MSG_SEND_IDENTIFICATION, IDENTIFICATION_INTERVAL);

        try {
            // send the identification with a fresh session uuid.
            long myUuid = createSessionUuid();
            sendIdentification(myUuid);
        } catch (IOException e) {
            Log.e(TAG, "Failed to send my identification.");
        }
    }

    @Override
    protected String getIdentityName() {
        return identity.getPlatform();
    }

    @Override
    protected String getSecondaryName() {
        return null;
    }

    @Override
    public String getDeviceModel() {
        return identity.getDeviceName();
    }

    @Override
    public String getDeviceVersion() {
        return identity.getVersion();
    }

    @Override
    public String getDeviceSerial() {
        return identity.getOsDescription();
    }

    @Override
    public int[] getServiceIds() {
        return identity.getServiceIds();
    }

    @Override
    public int[] getFeatures() {
        return identity.getFeatureFlags();
    }

    public interface IdentificationListener {

        void onIdentified(String model, String versionName);

        void onAliveTimeout();
    }

    private static final class IdentificationHandler extends Handler {

        /**
         * Weak reference, so pending timers do not keep the service alive.
         */
        private WeakReference<SinkIdentification> owner;

        private IdentificationHandler(SinkIdentification sinkIdentificationService) {
            super();
            owner = new WeakReference<>(sinkIdentificationService);
        }

        @Override
        public void handleMessage(Message msg) {
            SinkIdentification identificationServer = owner.get();
            if (identificationServer == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SEND_IDENTIFICATION:
                    // Reschedules itself before sending, so resends continue every 5000 ms even
                    // when a send fails.
                    identificationServer.handler.removeMessages(MSG_SEND_IDENTIFICATION);
                    identificationServer.handler.sendEmptyMessageDelayed(MSG_SEND_IDENTIFICATION,
                            IDENTIFICATION_INTERVAL);
                    // send a request regardless which includes our own session uuid.
                    try {
                        long myUuid = identificationServer.getSessionUuid();
                        identificationServer.sendIdentification(myUuid);
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to resend my identification.", e);
                    }
                    break;
                case MSG_ALIVE_TIMEOUT:
                    Log.e(TAG, "Alive message timeout");
                    // Only reported; the alive and retry timers are left running.
                    identificationServer.listener.onAliveTimeout();
                    break;
                case MSG_SEND_ALIVE_RETRY:
                    // Falls through to the alive send: a retry resends and reschedules like a
                    // regular alive but keeps the existing timeout.
                    Log.w(TAG, "Alive retry timeout. Resending alive.");
                case MSG_SEND_ALIVE:
                    identificationServer.handler.removeMessages(MSG_SEND_ALIVE);
                    identificationServer.handler.sendEmptyMessageDelayed(MSG_SEND_ALIVE, ALIVE_INTERVAL);
                    identificationServer.handler.removeMessages(MSG_SEND_ALIVE_RETRY);
                    identificationServer.handler.sendEmptyMessageDelayed(MSG_SEND_ALIVE_RETRY, ALIVE_RETRY_DELAY);
                    // Only a regular alive restarts the 2000 ms timeout. Trace: an alive at 0
                    // schedules a retry at 500, the next alive at 2500 and the timeout at 2000.
                    // Without an ack, each retry moves the next alive another 2500 ms out, so the
                    // timeout at 2000 fires.
                    if (msg.what == MSG_SEND_ALIVE) {
                        identificationServer.handler.removeMessages(MSG_ALIVE_TIMEOUT);

                        identificationServer.handler.sendEmptyMessageDelayed(MSG_ALIVE_TIMEOUT, ALIVE_TIMEOUT);

                    }
                    try {
                        identificationServer.sendAlive();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to send alive message", e);
                    }
                    break;
                default:
                    Log.e(TAG, "Unknown SinkIdentificationService handler message: " + msg.what);
            }
        }
    }
}
