package com.obsatro.remotedisplay.audio;

interface SessionInfo2 {
    String getName();

    String getAddress();

    String getDescription();

    String getStatus();

    int[] getRates();

    int[] getFormats();

}
