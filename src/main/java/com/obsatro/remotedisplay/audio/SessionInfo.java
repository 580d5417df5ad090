/*
 * Immutable record of one video stream's parameters. It combines values negotiated for the session
 * with the size and orientation of the decoder configuration passed to the constructor. The
 * decoder session reads its content id to filter frames and its codec-specific data to prime the
 * codec, and containsValue checks membership in the allowed-values list.
 */
package com.obsatro.remotedisplay.audio;

import java.nio.ByteBuffer;

/**
 * Video stream configuration.
 */
public final class SessionInfo {

    public final int[] allowedValues;
    public final int sessionId;
    public final int sessionHeight;
    public final int sessionWidth;
    public final int bitRate;
    public final int height;
    public final int width;
    public final int videoType;
    /**
     * Boxed so it can be null; toString then prints unknown.
     */
    public final Integer dpi;
    /** Orientation of the received screen. */
    public final short orientation;
    /** Orientation taken from the decoder configuration. */
    public final short initialOrientation;
    public final short contentId;
    /**
     * Codec-specific data; when present, the decoder session submits it on start and drops
     * incoming frames flagged only as codec config.
     */
    final ByteBuffer csd;

    public SessionInfo(
            int sessionId,
            int videoType,
            int[] allowedValues,
            int sessionWidth,
            int sessionHeight,
            Integer dpi,
            short contentId,
            int bitRate,
            short orientation,
            ByteBuffer csd,
            DecoderConfig decoderConfig) {
        this.sessionId = sessionId;
        this.videoType = videoType;
        this.allowedValues = allowedValues;
        // Width, height and initial orientation come from decoderConfig, which must not be null;
        // sessionWidth and sessionHeight are kept separately.
        this.width = decoderConfig.width;
        this.height = decoderConfig.height;
        this.sessionWidth = sessionWidth;
        this.sessionHeight = sessionHeight;
        this.dpi = dpi;
        this.contentId = contentId;
        this.bitRate = bitRate;
        this.orientation = orientation;
        this.initialOrientation = decoderConfig.orientation;
        this.csd = csd;
    }

    /**
     * Linear scan that returns false for an empty array; e.g. allowedValues {1, 4} gives true for
     * 4 and false for 2.
     */
    public boolean containsValue(int value) {
        for (int allowed : allowedValues) {
            if (allowed == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "{" +
                "session id: " + sessionId +
                " sessionVideoType: " + videoType +
                " session size: " + sessionWidth + "x" + sessionHeight +
                " session dpi: " + (dpi == null ? "unknown" : dpi) +
                " content id: " + contentId +
                " bit rate: " + bitRate +
                " mOrientation: " + orientation +
                " initial orientation: " + initialOrientation +
                " has-csd: " + ((csd != null) ? "yes" : "no") +
                "}";
    }
}
