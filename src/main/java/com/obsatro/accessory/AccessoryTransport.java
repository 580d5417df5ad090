/*
 * Carries the message transport's bytes over an opened accessory file descriptor, reading and
 * writing through two streams built on that one descriptor and closing the descriptor when the
 * connection ends.
 */
package com.obsatro.accessory;

import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AccessoryTransport extends MessageTransport {
	private ParcelFileDescriptor descriptor;
	private FileInputStream input;
	private FileOutputStream output;

	/** Flag to enable handling for the first IOException during reads: the first failing read is retried once. */
	private boolean firstReadPending = true;

	public AccessoryTransport(ParcelFileDescriptor pfd, Looper looper) {
		// Chunks, initial read buffers and initial write buffers are all 16 KiB.
		super(16*1024, 16*1024, 16*1024, looper);
		this.descriptor = pfd;
		this.input = new FileInputStream(descriptor.getFileDescriptor());
		this.output = new FileOutputStream(descriptor.getFileDescriptor());
	}

	@Override
	protected int read(byte[] dst, int offset, int count) throws IOException {
		try {
			return this.input.read(dst, offset, count);
		} catch (IOException e) {
			// The finally block clears the flag after the first call whether it succeeded or not,
			// so only an exception from the very first read gets one more try; any later exception
			// is rethrown.
			if (firstReadPending) {
				Log.d("UsbAccessoryStreamTran", "First read error handling");
				return input.read(dst, offset, count);
			} else {
				throw e;
			}
		} finally {
			firstReadPending = false;
		}
	}

	@Override
	protected void write(byte[] data, int offset, int count) throws IOException {
		this.output.write(data, offset, count);
	}

	@Override
	protected void closeConnection() {
		if (descriptor != null) {
			try {
				descriptor.close();
			} catch (IOException e) {
                // ignore exception
			}
			// Clearing the field turns a second close into a no-op.
			descriptor = null;
		}
	}
}
