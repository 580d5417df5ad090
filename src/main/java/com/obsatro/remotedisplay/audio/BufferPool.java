/*
 * Hands out 8-byte-aligned slices of large heap ByteBuffers, adding buffers of doubling size when
 * none fits; reset rewinds every buffer, so slices taken before it share memory with those taken
 * after.
 */
package com.obsatro.remotedisplay.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

final class BufferPool {

	protected ArrayList<ByteBuffer> buffers = new ArrayList<>();
	private int initialSize;
	private int totalSize;
	private int usedSize;
	private int highWatermark;

	BufferPool(int initialSize) {
		this.initialSize = initialSize;
		allocateBuffer(initialSize);
	}

	/**
	 * Best fit: the buffer with the least remaining space that still holds size, else null.
	 */
	private ByteBuffer findBuffer(int size) {
		ByteBuffer result = null;

		for (ByteBuffer buffer : buffers) {
			if (buffer.remaining() >= size) {
				if ((result == null) || (buffer.remaining() < result.remaining())) {
					result = buffer;
				}
			}
		}
		return result;
	}

	/**
	 * With initialSize 4096 and size 10000, this allocates 16384 and sets the next base to 8192.
	 */
	private ByteBuffer allocateBuffer(int size) {
		int bufLen = initialSize;

		while (bufLen < size)
			bufLen *= 2;
		initialSize *= 2;

		totalSize += bufLen;
		ByteBuffer buffer = ByteBuffer.allocate(bufLen);
		buffers.add(buffer);
		return buffer;
	}

	public ByteBuffer acquire(int size) {
		// Align buffer to 64-bit boundary
		int alignedSize = size + (-size & 0x0007);

		// Size 13 aligns to 16, so the slice holds 13 bytes and the position advances by 16.
		ByteBuffer buffer = findBuffer(alignedSize);
		if (buffer == null) {
			buffer = allocateBuffer(alignedSize);
		}

		// Slice a region from the big buffer
		int pos = buffer.position();
		int lim = buffer.limit();
		((Buffer) buffer).limit(buffer.position() + size);
		ByteBuffer slice = buffer.slice();
		((Buffer) buffer).limit(lim);
		((Buffer) buffer).position(pos + alignedSize);

		// usedSize counts requested bytes, not aligned ones.
		usedSize += size;
		if (usedSize > highWatermark) {
			highWatermark = usedSize;
		}

		return slice;
	}

	public void reset() {
		for (ByteBuffer buffer : buffers) {
			((Buffer) buffer).clear();
		}
		usedSize = 0;
	}

	public void appendStats(StringBuilder sb) {
		sb.append("{ Size: ");
		sb.append(totalSize / 1024);
		sb.append(" KB. Buffers: ");
		sb.append(buffers.size());
		sb.append(" High watermark: ");
		sb.append(highWatermark / 1024);
		sb.append(" KB.}");
		// Each stats report starts a new watermark period.
		highWatermark = 0;
	}

}
