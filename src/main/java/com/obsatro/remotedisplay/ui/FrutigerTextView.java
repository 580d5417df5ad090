/*
 * Every constructor goes through the three-argument constructor, which sets the typeface during
 * construction. The first instance created reads the font asset and stores it in a static field.
 * Later instances find that field set and reuse the same `Typeface` without touching the assets
 * again.
 */
package com.obsatro.remotedisplay.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Custom TextView that sets its font to Frutiger Next regular. The typeface is loaded once from the assets
 * and shared by all instances.
 */
public final class FrutigerTextView extends AppCompatTextView {

    @Deprecated
    public static final FrutigerTextView.Companion Companion = new FrutigerTextView.Companion(null);
    /**
     * Null until the first instance is built, then reused by every later instance in the process.
     */
    private static Typeface cachedRegularTypeface;

    public FrutigerTextView(final Context context, final AttributeSet attributeSet) {
        // Mask 4 selects only the `defStyle` default. Tracing the masked constructor: (4 & 2) is
        // 0, so `attributeSet` is kept, and (4 & 4) is non-zero, so `defStyle` becomes 0.
        this(context, attributeSet, 0, 4, null);
    }

    public FrutigerTextView(final Context context, final AttributeSet attributeSet,
            final int defStyle) {
        super(context, attributeSet, defStyle);

        Intrinsics.checkParameterIsNotNull(context, "context");

        // Runs inside the constructor, so the font is already in place when the view is inflated
        // from layout XML through the two-argument constructor.
        setTypeface(getFrutigerRegularTypeface());

    }

    /**
     * Applies the default values for the parameters flagged in {@code mask}.
     */
    public FrutigerTextView(final Context context, final AttributeSet attributeSet, final int defStyle,
            final int mask, final DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyle);
    }

    private final Typeface getFrutigerRegularTypeface() {
        final Typeface typeface;
        if (FrutigerTextView.cachedRegularTypeface == null) {
            final Context context = this.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            typeface = Typeface.createFromAsset(context.getAssets(), "navui_frutigernext_regular.ttf");

            // The cache is filled before the null check that follows, so only this first call pays
            // for loading from assets.
            FrutigerTextView.cachedRegularTypeface = typeface;

            Intrinsics.checkExpressionValueIsNotNull(typeface, "Typeface.createFromAsset\u2026rRegularTypeface = this }");

        } else {
            typeface = FrutigerTextView.cachedRegularTypeface;
        }
        return typeface;
    }

    private static final class Companion {

        private Companion() {
            super();
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }
}
