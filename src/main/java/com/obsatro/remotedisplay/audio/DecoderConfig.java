/*
 * Value object describing where and how a video decoder should output: the target surface, codec
 * profile and level lists, output size, dpi and orientation. Equality and hashing treat it as a
 * value, so configs built from the same surface and equal arrays match.
 */
package com.obsatro.remotedisplay.audio;

import android.view.Surface;

import java.util.Arrays;

public final class DecoderConfig {

    public final int[] profiles;
    public final int[] levels;
    public final int width;
    public final int height;
    /**
     * Orientation for display decoding/rendering.
     */
    public final short orientation;
    public final int dpi;
    /**
     * Package-private and non-final; the decoder session passes it to MediaCodec.configure as the
     * render target.
     */
    Surface surface;

    public DecoderConfig(Surface surface, int[] profiles, int[] levels, int width, int height, int dpi, short orientation) {
        this.surface = surface;
        this.profiles = profiles;
        this.levels = levels;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.orientation = orientation;
    }

    @Override
    public boolean equals(Object thatObject) {
        if (!(thatObject instanceof DecoderConfig)) {
            return false;
        }
        DecoderConfig that = (DecoderConfig) thatObject;
        // The surface is compared by identity, while the profile and level arrays are compared
        // element by element.
        return that.surface == surface
                && Arrays.equals(that.profiles, profiles)
                && Arrays.equals(that.levels, levels)
                && that.width == width
                && that.height == height
                && that.dpi == dpi
                && that.orientation == orientation;
    }

    @Override
    public int hashCode() {
        // Array fields are hashed by content before boxing, which keeps the hash consistent with
        // equals.
        return Arrays.hashCode(new Object[]{
                surface,
                Arrays.hashCode(profiles),
                Arrays.hashCode(levels),
                width,
                height,
                dpi,
                orientation
        });
    }

    @Override
    public String toString() {
        return "{" +
                "width: " + width +
                " height: " + height +
                " dpi: " + dpi +
                " orientation: " + orientation +
                "}";
    }
}
