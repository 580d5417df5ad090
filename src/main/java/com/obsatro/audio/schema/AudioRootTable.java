package com.obsatro.audio.schema;

import com.google.flatbuffers.Table;

/**
 * Table holding a reply code and an audio policy.
 */
@SuppressWarnings("unused")
public final class AudioRootTable extends Table {


    public int getCode() {
        int o = __offset(4);
        // An absent code reads as 0 here, unlike AudioVersionTable, where the default is 6.
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public AudioPolicyTable getPolicyInto(AudioPolicyTable output) {
        int o = __offset(6);
        // Returns null when no policy is present, so callers must check before calling from.
        return o != 0 ? output.wrap(__indirect(o + bb_pos), bb) : null;
    }

    public AudioPolicyTable getPolicy() {
        return getPolicyInto(new AudioPolicyTable());
    }
}
