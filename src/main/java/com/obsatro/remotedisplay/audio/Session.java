package com.obsatro.remotedisplay.audio;

import android.hardware.usb.UsbAccessory;

public interface Session extends VolumeProvider {

	void attachAccessory(UsbAccessory accessory);

	/**
	 * sameProduct selects an alternate attach mode; the rest of the behaviour is that of
	 * attachAccessory.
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
