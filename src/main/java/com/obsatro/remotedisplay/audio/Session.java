package com.obsatro.remotedisplay.audio;

import android.hardware.usb.UsbAccessory;

public interface Session extends VolumeProvider {

	/**
	 * Handles the accessory's detach: the connection to it, if it is the connected one, is closed.
	 */
	void detachAccessory(UsbAccessory accessory);

	/**
	 * Connects to the accessory; with ignoreWhenConnected true, only when no connection is open yet.
	 */
	void attachAccessoryWithMode(UsbAccessory accessory, boolean ignoreWhenConnected);

	String getName();

    void setVolume(float volume);

    void addListener(ConnectionListener listener);

	void removeListener(ConnectionListener listener);

	String getVersion();

	DisplaySession getDisplaySession();

	void start();

	void stop();

	void onConfigurationChanged();

	void dispose();

	boolean isConnected();

	boolean isScreenTooSmall();

	boolean isRunning();

	/**
	 * How many identifications there have been; a change means a new source session.
	 */
	int getIdentificationCount();
}
