package com.obsatro.remotedisplay.audio;

import android.hardware.usb.UsbAccessory;

public interface Session extends VolumeProvider {

	/**
	 * Handles the accessory's detach: the connection to it, if it is the connected one, is closed.
	 */
	void attachAccessory(UsbAccessory accessory);

	/**
	 * Connects to the accessory; with sameProduct true, only when no connection is open yet.
	 */
	void attachAccessoryWithMode(UsbAccessory accessory, boolean sameProduct);

	String getName();

    void setVolume(float volume);

    void addListener(ConnectionListener listener);

	void removeListener(ConnectionListener listener);

	String getAddress();

	DisplaySession getStatus();

	void start();

	void stop();

	void pause();

	void resume();

	boolean isConnected();

	boolean isReady();

	boolean isRunning();

	/**
	 * The port of the session; its meaning depends on the implementation.
	 */
	int getPort();
}
