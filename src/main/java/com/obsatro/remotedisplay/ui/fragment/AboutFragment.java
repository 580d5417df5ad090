/*
 * Shows the app version, the connected source's name and version, and buttons that pass licence,
 * EULA, privacy and back actions to the host activity. Connection callbacks, registered by the
 * base class in `onStart`, repost a refresh of the source rows through `runOnMainThread`. Those
 * rows are hidden and cleared unless the session is connected and reports both a name and a
 * version. Tapping the version text counts down `overlayClickCount`. Once it reaches zero, the
 * next tap marks the overlay `ActiveStateHolder` active. Host listener and overlay settings exist
 * only between `onAttach` and `onDetach`, and the view references only between `onCreateView` and
 * `onDestroyView`.
 */
package com.obsatro.remotedisplay.ui.fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obsatro.remotedisplay.R;
import com.obsatro.remotedisplay.RemoteDisplayApplication;
import com.obsatro.remotedisplay.audio.ConnectionListener;
import com.obsatro.remotedisplay.state.ActiveStateHolder;

public final class AboutFragment extends BaseAboutFragment implements ConnectionListener {

    /**
     * Holds the class name and is returned by `getFragmentTag`.
     */
    private final String tag;
    /**
     * Set in `onCreateView` and cleared in `onDestroyView`. A refresh that runs outside that
     * window finds null and skips these rows.
     */
    private TextView sourceVersionContentView;
    private TextView sourceVersionTitleView;
    private OnAboutActionListener listener;
    /**
     * Taps left before enabling the overlay. It is set to 7 here and again in every `onStart`.
     */
    private int overlayClickCount;
    private ActiveStateHolder overlaySettings;
    /**
     * The most recent countdown or confirmation toast. It is cancelled before a new one is shown
     * so that toasts do not queue up.
     */
    private Toast overlayToast;
    public static final Companion Companion = new Companion(null);

    public AboutFragment() {
        super();

        final String name = AboutFragment.class.getName();
        Intrinsics.checkExpressionValueIsNotNull(name, "AboutFragment::class.java.name");
        this.tag = name;


        this.overlayClickCount = 7;
    }

    /**
     * `getRemoteSessionManager` is read when the posted block runs, not when it is posted, so the
     * name, version and connection state are read at that moment.
     */
    private final void updateSourceVersion() {
        final class SourceVersionUpdate extends Lambda implements Function0 {

            SourceVersionUpdate() {
                super(0);
            }

            public final void update() {
                String name = getRemoteSessionManager().getName();

                String version = getRemoteSessionManager().getVersion();
                // The source rows show only when the name and version are both known and the
                // session is connected; otherwise they are hidden and cleared.
                boolean shown = Intrinsics.areEqual(name, null) ^ true
                        && Intrinsics.areEqual(version, null) ^ true
                        && getRemoteSessionManager().isConnected();

                // The same visibility is applied to both the title and content rows, so they
                // always appear or disappear together.
                int visibility = shown ? View.VISIBLE : View.GONE;
                final TextView contentView = getSourceVersionContent(AboutFragment.this);
                if (contentView != null) {
                    contentView.setVisibility(visibility);
                }

                final TextView titleView = getSourceVersionTitle(AboutFragment.this);
                if (titleView != null) {
                    titleView.setVisibility(visibility);
                }

                TextView textView;
                if (shown) {
                    textView = getSourceVersionTitle(AboutFragment.this);
                    if (textView != null) {
                        textView.setText(AboutFragment.this.getString(R.string.source_version_title, name));
                    }

                    textView = getSourceVersionContent(AboutFragment.this);
                    if (textView != null) {
                        textView.setText(version);
                    }

                } else {
                    // Clearing the text as well as hiding the rows means no stale source name or
                    // version remains after a disconnect.
                    textView = getSourceVersionTitle(AboutFragment.this);
                    if (textView != null) {
                        textView.setText("");
                    }

                    textView = getSourceVersionContent(AboutFragment.this);
                    if (textView != null) {
                        textView.setText("");
                    }
                }
            }

            @Override
            public Object invoke() {
                this.update();
                return Unit.INSTANCE;
            }
        }

        this.runOnMainThread(new SourceVersionUpdate());
    }

    private final void handleVersionClick() {
        ActiveStateHolder settings = this.overlaySettings;


        // Does nothing while detached (settings null) or once the overlay is already active, so
        // extra taps after enabling are ignored.
        if (settings != null && !settings.isActive()) {
            if (this.overlayClickCount > 0) {
                // Toasts start when the count is below 5. Starting from 7, the 4th to 7th taps
                // show 4, 3, 2 and 1 clicks remaining.
                if (this.overlayClickCount < 5) {

                    if (overlayToast != null) overlayToast.cancel();

                    Toast toast = Toast.makeText(this.getContext(), "You are " + this.overlayClickCount + " click(s) away from enabling the overlay!", Toast.LENGTH_SHORT);

                    toast.show();
                    overlayToast = toast;

                }

                // Starting at 7, seven taps bring the count to 0 and the eighth enables the
                // overlay; after that the active flag stops any further counting.
                --this.overlayClickCount;

            } else if (this.overlayClickCount == 0) {

                // After this, `isActive()` is true, so the guard at the top stops all further
                // counting.
                settings.setActive(true);
                if (overlayToast != null) this.overlayToast.cancel();
                Toast toast = Toast.makeText(this.getActivity(), "Overlay enabled", Toast.LENGTH_LONG);
                toast.show();
                overlayToast = toast;

            }

        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        final View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Either lookup may return null. Every update of these rows checks for null before using
        // them.
        this.sourceVersionContentView = view.findViewById(R.id.sourceVersionContent);

        this.sourceVersionTitleView = view.findViewById(R.id.sourceVersionTitle);

        final TextView versionView = view.findViewById(R.id.appVersionContent);
        // Throws if the layout has no `appVersionContent` view.
        Intrinsics.checkExpressionValueIsNotNull(versionView, "it");

        versionView.setText("1.0-00000018");
        versionView.setOnClickListener(new View.OnClickListener() {


            @Override
            public final void onClick(View it) {

                onVersionClick(AboutFragment.this);

            }
        });
        view.findViewById(R.id.openSourceLicenses).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {

                // After `onDetach` the listener is null, so a click at that point does nothing.
                OnAboutActionListener actionListener = getListener(AboutFragment.this);
                if (actionListener != null) {
                    actionListener.openSourceLicenses();
                }

            }
        });


        view.findViewById(R.id.openEula).setOnClickListener(new View.OnClickListener() {


            @Override
            public final void onClick(View it) {
                OnAboutActionListener actionListener = getListener(AboutFragment.this);
                if (actionListener != null) {
                    actionListener.openEula();
                }

            }
        });


        view.findViewById(R.id.openPrivacy).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                OnAboutActionListener actionListener = getListener(AboutFragment.this);
                if (actionListener != null) {
                    actionListener.openPrivacy();
                }

            }
        });


        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {


            @Override
            public final void onClick(View it) {
                // The back button hands off to the host activity's own back handling.
                FragmentActivity activity = AboutFragment.this.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        // Queues an initial refresh so the source rows match the current session when the view
        // appears.
        this.updateSourceVersion();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement `OnAboutActionListener`. If it does not, attaching fails
        // with a `RuntimeException` naming both classes.
        if (!(context instanceof OnAboutActionListener)) {

            final StringBuilder message = new StringBuilder();
            message.append(AboutFragment.class.getName()).append(" must be attached to an instance of ");


            throw new RuntimeException(message.append(OnAboutActionListener.class.getName()).toString());

        } else {
            this.listener = (OnAboutActionListener) context;
            this.overlaySettings = RemoteDisplayApplication.Companion.getOverlayManager();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        overlaySettings = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start restarts the countdown from 7 and drops the stored toast reference without
        // cancelling that toast.
        this.overlayClickCount = 7;
        overlayToast = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the views lets any refresh posted after the view is gone skip them.
        sourceVersionTitleView = sourceVersionContentView = null;
    }

    @Override
    public void onStateChanged(boolean connected) {
        this.updateSourceVersion();
    }

    @Override
    public void onClosed() {
        this.updateSourceVersion();
    }

    @Override
    public String getFragmentTag() {
        return this.tag;
    }

    /**
     * Implemented by the host activity, which performs the actual navigation for the three
     * document buttons.
     */
    public interface OnAboutActionListener {
        void openSourceLicenses();

        void openPrivacy();

        void openEula();
    }

    /**
     * Static accessors like this one let the anonymous and local classes above reach private
     * members through an explicit instance.
     */
    public static final void onVersionClick(AboutFragment instance) {
        instance.handleVersionClick();

    }

    public static final OnAboutActionListener getListener(AboutFragment instance) {
        return instance.listener;
    }

    public static final TextView getSourceVersionContent(AboutFragment instance) {
        return instance.sourceVersionContentView;
    }

    public static final TextView getSourceVersionTitle(AboutFragment instance) {
        return instance.sourceVersionTitleView;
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
