package com.obsatro.accessory;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.obsatro.audio.core.Logger;

/**
 * Implementation of a message transport. Implementors of subclasses need to only implement read/write functions, this
 * class handles chunking and correct reading of messages.
 * <p/>
 * On stop, readThread is asked to stop and closes the connection when it has finished. If the implementation
 * is not able to unblock a pending read, the thread keeps waiting for it.
 */
public abstract class MessageTransport {

	/** Callback for message transport. */
	public interface Callback {
		/** Called every time a service has received a message.
		 * @return The message type id, used for statistics.
		 */
		byte onMessage(ByteBuffer buffer);

		/** Called when an error occurs in the transport.
		 * @param errorCode The transport error code.
		 * @param t The throwable related to the error, may be null.
		 */
		void onError(int errorCode, Throwable t);
	}

	/** Thread reading incoming messages. */
	final class ReadThread extends Thread {
		/**
		 * Volatile so that a requestStop() from another thread is seen by the read loop.
		 */
		private volatile boolean stopRequested;

		public ReadThread() {
			super("Accessory Display Transport");
		}

		@Override
		public void run() {
			readLoop();
			// Once started, the read thread is the one that closes the connection, and only after
			// reading has ended.
			closeConnection();
		}

		/**
		 * Each message on the wire is an 8-byte little-endian header (service id, content size)
		 * followed by the content. Bytes accumulate until at least one whole message is present.
		 * All complete messages in the buffer are then posted together, and a trailing partial
		 * message is carried into a new buffer. A bad size restarts parsing with a fresh buffer.
		 * Stop, EOF or a read error ends the loop.
		 */
		private void readLoop() {
			final int requiredStart = 8; // sizeof(uint32_t)*2 for serviceId / size
			// Parsing starts over with a fresh buffer after malformed data.
			while (true) {
				int required = requiredStart;
				ByteBuffer buf = null;
				int contentSize = -1;
				boolean malformed = false;
				while (!stopRequested) {
					if (buf == null) {
						buf = readPool.allocate(required);
					} else {
						buf = readPool.grow(buf, required);
					}
					buf.order(ByteOrder.LITTLE_ENDIAN);
					int offset = buf.position();
					int bytesRead;
					try {
						// Appends after the bytes already held, up to the buffer capacity.
						bytesRead = read(buf.array(), offset, buf.capacity() - offset);
					} catch (IOException e) {
						Log.e("Transport", "Read failed.", e);
						break;
					}
					if (bytesRead < 0) {
						break;
					}
					int totalBytesRead = bytesRead + offset;
					buf.position(totalBytesRead);

					// Size of the first message in the buffer, once its header is complete.
					if (contentSize < 0 && totalBytesRead >= requiredStart) {
						contentSize = buf.getInt(4);
						// 2097144 is 2*1024*1024 minus the 8-byte header, so a whole message fits
						// in the pools' 2 MiB maximum buffer.
						if (contentSize < 0 || contentSize > 2097144) {
							Log.e("Transport", "Encountered invalid content size: " + contentSize);
							handler.obtainMessage(MSG_ERROR, TRANSPORT_ERROR_MALFORMED, 0).sendToTarget();
							malformed = true;
							break;
						}
						// Header plus content, e.g. content size 100 gives 108.
						required += contentSize;
					}
					if (totalBytesRead < required) {
						continue;
					}

					int remaining;
					int nextRequired = requiredStart;
					// Extends required over each further complete message already read. For
					// example: required 108, 150 bytes read, and the next header declares 20
					// bytes. That gives nextRequired 28, and since 42 remain, required becomes
					// 136.
					for (;;) {
						remaining = totalBytesRead - required;
						// See if you read the next content size
						if (remaining < requiredStart) {
							// Fewer than 8 leftover bytes means the next header is incomplete.
							contentSize = -1;
							nextRequired = requiredStart;
							break;
						}
						contentSize = buf.getInt(required + 4);
						if (contentSize < 0 || contentSize > 2097144) {
							Log.e("Transport", "Encountered invalid subsequent content size: " + contentSize);
							if (!stopRequested) {
								handler.obtainMessage(MSG_ERROR, TRANSPORT_ERROR_MALFORMED, 0).sendToTarget();
							}
							malformed = true;
							break;
						}
						nextRequired = requiredStart + contentSize;
						// Enough content? Parse another
						if (remaining < nextRequired) {
							break;
						}
						required += nextRequired;
					}
					if (malformed) {
						break;
					}

					// Send the buffer we filled.
					buf.limit(required);
					buf.rewind();
					if (!stopRequested) {
						handler.obtainMessage(MSG_HANDLE_MESSAGE, buf).sendToTarget();
					}

					// Check if there's a next msg available.
					if (remaining == 0) {
						// We exactly consumed the buffer. Start fresh next time.
						buf = null;
					} else {
						// We have leftovers. Give them to a new buffer.
						ByteBuffer old = buf;
						buf = readPool.allocate(nextRequired);
						System.arraycopy(old.array(), required, buf.array(), 0, remaining);
						// Leftovers start the new buffer, and the position marks where the next
						// read appends.
						buf.position(remaining);
					}
					required = nextRequired;
				}
				if (buf != null) {
					// Releases a partly filled buffer that was never posted.
					readPool.release(buf);
				}
				if (!malformed) {
					return;
				}
			}
		}

		public void requestStop() {
			stopRequested = true;
		}
	}

	private static final int MSG_HANDLE_MESSAGE = 0;
	private static final int MSG_ERROR = 1;

	/** Transport error: a received message could not be parsed. */
	private static final int TRANSPORT_ERROR_PARSE_FAILED = 1;

	/** Transport error: malformed message received. */
	private static final int TRANSPORT_ERROR_MALFORMED = 2;

	/** Handler of messages received. */
	final class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
            super(looper);
        }

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HANDLE_MESSAGE:
				// The buffer holds one or more complete messages back to back, and the handler
				// releases it in the finally block.
				ByteBuffer buf = (ByteBuffer)msg.obj;
				try {
					int end = buf.limit();
					while (buf.position() < end) {
						int serviceId = buf.getInt();
						int contentSize = buf.getInt();
						int begin = buf.position();
						// The callback sees only this message's content. The limit and position
						// are then reset, so the next message is found however much the callback
						// consumed.
						buf.limit(begin+contentSize);
						final byte messageType = deliverPayload(serviceId, buf);
						buf.limit(end);
						buf.position(begin+contentSize);
						// The callback's return value keys the statistics.
						stats.recordReceived(serviceId, messageType, contentSize);
					}
				} catch (Exception ex) {
					Log.e("Transport", "Failed to parse message. Discarding.");
					notifyError(TRANSPORT_ERROR_PARSE_FAILED, ex);
				} finally {
					readPool.release(buf);
				}
				break;
			case MSG_ERROR:
				notifyError(msg.arg1, (Throwable)msg.obj);
				break;
			default:
				Log.e("Transport", "Unknown transport handler message: " + msg.what);
				break;
			}
		}
    }

	/** Interface for messages to be sent. */
	public interface OutgoingMessage {

		/** Get the message type id. */
		public byte getWhat();

		/** Get the service id to send the message to. */
		public int getServiceId();

		/** Fill the buffer. */
		public abstract void writeTo(com.google.flatbuffers.FlatBufferBuilder builder);
	}

	private final Object lock = new Object();
	private ReadThread readThread;
	private final MessageHandler handler;
	private final int chunkSize;
	private com.obsatro.accessory.BufferPool readPool;
	private com.obsatro.accessory.BufferPool writePool;
	private final SparseArray<Callback> callbacks = new SparseArray<Callback>();
	private final Logger logger = new Logger();
	private MessageStats stats = new MessageStats();

	private byte deliverPayload(int serviceId, ByteBuffer buffer) {
		Callback cb;
		synchronized (callbacks) {
			cb = callbacks.get(serviceId);
		}
		if (cb == null) {
			logger.log("Transport", "Discarding message for unregistered service " + serviceId);
			return -1;
		}
		return cb.onMessage(buffer);
	}

	/** Notifies all registered callbacks of an error. */
	private void notifyError(int errorCode, Throwable t) {
		// Callbacks run on a copy and outside the lock, so they may register or unregister
		// services. An id removed in the meantime is skipped.
		SparseArray<Callback> copy;
		synchronized (callbacks) {
			copy = callbacks.clone();
		}
		for (int i = 0; i < copy.size(); i++) {
			int id = copy.keyAt(i);
			synchronized (callbacks) {
				if (callbacks.get(id) == null) {
					// Unregistered while we were executing.
					continue;
				}
			}
			copy.get(id).onError(errorCode, t);
		}
	}

	private static void checkServiceId(int id) {
		// Service ids must fit in an unsigned 16-bit value.
		if (id < 0 || id > 0xffff/*UNIT16_MAX*/) {
			throw new IllegalArgumentException("service id out of range: " + id);
		}
	}

	/** Create a new accessory transport.
	 *
	 * @param chunkSize Maximum size of the message fragments to send on this transport.
	 * @param initialReadBuffer Initial size to send in the read buffers. Automatically grows.
	 * @param initialWriteBuffer Initial size of the write buffers to use when sending a message.
	 * @param looper The looper to use for interfacing with the user
	 *            of this transport (calls callbacks, etc).
	 */
	public MessageTransport(int chunkSize, int initialReadBuffer, int initialWriteBuffer, Looper looper) {
		this.chunkSize = chunkSize;
		this.handler = new MessageHandler(looper);

		this.readPool = new com.obsatro.accessory.BufferPool(initialReadBuffer, 2*1024*1024, 8);
		this.writePool = new com.obsatro.accessory.BufferPool(initialWriteBuffer, 2*1024*1024, 8);
	}

	/** Start the transport's read thread. */
	public void start() {
		synchronized (lock) {
			if (readThread == null) {
				readThread = new ReadThread();
				readThread.start();
			}
		}
	}

	/** Stop the transport. */
	public void stop() {
		synchronized (lock) {
			if (readThread == null) {
				// Never started, so there is no read thread to close the connection.
				closeConnection();
			} else {
                readThread.requestStop();
			}
		}
	}

	/** Reads up to {@code count} bytes in to {@code dst} starting at {@code offset}.
	 * If no data was available will block and wait for data. Fewer than {@code count}
     * bytes may be returned.
	 * @param dst Buffer to store read bytes in.
	 * @param offset Offset within the buffer at which to store the first byte.
     * @param count Number of bytes to read from the transport.
     * @return Number of bytes read and stored in {@code dst}. -1 indicates EOF.
     *
     * @throws IOException When an exception occured.
	 */
	protected abstract int read(byte[] dst, int offset, int count) throws IOException;

	/** Writes a message to the remote side.
	 * The complete data should be written or an exception should be thrown.
	 * @param data Buffer location to read the data to write from.
	 * @param offset Offset within the buffer at which to take the first byte.
     * @param count Numebr of bytes to read from the buffer and write to the transport.
     *
     * @throws IOException When an exception occured.
	 */
	protected abstract void write(byte[] data, int offset, int count) throws IOException;

	/** Closes the underlying connection. */
	protected abstract void closeConnection();

	/** Unregister a callback for a given fragmented protocol id.
	 * @param protocolId The id used to subscribe.
	 */
	public void unregisterService(int protocolId) {
		checkServiceId(protocolId);
		synchronized (callbacks) {
			callbacks.remove(protocolId);
		}
	}

	/** Register a callback for a given fragmented protocol id.
	 * @param protocolId The id to register for. Must be >= 0 and <= UINT16_MAX.
	 */
	public void registerService(int protocolId, Callback callback) {
		checkServiceId(protocolId);
		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null");
		}
		synchronized (callbacks) {
			callbacks.put(protocolId, callback);
		}
	}

	/** Send a message to the other side.
	 * Formats the message, chunks it, and sends it.
	 * @param bufferSize Initial size of the buffer the message is built in.
	 * @throws IOException When writing fails.
	 */
	public void sendMessage(int bufferSize, OutgoingMessage message) throws IOException {
		ByteBuffer buf = writePool.allocate(bufferSize);
		try {
			final int toServiceId = message.getServiceId();
			final byte what = message.getWhat();

            com.google.flatbuffers.FlatBufferBuilder builder = new com.google.flatbuffers.FlatBufferBuilder(buf);
			message.writeTo(builder);
			// After building, the content lies between position and limit. The 8-byte header goes
			// into the bytes just before it.
			buf = builder.dataBuffer();
			int size = buf.position();
			final int contentSize = buf.remaining();

			// Prepend message metadata.
			if (size < 2 * 4 /*uint32_t*/) {
                Log.e("Transport", "Need to grow byte buffer. Increase initial flatbuffer capaciviy to prevent unneeded memcpy." +
                        " To service: " + toServiceId + " what: " + what, new Exception());
				// Fewer than 8 free bytes precede the content, so the buffer is grown and the
				// content, now at its end, starts 8 or more bytes in.
				buf = writePool.grow(buf, 8+buf.capacity());
				size = buf.capacity() - contentSize;
			}
			// For example, content starting at 100 puts the header at 92..99.
			size -= 8;
			buf.position(size);

			buf.putInt(toServiceId);
			buf.putInt(contentSize);

			if (Looper.myLooper() == Looper.getMainLooper()) {
				logger.log("Transport", "Sending message " + what + " to service "
						+ toServiceId + " from main looper. This might cause an ANR when the IO hangs");
			}
			// Holding the lock across all chunks keeps messages from different threads from
			// interleaving on the wire. With a chunk size of 16384, a 40000-byte message goes out
			// as 16384, 16384 and 7232.
			synchronized (lock) {
				int remaining = contentSize + 8;
				while (remaining > 0) {
                    int chunkSize = remaining > this.chunkSize ? this.chunkSize : remaining;
					write(buf.array(), size, chunkSize);
					size += chunkSize;
					remaining -= chunkSize;
				}
			}
			// Only content bytes are counted, without the header.
			stats.recordSent(toServiceId, what, contentSize);
		} finally {
			// Releases whichever buffer is current, including a grown one.
			writePool.release(buf);
		}
	}

	public void dumpStats() {
		// report() also resets the message counters.
		Log.d("Transport", "Msg stats: " + stats.report());
		StringBuilder builder = new StringBuilder();
		builder.append("In-pool: ");
		readPool.dump(builder);
		builder.append(" Out pool: ");
		writePool.dump(builder);
		Log.d("Transport", "Mem stats: " + builder.toString());
	}
}
