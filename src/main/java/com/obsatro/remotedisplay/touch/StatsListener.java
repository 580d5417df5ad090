/*
 * Notified each time TouchStatsManagerImpl publishes a new or reset delay.
 */
package com.obsatro.remotedisplay.touch;

public interface StatsListener {
    void onStatsChanged();
}
