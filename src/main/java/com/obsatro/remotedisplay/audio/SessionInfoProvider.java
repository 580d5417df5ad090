/*
 * Supplies the local identity that UsbRemoteSessionManager hands to each SinkIdentification. The
 * version string and the platform name "Android" are fixed, and the device name, OS description,
 * service ids and an empty feature list are read from the manager's static companion.
 */
package com.obsatro.remotedisplay.audio;

public final class SessionInfoProvider implements IdentityProvider {

    SessionInfoProvider() {
    }

    @Override
    public String getVersion() {
        return "1.0-00000018";
    }

    @Override
    public String getDeviceName() {
        return UsbRemoteSessionManager.companion.getDeviceInfo();
    }

    @Override
    public String getPlatform() {
        return "Android";
    }

    @Override
    public String getOsDescription() {
        return UsbRemoteSessionManager.companion.getOsVersion();
    }

    @Override
    public int[] getServiceIds() {
        // Service ids offered: 1 (identification), 3 (display sink) and 5 (audio sink).
        return UsbRemoteSessionManager.companion.getServiceIds();
    }

    @Override
    public int[] getFeatureFlags() {
        return UsbRemoteSessionManager.companion.getNoFeatures();
    }

}
