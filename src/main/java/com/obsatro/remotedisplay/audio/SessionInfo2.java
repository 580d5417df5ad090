package com.obsatro.remotedisplay.audio;

interface SessionInfo2 {
    String getVersion();

    String getDeviceName();

    String getPlatform();

    String getOsDescription();

    int[] getSupportedVersions();

    int[] getFeatureFlags();

}
