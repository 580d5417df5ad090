package com.obsatro.remotedisplay.audio;

/**
 * Gives the volume audio is played at, from 0 to 1.
 */
public interface VolumeProvider {

    /**
     * Read when a channel is created and on each resume, not for every frame.
     */
    float getVolume();
}
