/*
 * Registers as service 1 on the transport and exchanges identification, alive and session messages
 * with the peer's identification service. On start it forgets the previous peer. It builds this
 * side's identification and alive messages as FlatBuffers, and it dispatches each incoming message
 * by its kind. An identification replaces the peer's service and feature lists, which hasService
 * and hasFeature then read, before onIdentificationReceived runs. sendAlive carries the UUID made
 * by createSessionUuid, while sendIdentification takes its UUID as an argument.
 */
package com.obsatro.protocol.service;

import android.util.Log;

import com.google.flatbuffers.FlatBufferBuilder;
import com.obsatro.accessory.MessageTransport;
import com.obsatro.audio.schema.AudioNameTable;
import com.obsatro.audio.schema.AudioTimestampTable;
import com.obsatro.audio.schema.IntStruct;
import com.obsatro.audio.schema.RootMessage;
import com.obsatro.audio.schema.SessionMessage;
import com.obsatro.audio.schema.TimestampTable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Identification service (service 1): exchanges identifications, alive messages and session
 * notices with the peer's identification service. Each message is a RootMessage whose kind tells
 * the payload: 1 identification (SessionMessage), 2 alive (AudioTimestampTable), 3 session
 * (TimestampTable).
 */
public abstract class IdentificationService extends ApplicationService {

    public static final byte KIND_IDENTIFICATION = 1;

    public static final byte KIND_ALIVE = 2;

    public static final byte KIND_SESSION = 3;

    /**
     * Used both to register this service and as the target id of every request it sends, so both
     * sides talk on service 1.
     */
    private static final int SERVICE_ID = 1;

    /**
     * Sent as the version struct of each identification.
     */
    private static final int PROTOCOL_VERSION = 1;

    /**
     * One generator shared by all instances; only createSessionUuid draws from it.
     */
    private static final SecureRandom random = new SecureRandom();

    /** True from start until the peer's matching identification was handled. */
    protected boolean awaitingIdentification;

    /**
     * Zero until createSessionUuid runs, and that method never stores zero.
     */
    private long sessionUuid;

    /**
     * Empty rather than null, so hasService and hasFeature answer false before any identification
     * arrives.
     */
    private int[] peerServices = new int[0];

    private int[] peerFeatures = new int[0];

    public IdentificationService(MessageTransport transport) {
        super(transport, SERVICE_ID);
    }

    @Override
    public void onStart() {
        super.onStart();
        awaitingIdentification = true;
        // A restart forgets the previous peer: both lists stay empty until a new identification
        // arrives.
        peerServices = new int[0];
        peerFeatures = new int[0];
    }

    public long getSessionUuid() {
        return sessionUuid;
    }

    /** Makes a new non-zero session UUID and keeps it as this side's. */
    public long createSessionUuid() {
        long uuid;
        do {
            uuid = random.nextLong();
        } while (uuid == 0);
        sessionUuid = uuid;
        return uuid;
    }

    /** Whether the peer's last identification offered the service id. */
    public boolean hasService(int serviceId) {
        return contains(peerServices, serviceId);
    }

    /** Whether the peer's last identification announced the feature. */
    public boolean hasFeature(int feature) {
        return contains(peerFeatures, feature);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    public void sendIdentification(long uuid) throws IOException {
        getConnection().sendMessage(1024, new IdentificationRequest(KIND_IDENTIFICATION) {
            @Override
            protected int createBody(FlatBufferBuilder builder) {
                // Strings, the name table and both vectors are built before the session table is
                // opened, since FlatBuffers can't create objects inside an open table.
                int name = createString(builder, getIdentityName());
                int alias = createString(builder, getSecondaryName());
                int model = createString(builder, getDeviceModel());
                int version = createString(builder, getDeviceVersion());
                int serial = createString(builder, getDeviceSerial());
                AudioNameTable.startTable(builder);
                AudioNameTable.addName(builder, name);
                AudioNameTable.addAlias(builder, alias);
                AudioNameTable.addModel(builder, model);
                AudioNameTable.addVersion(builder, version);
                AudioNameTable.addSerial(builder, serial);
                int info = AudioNameTable.endTable(builder);
                int services = SessionMessage.createIntVector(builder, getServiceIds());
                int features = SessionMessage.createIntVectorCopy(builder, getFeatures());
                SessionMessage.startSessionTable(builder);
                // The version is a struct, so unlike the other fields it is written inline while
                // the session table is open.
                SessionMessage.addVersion(builder, IntStruct.createValue(builder, PROTOCOL_VERSION));
                SessionMessage.addInfo(builder, info);
                SessionMessage.addServices(builder, services);
                SessionMessage.addSessionUuid(builder, uuid);
                SessionMessage.addFeatures(builder, features);
                return SessionMessage.endSessionTable(builder);
            }
        });
    }

    /** Sends an alive message carrying this side's session UUID. */
    public void sendAlive() throws IOException {
        // Copied to a local so the message carries the UUID as of this call, even if writeTo runs
        // after createSessionUuid has replaced it.
        final long uuid = sessionUuid;
        getConnection().sendMessage(256, new IdentificationRequest(KIND_ALIVE) {
            @Override
            protected int createBody(FlatBufferBuilder builder) {
                return AudioTimestampTable.create(builder, uuid);
            }
        });
    }

    /** A message to the peer's identification service. */
    private abstract static class IdentificationRequest extends Request {
        IdentificationRequest(byte kind) {
            super(kind);
        }

        @Override
        public int getApplicationId() {
            return SERVICE_ID;
        }
    }

    /** A string offset, or 0 (field left out) for null. */
    private static int createString(FlatBufferBuilder builder, String value) {
        return value != null ? builder.createString(value) : 0;
    }

    @Override
    public byte processMessage(ByteBuffer message) {
        // The kind decides which table each case reads the payload into.
        RootMessage root = RootMessage.getRootAs(message);
        byte kind = root.getKind();
        switch (kind) {
            case KIND_IDENTIFICATION: {
                SessionMessage identification = (SessionMessage) root.readPayload(new SessionMessage());
                // The lists are copied out of the message into arrays owned here, so they no
                // longer depend on the message buffer.
                int[] services = new int[identification.getServicesLength()];
                for (int i = 0; i < services.length; i++) {
                    services[i] = identification.getServiceAt(i);
                }
                int[] features = new int[identification.getFeaturesLength()];
                for (int i = 0; i < features.length; i++) {
                    features[i] = identification.getFeatureAt(i);
                }
                // Assigned before the callback so hasService and hasFeature already see the new
                // peer inside onIdentificationReceived; each array is replaced whole, never
                // changed in place.
                peerServices = services;
                peerFeatures = features;
                onIdentificationReceived(identification);
                break;
            }
            case KIND_ALIVE:
                onAliveReceived((AudioTimestampTable) root.readPayload(new AudioTimestampTable()));
                break;
            case KIND_SESSION:
                onSessionReceived((TimestampTable) root.readPayload(new TimestampTable()));
                break;
            default:
                // Unknown kinds are only logged; the kind is still returned for statistics.
                Log.e("IdentificationService", "Unknown identification message kind: " + kind);
                break;
        }
        return kind;
    }

    /** Service ids offered to the peer. */
    public abstract int[] getServiceIds();

    /** Features announced to the peer. */
    public abstract int[] getFeatures();

    protected abstract String getIdentityName();

    protected abstract String getSecondaryName();

    public abstract String getDeviceModel();

    public abstract String getDeviceVersion();

    public abstract String getDeviceSerial();

    public abstract void onIdentificationReceived(SessionMessage message);

    protected abstract void onAliveReceived(AudioTimestampTable table);

    protected abstract void onSessionReceived(TimestampTable table);
}
