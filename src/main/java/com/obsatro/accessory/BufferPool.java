package com.obsatro.accessory;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Pool of array-backed buffers. Released buffers are kept for reuse, up to maxCount of them and
 * none larger than maxSize; a new buffer holds at least initialSize bytes.
 */
public final class BufferPool {
	private final int initialSize;
	private final int maxSize;
	private final int maxCount;
	private final ArrayList<ByteBuffer> free = new ArrayList<>();
	private int created;
	private int reused;

	public BufferPool(int initialSize, int maxSize, int maxCount) {
		this.initialSize = initialSize;
		this.maxSize = maxSize;
		this.maxCount = maxCount;
	}

	/** Returns an empty buffer of at least size bytes, a free one when one is large enough. */
	public synchronized ByteBuffer allocate(int size) {
		// First fit, not best fit: the first free buffer with enough room is taken, so a small
		// request can take a large buffer.
		for (int i = 0; i < free.size(); i++) {
			if (free.get(i).capacity() >= size) {
				reused++;
				return free.remove(i);
			}
		}
		created++;
		// A new buffer is never smaller than initialSize; for example, allocate(8) with
		// initialSize 16 gives 16 bytes.
		return ByteBuffer.allocate(Math.max(initialSize, size));
	}

	/**
	 * Returns a buffer of at least size bytes, in buf's byte order, with the new room inserted at
	 * buf's position: the bytes before the position stay at the front with the same position, and
	 * the bytes from the position to the limit end the new buffer. buf itself when it is large
	 * enough, else buf is released.
	 */
	public ByteBuffer grow(ByteBuffer buf, int size) {
		if (buf.capacity() >= size) {
			return buf;
		}
		ByteBuffer grown = allocate(size).order(buf.order());
		System.arraycopy(buf.array(), 0, grown.array(), 0, buf.position());
		// The tail goes to the very end, so the new room sits between head and tail. For example,
		// position 3, 2 remaining and capacity 40 puts the tail at 38..39.
		System.arraycopy(buf.array(), buf.position(), grown.array(),
				grown.capacity() - buf.remaining(), buf.remaining());
		grown.position(buf.position());
		// Released only after both copies, because release clears buf and may hand it out again.
		release(buf);
		return grown;
	}

	public synchronized void release(ByteBuffer buf) {
		// Cleared so a reused buffer comes back empty. Buffers above maxSize or past maxCount are
		// not kept.
		buf.clear();
		if (free.size() < maxCount && buf.capacity() <= maxSize) {
			free.add(buf);
		}
	}

	public synchronized void dump(StringBuilder builder) {
		builder.append("free=").append(free.size()).append('/').append(maxCount)
				.append(" created=").append(created).append(" reused=").append(reused);
	}
}
