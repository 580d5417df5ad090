/*
 * Supplies version, device, platform and OS text, plus service and feature ids.
 */
package com.obsatro.remotedisplay.audio;

interface IdentityProvider {
    String getVersion();

    String getDeviceName();

    String getPlatform();

    String getOsDescription();

    int[] getServiceIds();

    int[] getFeatureFlags();

}
