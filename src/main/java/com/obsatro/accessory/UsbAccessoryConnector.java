/*
 * Opens a USB accessory through the platform UsbManager and wraps the resulting file descriptor in
 * an AccessoryTransport. connect must succeed before getTransport returns anything but null; the
 * transport built there is not started, and disconnect stops it and drops the reference.
 */
package com.obsatro.accessory;

import android.app.PendingIntent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

public final class UsbAccessoryConnector implements UsbConnector {
	private final UsbAccessory accessory;
	private final UsbManager usbManager;
	private final PendingIntent permissionIntent;
	private final Looper looper;
	private MessageTransport transport;

	/**
	 * The looper is used to deliver callbacks, should perform very quickly (no lengthy operations).
	 */
	public UsbAccessoryConnector(UsbAccessory accessory, UsbManager usbManager, PendingIntent permissionIntent, Looper looper) {
		this.accessory = accessory;
		this.usbManager = usbManager;
		this.permissionIntent = permissionIntent;
		this.looper = looper;
	}

	@Override
	public boolean isTomTomDisplay() {
		// Matches only when manufacturer and model both equal fixed strings exactly; calling
		// equals on the literals makes a null from the accessory give false.
		return "TomTom".equals(accessory.getManufacturer()) && "Usb Display".equals(accessory.getModel());
	}

	@Override
	public boolean matchesAccessory(UsbAccessory accessory) {
		return this.accessory.equals(accessory);
	}

	@Override
	public ConnectResult connect() {
		// Without permission nothing is opened: the system asks the user and answers through
		// permissionIntent, and connect has to be called again once access is granted.
		if (!usbManager.hasPermission(accessory)) {
			Log.d("UsbAccessoryConnector", "Prompting the user for access to the accessory.");
			usbManager.requestPermission(accessory, permissionIntent);
			return ConnectResult.PERMISSION_REQUESTED;
		}

		ParcelFileDescriptor accessoryFilePointer;
		try {
            accessoryFilePointer = usbManager.openAccessory(accessory);
			// openAccessory can fail by returning null or by throwing; both map to the same
			// retryable result.
			if (accessoryFilePointer == null) {
                Log.w("UsbAccessoryConnector", "Could not obtain accessory connection. Try again later");
				return ConnectResult.FAILED_TRY_AGAIN_LATER;
			}
		} catch (RuntimeException e) {
            Log.w("UsbAccessoryConnector", "Could not obtain accessory connection. Try again later. " + e);
			return ConnectResult.FAILED_TRY_AGAIN_LATER;
		}
		transport = new AccessoryTransport(accessoryFilePointer, looper);
		return ConnectResult.CONNECTED;
	}

	@Override
	public MessageTransport getTransport() {
		// Null before a successful connect and after disconnect.
		return transport;
	}

	@Override
	public void disconnect() {
		Log.d("UsbAccessoryConnector", "Disconnecting from accessory: " + accessory);

        if (transport != null) {
            // If the read thread was started, stop only asks it to end and the descriptor is
            // closed after its loop exits; otherwise the connection is closed at once.
            transport.stop();
            transport = null;
        }
	}

	@Override
	public String toString() {
		return this.accessory.toString();
	}
}
