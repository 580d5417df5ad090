/*
 * Shows three debug rows: touch latency, the decoder configuration that was requested, and the
 * session size and dpi that came back. The values come from the application's display session and
 * touch stats manager, both fetched once in the constructor. While the view is attached and
 * visible, `setListening(true)` registers a stats listener and a first-frame listener. Both post
 * their text refresh through `View.post`, so the `TextView`s change on the UI thread. Attach,
 * detach and window visibility changes switch the listeners on and off.
 */
package com.obsatro.remotedisplay.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obsatro.remotedisplay.R;
import com.obsatro.remotedisplay.RemoteDisplayApplication;
import com.obsatro.remotedisplay.audio.DecoderConfig;
import com.obsatro.remotedisplay.audio.DisplaySession;
import com.obsatro.remotedisplay.audio.SessionInfo;
import com.obsatro.remotedisplay.touch.StatsListener;
import com.obsatro.remotedisplay.touch.TouchStatsManager;

import java.util.Arrays;
import java.util.Locale;

/**
 * Widget to show debug information for the remote display session to the user.
 */
public final class OverlayView extends FrameLayout {

    private final TextView touchLatencyText;
    private final TextView requestValueText;
    private final TextView replyValueText;
    /**
     * Supplies the decoder config and session info for the request and reply rows. Either may be
     * null, which shows as "NA".
     */
    private final DisplaySession displayInfoSource;
    private final TouchStatsManager latencyMonitor;
    /**
     * Posts a latency refresh instead of setting text directly, so it is safe to call from any
     * thread. The same instance is passed to both `addListener` and `removeListener`.
     */
    private final StatsListener latencyListener;
    /**
     * Kept in a field so the exact object registered with `addFirstFrameListener` can later be
     * passed to `removeFirstFrameListener`.
     */
    private final Function0<Unit> updateAction;
    public static final Companion Companion = new Companion(null);

    public OverlayView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attributeSet, "attrs");

        // When invoked, queues a refresh of the request and reply rows. The latency row is left
        // alone because it has its own listener.
        final class UpdateAction extends Lambda implements Function0 {

            UpdateAction() {
                super(0);
            }

            public final void update() {
                OverlayView.this.post(new Runnable() {
                    @Override
                    public final void run() {
                        OverlayView.this.updateRequestText();

                        OverlayView.this.updateReplyText();
                    }
                });
            }

            @Override
            public java.lang.Object invoke() {
                this.update();
                return Unit.INSTANCE;
            }
        }

        this.updateAction = new UpdateAction();

        // Because `this` is passed as the root, the `overlay_view` children are added to this
        // `FrameLayout` and `view` is this view. The lookups below search those children.
        final View view = LayoutInflater.from(context).inflate(R.layout.overlay_view, this);

        final View latencyView = view.findViewById(R.id.touch_feedback_latency_value);
        Intrinsics.checkExpressionValueIsNotNull(latencyView, "view.findViewById(R.id.t\u2026h_feedback_latency_value)");

        // The `touch_feedback_latency_value`, `display_request_value` and `display_reply_value`
        // ids must refer to `TextView`s, or these casts throw `ClassCastException`.
        this.touchLatencyText = (TextView) latencyView;
        final View requestView = view.findViewById(R.id.display_request_value);
        Intrinsics.checkExpressionValueIsNotNull(requestView, "view.findViewById(R.id.display_request_value)");

        this.requestValueText = (TextView) requestView;
        final View replyView = view.findViewById(R.id.display_reply_value);
        Intrinsics.checkExpressionValueIsNotNull(replyView, "view.findViewById(R.id.display_reply_value)");

        this.replyValueText = (TextView) replyView;
        this.displayInfoSource = RemoteDisplayApplication.Companion.getRemoteSessionManager().getDisplaySession();

        this.latencyMonitor = RemoteDisplayApplication.Companion.getTouchStatsManager();

        this.latencyListener = new StatsListener() {

            @Override
            public void onStatsChanged() {
                OverlayView.this.post(new Runnable() {

                    @Override
                    public final void run() {
                        OverlayView.this.updateLatencyText();
                    }
                });
            }
        };
    }

    /**
     * Turning on registers both listeners and then refreshes all three rows at once, so current
     * values show without waiting for the next event. Turning off only unregisters and leaves the
     * last text in place.
     */
    private void setListening(final boolean listening) {

        if (listening) {
            this.latencyMonitor.addListener(this.latencyListener);

            this.displayInfoSource.addFirstFrameListener(this.updateAction);

            this.updateRequestText();

            this.updateReplyText();

            this.updateLatencyText();
        } else {
            this.latencyMonitor.removeListener(this.latencyListener);

            this.displayInfoSource.removeFirstFrameListener(this.updateAction);

        }
    }

    private void updateRequestText() {

        final DecoderConfig decoderConfig = this.displayInfoSource.getDecoderConfig();
        String text;
        // With no decoder config yet, the row shows "NA" and the format step is skipped.
        if (decoderConfig == null) {
            text = "NA";
        } else {
            final Locale locale = Locale.UK;
            Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.UK");

            // The dpi is turned into a string for `%s`, while width and height go to `%d`. For
            // example, 1280, 720 and 160 give "1280x720 dpi=160". `Locale.UK` fixes how the digits
            // are formatted.
            final Object[] args = new Object[]{decoderConfig.width,
                    decoderConfig.height,
                    String.valueOf(decoderConfig.dpi)};

            final String format = String.format(locale, "%dx%d dpi=%s", Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(locale, format, *args)");

            text = format;
        }

        this.requestValueText.setText(text);

    }

    private void updateReplyText() {

        final SessionInfo sessionInfo = this.displayInfoSource.getSessionInfo();
        final String text;
        if (sessionInfo == null) {
            text = "NA";
        } else {
            // The reply dpi may be null and then shows as "???". For example, 800x480 with no dpi
            // gives "800x480 dpi=???".
            final Integer dpi = sessionInfo.dpi;
            String dpiText;
            if (dpi != null) {
                dpiText = String.valueOf(dpi.intValue());
            } else {
                dpiText = "???";
            }

            final Locale locale = Locale.UK;
            Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.UK");

            final Object[] args = new Object[]{sessionInfo.sessionWidth, sessionInfo.sessionHeight, dpiText};
            final String format = String.format(locale, "%dx%d dpi=%s", Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(locale, format, *args)");

            text = format;
        }

        this.replyValueText.setText(text);
    }

    private void updateLatencyText() {

        final long lastFrameTime = this.latencyMonitor.getLastFrameTime();
        final String text;
        // The value 0 shows the placeholder "- ms" and -1 shows the unsupported message. Any other
        // value prints in milliseconds, so 42 gives "42 ms".
        if (lastFrameTime == 0L) {
            text = "- ms";
        } else if (lastFrameTime == -1L) {
            text = "Not supported by source.";
        } else {
            final Locale locale = Locale.UK;
            Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.UK");
            Object[] args = new Object[]{String.valueOf(lastFrameTime)};
            final String format = String.format(locale, "%s ms", Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(locale, format, *args)");

            text = format;
        }

        this.touchLatencyText.setText(text);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only when the view itself is `VISIBLE`. Window visibility changes are handled
        // separately in `onWindowVisibilityChanged`.
        if (this.getVisibility() == View.VISIBLE) {
            this.setListening(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Uses the same visibility condition as attach, so the unregistering here matches the
        // registering done there.
        if (this.getVisibility() == View.VISIBLE) {
            this.setListening(false);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // `VISIBLE` registers and refreshes the rows. `INVISIBLE` or `GONE` unregisters both
        // listeners.
        this.setListening(visibility == View.VISIBLE);
    }

    public static final class Companion {

        private Companion() {
            super();
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }
}
