package com.obsatro.audio.mix;

import com.google.flatbuffers.FlatBufferBuilder;
import com.obsatro.audio.schema.AudioMixTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Audio mix entry containing:
 *
 * <ul>
 *   <li>channel ID
 *   <li>audio parameters
 *   <li>audio mixing rules
 * </ul>
 */
public class AudioMix {
    /**
     * Audio output channel ID.
     */
    public final int mChannelId;
    /**
     * Audio parameters of the output.
     */
    public final AudioFormat mAudioFormat;
    /**
     * Audio mixing rules.
     */
    public final ArrayList<AudioMixingRule> mMixingRules = new ArrayList<>();

    /**
     * Audio configuration Entry.
     *
     * @param channelId   Audio output channel Id.
     * @param audioFormat Audio output stream Audio parameters.
     */
    public AudioMix(int channelId, AudioFormat audioFormat) {
        // The constructor stores the format reference as given; null is accepted and equals
        // handles it.
        this.mChannelId = channelId;
        this.mAudioFormat = audioFormat;
    }

    /**
     * Deserialization.
     *
     * @param mix Serialized audio mix table.
     */
    public static AudioMix from(AudioMixTable mix) {
        // Rules are read in vector order, so a round trip keeps their order even though equals
        // ignores it.
        final AudioMix ret = new AudioMix(mix.getChannelId(),
                AudioFormat.from(mix.getFormat()));
        final int mixingRulesLen = mix.getRulesLength();
        for (int i = 0; i < mixingRulesLen; i++) {
            ret.mMixingRules.add(AudioMixingRule.from(mix.getRules(i)));
        }
        return ret;
    }

    /**
     * Serialization.
     *
     * @param builder Table builder.
     * @return Offset to container.
     */
    public int serialize(FlatBufferBuilder builder) {
        // The format table and every rule table are built before the mix table, because create
        // only takes offsets that already exist in the builder.
        final int formatOffset =
                mAudioFormat.serialize(builder);
        final int[] mixingRulesVector =
                new int[mMixingRules.size()];
        for (int i = 0; i < mMixingRules.size(); i++) {
            mixingRulesVector[i] = mMixingRules.get(i).serialize(builder);
        }
        // The rule offsets are written as one vector, and its offset is handed to create as the
        // rules field.
        final int mixingRulesOffset =
                AudioMixTable.createIntVector(builder, mixingRulesVector);
        return AudioMixTable.create(builder, mChannelId, formatOffset, mixingRulesOffset);
    }

    /**
     * Add multiple rules for an audio policy entry.
     *
     * @param usages usage vector.
     * @param rule   Rule to be applied to all usages.
     */
    public void addRules(int[] usages, int rule) {
        // Each usage gets its own rule entry with the same rule value; an empty array adds
        // nothing, and repeated usages add repeated entries.
        for (int usage : usages) {
            mMixingRules.add(new AudioMixingRule(usage, rule));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AudioMix)) {
            return false;
        }
        AudioMix audioMix = (AudioMix) obj;
        if (mChannelId != audioMix.mChannelId) {
            return false;
        }
        // A null format equals only a null format.
        if (mAudioFormat == null) {
            if (audioMix.mAudioFormat != null) {
                return false;
            }
        } else if (!mAudioFormat.equals(audioMix.mAudioFormat)) {
            return false;
        }
        // Rules are compared as sets in both directions, so order and repeat count do not matter:
        // [a, a, b] equals [b, a].
        if (!mMixingRules.containsAll(audioMix.mMixingRules)) {
            return false;
        }
        if (!audioMix.mMixingRules.containsAll(mMixingRules)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The rules hash as a set, like equals compares them, so order and repeat count do not
        // matter.
        return Arrays.hashCode(new Object[] {mChannelId, mAudioFormat, new HashSet<>(mMixingRules).hashCode()});
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("mChannelId=")
                .append(mChannelId)
                .append(" mAudioFormat=")
                .append(mAudioFormat)
                .append(" mAudioMixingRules={");
        // Every rule is followed by a comma, so a non-empty list prints a trailing comma before
        // the closing brace.
        for (AudioMixingRule rule : mMixingRules) {
            sb.append(rule).append(",");
        }
        sb.append("}");
        return sb.toString();
    }
}
