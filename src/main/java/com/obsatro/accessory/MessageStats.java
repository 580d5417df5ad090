/*
 * Counts messages and payload bytes per service and per message type, separately for received and
 * sent traffic, and turns them into a one-line rate report. The record methods add to the counters
 * under a lock on the matching map and create service and type entries on first use. report walks
 * both maps under the same locks, formats and zeroes each nonzero counter, then restarts the
 * timing window, so each report covers only traffic since the previous one.
 */
package com.obsatro.accessory;

import android.util.SparseArray;

import com.obsatro.audio.schema.ServiceNames;

import java.text.DecimalFormat;

public class MessageStats {

    private static class Counter {
        public int count;
        public int bytes;
    }

    private static class ServiceStats {
        public SparseArray<Counter> counters = new SparseArray<Counter>(2);
    }

    /**
     * Keyed by service id, each entry holding counters keyed by message type; the map objects
     * themselves are the locks that guard them.
     */
    private SparseArray<ServiceStats> received = new SparseArray<ServiceStats>(3);
    private SparseArray<ServiceStats> sent = new SparseArray<ServiceStats>(3);
    private long startNanos = System.nanoTime();

    /**
     * Runs with the matching map's lock held, so resetting counters here cannot interleave with
     * recordReceived or recordSent.
     */
    private void appendEntries(StringBuilder b, int serviceId, ServiceStats st, boolean recv, double duration) {
        DecimalFormat format = new DecimalFormat("0.00");

        // For each message type of this service
        for (int typeInd = 0; typeInd < st.counters.size(); typeInd++) {
            int what = st.counters.keyAt(typeInd);
            Counter counter = st.counters.get(what);
            // Counters reset by an earlier report stay in the map with count 0; skipping them also
            // keeps the average below from dividing by zero.
            if (counter.count == 0) {
                continue;
            }
            b.append(' ');
            try {
                // A service id the name lookup rejects with IndexOutOfBoundsException is printed
                // as its number instead.
                b.append(ServiceNames.getServiceName(serviceId));
            } catch (IndexOutOfBoundsException e) {
                b.append(serviceId);
            }
            b.append('.');
            b.append(what);
            b.append(recv ? '<' : '>');
            // For example, 3 received messages of service 7, type 5, totalling 3072 bytes over 1.5
            // s give " 7.5<2.00kB/s,3072/3=1024" when 7 has no name; '<' marks received and '>'
            // sent, and the average uses integer division.
            b.append(format.format((double) counter.bytes / 1024.0d / duration));
            b.append("kB/s");
            b.append(',');
            b.append(counter.bytes);
            b.append('/');
            b.append(counter.count);
            b.append('=');
            b.append(counter.bytes / counter.count);
            counter.bytes = 0;
            counter.count = 0;
        }
    }

    public String report() {
        StringBuilder b = new StringBuilder();
        long endTime = System.nanoTime();
        double duration = (double) (endTime - startNanos) / 1e9;

        synchronized (received) {
            // For each service received from
            for (int serviceInd = 0; serviceInd < received.size(); serviceInd++) {
                // Get the counters for this service.
                int serviceId = received.keyAt(serviceInd);
                ServiceStats st = received.get(serviceId);

                appendEntries(b, serviceId, st, true, duration);
            }
        }

        synchronized (sent) {
            // For each service sent to
            for (int serviceInd = 0; serviceInd < sent.size(); serviceInd++) {
                // Get the counters for this service.
                int serviceId = sent.keyAt(serviceInd);
                ServiceStats st = sent.get(serviceId);

                appendEntries(b, serviceId, st, false, duration);
            }
        }

        // Reusing the end time taken for the rates makes the next window start exactly where this
        // one stopped.
        startNanos = endTime;
        return b.toString();
    }

    public void recordReceived(int serviceId, byte what, int bytes) {
        synchronized (received) {
            ServiceStats serviceStats = received.get(serviceId);
            if (serviceStats == null) {
                serviceStats = new ServiceStats();
                received.put(serviceId, serviceStats);
            }
            // The byte type is widened to an int key, so a negative type such as -1 gets its own
            // counter.
            Counter counter = serviceStats.counters.get(what);
            if (counter == null) {
                counter = new Counter();
                serviceStats.counters.put(what, counter);
            }
            counter.count++;
            counter.bytes += bytes;
        }
    }

    public void recordSent(int serviceId, byte what, int bytes) {
        synchronized (sent) {
            ServiceStats serviceStats = sent.get(serviceId);
            if (serviceStats == null) {
                serviceStats = new ServiceStats();
                sent.put(serviceId, serviceStats);
            }
            Counter counter = serviceStats.counters.get(what);
            if (counter == null) {
                counter = new Counter();
                serviceStats.counters.put(what, counter);
            }
            counter.count++;
            counter.bytes += bytes;
        }
    }
}
