package com.obsatro.audio.mix;

import com.google.flatbuffers.FlatBufferBuilder;
import com.obsatro.audio.schema.AudioMixingRuleTable;

import java.util.Arrays;

/**
 * Mixing rules.
 */
public class AudioMixingRule {
    // Usage of the audio stream.
    public final int mUsage;
    // Mixing rule.
    public final int mRule;

    /**
     * Audio mixing rule
     *
     * @param usage Usage
     * @param rule  Mixing rule.
     */
    public AudioMixingRule(int usage, int rule) {
        this.mUsage = usage;
        this.mRule = rule;
    }

    /**
     * Deserialize.
     *
     * @param mixingRule see above.
     */
    public static AudioMixingRule from(AudioMixingRuleTable mixingRule) {
        return new AudioMixingRule(mixingRule.getUsage(), mixingRule.getRule());
    }

    /**
     * Serialization.
     *
     * @param builder Table builder.
     * @return Offset.
     */
    public int serialize(FlatBufferBuilder builder) {
        return AudioMixingRuleTable.create(builder, mUsage, mRule);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AudioMixingRule)) {
            return false;
        }
        AudioMixingRule audioMixingRule = (AudioMixingRule) obj;
        // A rule is identified by both its usage and its rule value, so one usage can appear with
        // several rules.
        return mUsage == audioMixingRule.mUsage && mRule == audioMixingRule.mRule;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{mUsage, mRule});
    }

    @Override
    public String toString() {
        // As in AudioFormat, the two fields print without a separator.
        return "mUsage=" + mUsage + "mRule=" + mRule;
    }
}
