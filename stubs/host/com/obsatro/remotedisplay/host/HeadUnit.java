package com.obsatro.remotedisplay.host;

import android.hardware.usb.UsbAccessory;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.flatbuffers.FlatBufferBuilder;
import com.obsatro.accessory.UsbConnector;
import com.obsatro.audio.schema.AudioNameTable;
import com.obsatro.audio.schema.AudioTimestampTable;
import com.obsatro.audio.schema.IntStruct;
import com.obsatro.audio.schema.RootMessage;
import com.obsatro.audio.schema.SessionMessage;
import com.obsatro.protocol.service.IdentificationService;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the car head unit at the far end of the USB accessory link, a device that can't be
 * had here. It holds one end of a local Unix-domain socket pair and hands the other end to the app
 * as the accessory's file descriptor, and speaks the app's protocol with the app's own schema
 * classes: framing [service id LE32][size LE32][FlatBuffer]; it offers the identification (1),
 * display source (2) and audio source (4) services.
 * Identification: it answers the app's identification with the app's session UUID, echoes alive
 * messages as acks, can stop answering, and can announce a new session UUID of its own.
 */
public final class HeadUnit implements Closeable {
    private static final String TAG = "HeadUnit";

    /** A service of the head unit besides identification; it gets the app's messages for it. */
    public interface Part {
        void onMessage(ByteBuffer content) throws IOException;
    }

    public final String name;
    public final String version;
    private final int[] services;
    private final int[] features;
    private final SocketChannel unitEnd;
    private final SocketChannel appEnd;
    private final Thread reader;
    private volatile boolean answering = true;
    private volatile long appSessionUuid;
    private final Part[] parts = new Part[6];
    /** Counts of messages received per service id 0..5. */
    public final int[] received = new int[6];
    public volatile int identifications;
    public volatile int alives;

    public HeadUnit(String name, String version, int[] services, int[] features) throws IOException {
        this.name = name;
        this.version = version;
        this.services = services;
        this.features = features;
        Path path = Files.createTempDirectory("headunit").resolve("link");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            appEnd = SocketChannel.open(StandardProtocolFamily.UNIX);
            appEnd.connect(UnixDomainSocketAddress.of(path));
            unitEnd = server.accept();
        } finally {
            Files.deleteIfExists(path);
            Files.deleteIfExists(path.getParent());
        }
        reader = new Thread(this::readLoop, "HeadUnit");
        reader.setDaemon(true);
        reader.start();
    }

    /** Plugs in the part that serves the given service id (2 display source, 4 audio source). */
    public void setPart(int serviceId, Part part) {
        parts[serviceId] = part;
    }

    /** A head unit offering identification, display source and audio source, with feature 1. */
    public static HeadUnit standard() throws IOException {
        HeadUnit unit = new HeadUnit("Head unit", "2.0", new int[]{1, 2, 4}, new int[]{1});
        unit.setPart(2, new DisplaySource(unit));
        unit.setPart(4, new AudioSource(unit));
        return unit;
    }

    /**
     * The accessory the head unit presents on the bus; its manufacturer is the one the app's
     * connector check is named after (UsbConnector.is...Display), its model "Usb Display".
     */
    public static UsbAccessory accessory(String model) {
        String manufacturer = null;
        for (java.lang.reflect.Method method : UsbConnector.class.getMethods()) {
            String n = method.getName();
            if (n.startsWith("is") && n.endsWith("Display")) {
                manufacturer = n.substring(2, n.length() - "Display".length());
            }
        }
        return new UsbAccessory(manufacturer, model, "Head unit", "1.0", null, "0001");
    }

    public static UsbAccessory accessory() {
        return accessory("Usb Display");
    }

    /** The app's end of the link, as UsbManager.openAccessory hands it out. */
    public ParcelFileDescriptor openAppEnd() {
        try {
            Field fd = appEnd.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            return new ParcelFileDescriptor((FileDescriptor) fd.get(appEnd));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED", e);
        }
    }

    public long getAppSessionUuid() {
        return appSessionUuid;
    }

    /** Stops (or resumes) answering identifications and alives, so the app's alive times out. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Tells the app that the head unit started a new session with this UUID. */
    public void announceSession(long uuid) throws IOException {
        FlatBufferBuilder builder = builder();
        builder.startTable(1);
        builder.addLong(0, uuid, 0L);
        int table = builder.endTable();
        sendRoot(builder, IdentificationService.KIND_SESSION, table);
    }

    /** Sends the head unit's identification, carrying the given session UUID of the app. */
    public void sendIdentification(long uuid) throws IOException {
        FlatBufferBuilder builder = builder();
        int nameOffset = builder.createString(name);
        int versionOffset = builder.createString(version);
        AudioNameTable.startTable(builder);
        AudioNameTable.addModel(builder, nameOffset);
        AudioNameTable.addVersion(builder, versionOffset);
        int info = AudioNameTable.endTable(builder);
        int serviceVector = SessionMessage.createIntVector(builder, services);
        int featureVector = SessionMessage.createIntVectorCopy(builder, features);
        SessionMessage.startSessionTable(builder);
        SessionMessage.addVersion(builder, IntStruct.createValue(builder, 1));
        SessionMessage.addInfo(builder, info);
        SessionMessage.addServices(builder, serviceVector);
        SessionMessage.addSessionUuid(builder, uuid);
        SessionMessage.addFeatures(builder, featureVector);
        sendRoot(builder, IdentificationService.KIND_IDENTIFICATION, SessionMessage.endSessionTable(builder));
    }

    private void sendRoot(FlatBufferBuilder builder, byte kind, int payload) throws IOException {
        builder.finish(RootMessage.createRoot(builder, kind, payload));
        send(1, builder.dataBuffer());
    }

    static FlatBufferBuilder builder() {
        return new FlatBufferBuilder(ByteBuffer.allocate(1024));
    }

    /** Writes one framed message to a service of the app. */
    public synchronized void send(int serviceId, ByteBuffer content) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(8 + content.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(serviceId).putInt(content.remaining()).put(content).flip();
        sendRaw(frame);
    }

    /** Writes raw bytes to the app, framing included. */
    public synchronized void sendRaw(ByteBuffer bytes) throws IOException {
        while (bytes.hasRemaining()) {
            unitEnd.write(bytes);
        }
    }

    private void readLoop() {
        try {
            ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            while (true) {
                header.clear();
                if (!readFully(header)) {
                    return;
                }
                int serviceId = header.getInt(0);
                ByteBuffer content = ByteBuffer.allocate(header.getInt(4)).order(ByteOrder.LITTLE_ENDIAN);
                if (!readFully(content)) {
                    return;
                }
                content.flip();
                received[Math.min(serviceId, 5)]++;
                onMessage(serviceId, content);
            }
        } catch (IOException e) {
            Log.d(TAG, "Link closed: " + e);
        }
    }

    private boolean readFully(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (unitEnd.read(buffer) < 0) {
                return false;
            }
        }
        return true;
    }

    private void onMessage(int serviceId, ByteBuffer content) throws IOException {
        if (serviceId != 1) {
            Part part = serviceId < parts.length ? parts[serviceId] : null;
            if (part != null) {
                part.onMessage(content);
            } else {
                Log.d(TAG, "Message for service " + serviceId + ", " + content.remaining() + " bytes");
            }
            return;
        }
        RootMessage root = RootMessage.getRootAs(content);
        switch (root.getKind()) {
            case IdentificationService.KIND_IDENTIFICATION:
                SessionMessage identification = (SessionMessage) root.readPayload(new SessionMessage());
                identifications++;
                appSessionUuid = identification.getSessionUuid();
                Log.d(TAG, "Identification from " + identification.getInfo().getModel() + " "
                        + identification.getInfo().getVersion() + ", services " + identification.getServicesLength());
                if (answering) {
                    sendIdentification(appSessionUuid);
                }
                break;
            case IdentificationService.KIND_ALIVE:
                alives++;
                long uuid = ((AudioTimestampTable) root.readPayload(new AudioTimestampTable())).getValue();
                if (answering) {
                    FlatBufferBuilder builder = builder();
                    sendRoot(builder, IdentificationService.KIND_ALIVE, AudioTimestampTable.create(builder, uuid));
                }
                break;
            default:
                Log.d(TAG, "Identification message of kind " + root.getKind());
                break;
        }
    }

    /**
     * Unplugs: closes the head unit's end, so the app's reads end. The app's end stays referenced
     * here; the app closes its descriptor itself.
     */
    @Override
    public void close() throws IOException {
        unitEnd.close();
    }
}
