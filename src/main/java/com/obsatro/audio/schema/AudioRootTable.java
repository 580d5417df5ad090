package com.obsatro.audio.schema;

import com.a.a.c;

/**
 * Table holding a version and an audio policy.
 */
@SuppressWarnings("unused")
public final class AudioRootTable extends c {


    public int getVersion() {
        int o = a(4);
        // An absent version reads as 0 here, unlike AudioVersionTable, where the default is 6.
        return o != 0 ? c.getInt(o + b) : 0;
    }

    public AudioPolicyTable getPolicyInto(AudioPolicyTable output) {
        int o = a(6);
        // Returns null when no policy is present, so callers must check before calling from.
        return o != 0 ? output.wrap(b(o + b), c) : null;
    }

    public AudioPolicyTable getPolicy() {
        return getPolicyInto(new AudioPolicyTable());
    }
}
