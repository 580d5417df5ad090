package com.obsatro.protocol.service;

import android.util.Log;

import com.google.flatbuffers.FlatBufferBuilder;
import com.obsatro.accessory.MessageTransport;
import com.obsatro.audio.schema.RootMessage;

import java.nio.ByteBuffer;

/**
 * One service on a message transport: while started it is registered under its service id and
 * receives that service's messages.
 */
public abstract class ApplicationService implements MessageTransport.Callback {

    private final MessageTransport connection;

    private final int serviceId;

    private boolean active;

    protected ApplicationService(MessageTransport connection, int serviceId) {
        this.connection = connection;
        this.serviceId = serviceId;
    }

    public void onStart() {
        // Set before registering, so isActive() is already true when the first message for
        // serviceId arrives.
        active = true;
        connection.registerService(serviceId, this);
    }

    public void onStop() {
        active = false;
        connection.unregisterService(serviceId);
    }

    public boolean isActive() {
        return active;
    }

    public MessageTransport getConnection() {
        return connection;
    }

    /**
     * Handles one message for this service.
     *
     * @return the message type, used for statistics.
     */
    public abstract byte processMessage(ByteBuffer message);

    @Override
    public final byte onMessage(ByteBuffer buffer) {
        // Final, so every message reaches the subclass through processMessage; the returned type
        // goes back to the transport.
        return processMessage(buffer);
    }

    @Override
    public void onError(int errorCode, Throwable t) {
        // Only logs by default; override to react to transport errors.
        Log.e("ApplicationService", "Transport error " + errorCode + " on service " + serviceId, t);
    }

    /**
     * A message to a service of the peer: a header of the message type wrapping the body, with the
     * header as the buffer's root.
     */
    public static abstract class Request implements MessageTransport.OutgoingMessage {

        private final byte type;

        protected Request(byte type) {
            this.type = type;
        }

        /** The peer's service id the request is sent to. */
        public abstract int getApplicationId();

        /** Writes the body and returns its offset. */
        protected abstract int createBody(FlatBufferBuilder builder);

        /**
         * Default header is a RootMessage; subclasses may override it to wrap the body
         * differently, as the audio requests do.
         */
        protected int createHeader(FlatBufferBuilder builder, byte type, int body) {
            return RootMessage.createRoot(builder, type, body);
        }

        @Override
        public byte getWhat() {
            return type;
        }

        @Override
        public int getServiceId() {
            return getApplicationId();
        }

        @Override
        public void writeTo(FlatBufferBuilder builder) {
            // The body must be built first because FlatBuffers writes children before the table
            // that refers to them; finish makes the header the root.
            int body = createBody(builder);
            builder.finish(createHeader(builder, type, body));
        }
    }
}
