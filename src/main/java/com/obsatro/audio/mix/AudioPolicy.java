package com.obsatro.audio.mix;

import com.google.flatbuffers.FlatBufferBuilder;
import com.obsatro.audio.schema.AudioPolicyTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Audio Policy with its audio mixes.
 */
public class AudioPolicy {
    //
    // Unique Id.
    //
    public int mPolicyId;
    //
    // Audio Mixes.
    //
    public final ArrayList<AudioMix> mMixes = new ArrayList<>();

    /**
     * Audio Policy.
     *
     * @param policyId Audio Policy unique Id.
     */
    public AudioPolicy(int policyId) {
        // mPolicyId is not final, so it can be changed after construction, and hashCode and equals
        // change with it.
        this.mPolicyId = policyId;
    }

    /**
     * Deserialization.
     *
     * @param config Serialized audio policy table.
     */
    public static AudioPolicy from(AudioPolicyTable config) {
        final AudioPolicy ret = new AudioPolicy(config.getPolicyId());
        final int mixesLen = config.getMixesLength();
        // Mixes are read in vector order; a missing mixes vector gives a length of 0 and so an
        // empty policy.
        for (int i = 0; i < mixesLen; i++) {
            ret.mMixes.add(AudioMix.from(config.getMixes(i)));
        }
        return ret;
    }

    /**
     * Serialize.
     *
     * @param builder Table builder.
     */
    public int serialize(FlatBufferBuilder builder) {
        // Every mix is fully serialized before the offset vector and the policy table, because the
        // vector can only hold offsets that already exist.
        final int[] mixesVector = new int[mMixes.size()];
        for (int i = 0; i < mMixes.size(); i++) {
            mixesVector[i] = mMixes.get(i).serialize(builder);
        }
        final int mixesOffset =
                AudioPolicyTable.createOffsetVector(builder, mixesVector);
        return AudioPolicyTable.create(builder, mPolicyId, mixesOffset);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AudioPolicy)) {
            return false;
        }
        AudioPolicy audioPolicy = (AudioPolicy) obj;
        if (mPolicyId != audioPolicy.mPolicyId) {
            return false;
        }
        // Mixes are compared as sets in both directions, so order and repeat count do not matter.
        if (!mMixes.containsAll(audioPolicy.mMixes)) {
            return false;
        }
        if (!audioPolicy.mMixes.containsAll(mMixes)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The mixes hash as a set, like equals compares them, so order and repeat count do not
        // matter.
        return Arrays.hashCode(new Object[] {mPolicyId, new HashSet<>(mMixes).hashCode()});
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("mPolicyId=")
                .append(mPolicyId)
                .append(" mAudioChannelPolicy={");
        for (AudioMix audioMix : mMixes) {
            sb.append(audioMix).append(",");
        }
        sb.append("}");
        return sb.toString();
    }
}
