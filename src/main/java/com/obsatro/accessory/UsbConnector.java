package com.obsatro.accessory;

import android.hardware.usb.UsbAccessory;

/**
 * A connection to one USB accessory; its transport exists between a successful connect() and
 * disconnect().
 */
public interface UsbConnector {

	/** Outcome of a connect() call. */
	enum ConnectResult {
		CONNECTED,
		FAILED_TRY_AGAIN_LATER,
		FAILED,
		PERMISSION_REQUESTED,
		WAIT_FOR_REENUMERATION
	}

	/** Whether the accessory is a display source this app can show. */
	boolean isTomTomDisplay();

	boolean matchesAccessory(UsbAccessory accessory);

	ConnectResult connect();

	/**
	 * Usable only between a connect() that returned CONNECTED and the following disconnect().
	 */
	MessageTransport getTransport();

	void disconnect();
}
