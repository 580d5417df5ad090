/*
 * Shows a home overlay holding either the logo or the last captured remote frame, and switches it
 * as the remote session connects and disconnects. Connection callbacks and back presses call
 * setHomeVisible, which goes through runOnMainThread: it sets the overlay, tells the HomeListener
 * host while resumed, refreshes the frame when connected, then updates the inner views and the
 * session volume. Taps on the hint or the frame hide the overlay only while connected. A
 * screen-too-small dialog is shown at most once per identification count, which is tracked in
 * lastState and screenTooSmallShown. View fields live from onCreateView to onDestroyView, and the
 * listener lives from onAttach to onDetach.
 */
package com.obsatro.remotedisplay.ui.fragment;

import com.obsatro.remotedisplay.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The home fragment that shows either the logo or the last received frame and gives access to the information
 * about the app.
 *
 * To use this fragment, the activity should implement {@link HomeListener}.
 */
public final class HomeFragment extends BaseAboutFragment {
    /**
     * The simple class name, which both getFragmentTag and the companion's getTag return.
     */
    private static final String tag = HomeFragment.class.getSimpleName();

    /**
     * The companion's constructor is private, so this is its only instance.
     */
    public static final HomeFragmentCompanion companion = new HomeFragmentCompanion();

    /**
     * The tag is fixed to the simple class name, so the companion's getTag and getFragmentTag
     * return the same value.
     */
    private final String fragmentTag = tag;
    /**
     * Blocks a second dialog until onStateChanged, or onResume seeing a new identification count,
     * clears it.
     */
    private boolean screenTooSmallShown;
    /**
     * The host context, set in onAttach and cleared in onDetach; each use checks it for null
     * because callbacks can run outside that span.
     */
    private HomeListener listener;
    /**
     * This and the next three views are found in onCreateView and set to null in onDestroyView, so
     * callbacks check them for null.
     */
    private View tapToContinueView;
    private ImageView lastFrameImageView;
    private View logoView;
    private View homeScreenView;
    /**
     * The identification count recorded on the last state change or resume.
     */
    private int lastState;

    /**
     * The last dialog shown; onClosed and onPause dismiss it.
     */
    private DialogFragment tooSmallDialog;

    /**
     * While disconnected a tap does nothing, so the logo stays on screen.
     */
    private final void hideHomeIfReady() {
        if (getRemoteSessionManager().isConnected()) {
            setHomeVisible(false);
        }
    }

    @Override
    public String getFragmentTag() {
        return this.fragmentTag;
    }

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // Rejecting any other host means that listener is set from here until onDetach.
            if (!(context instanceof HomeListener)) {
                throw new RuntimeException(HomeFragment.class.getName() + " must be attached to an instance of " +
                        HomeListener.class.getName());
            }
            this.listener = (HomeListener) context;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Connected shows the last frame and the tap hint and hides the logo; disconnected does the
     * reverse.
     */
    private final void updateViewVisibility() {
        runOnMainThread(new Function0() {
            @Override
            public Object invoke() {
                this.applyVisibility();
                return Unit.INSTANCE;
            }

            public final void applyVisibility() {
                boolean visible = HomeFragment.this.getRemoteSessionManager().isConnected();
                ImageView imageView = HomeFragment.this.lastFrameImageView;
                if (imageView != null) {
                    imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                View tapView = HomeFragment.this.tapToContinueView;
                if (tapView != null) {
                    tapView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                View logo = HomeFragment.this.logoView;
                if (logo != null) {
                    logo.setVisibility(visible ? View.GONE : View.VISIBLE);
                }

            }
        });
    }

    /**
     * The session name goes into the "source-name" argument, and ScreenTooSmallDialog formats it
     * into its message.
     */
    private final void showScreenTooSmallDialog() {
        ScreenTooSmallDialog dialog = new ScreenTooSmallDialog();
        Bundle args = new Bundle();
        args.putString("source-name", this.getRemoteSessionManager().getName());
        dialog.setArguments(args);
        dialog.show(this.getFragmentManager(), "Screen too small");
        this.tooSmallDialog = dialog;
        this.screenTooSmallShown = true;
    }

    /**
     * The reference is cleared after dismissing, so a repeated call does nothing.
     */
    private final void dismissScreenTooSmallDialog() {
        DialogFragment it = this.tooSmallDialog;
        if (it != null) {
            it.dismiss();
        }

        this.tooSmallDialog = null;
    }

    private final void setHomeVisible(boolean visible) {
        runOnMainThread(new Function0() {
            @Override
            public Object invoke() {
                this.applyHomeVisible();
                return Unit.INSTANCE;
            }

            public final void applyHomeVisible() {
                View homeView = HomeFragment.this.homeScreenView;
                if (homeView != null) {
                    homeView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                // Listeners hear of a visibility change only while resumed.
                if (HomeFragment.this.isResumed()) {
                    if (visible) {
                        HomeFragment.HomeListener shownListener = HomeFragment.this.listener;
                        if (shownListener != null) {
                            shownListener.onHomeShown();
                        }

                    } else {
                        HomeFragment.HomeListener hiddenListener = HomeFragment.this.listener;
                        if (hiddenListener != null) {
                            hiddenListener.onHomeHidden();
                        }
                    }
                }

                // The frame is only refreshed when showing while connected: captureLastFrame runs
                // before getLastFrame, so the image gets the newest capture, or null if there is
                // no listener.
                if (visible && HomeFragment.this.getRemoteSessionManager().isConnected()) {
                    HomeFragment.HomeListener captureListener = HomeFragment.this.listener;
                    if (captureListener != null) {
                        captureListener.captureLastFrame();
                    }

                    ImageView it = HomeFragment.this.lastFrameImageView;
                    if (it != null) {
                        HomeFragment.HomeListener frameListener = HomeFragment.this.listener;
                        it.setImageBitmap(frameListener != null ? frameListener.getLastFrame() : null);
                    }
                }

                // This runs after the frame is set, so the image becomes visible with its new
                // bitmap.
                HomeFragment.this.updateViewVisibility();
                // While home is shown the audio plays at a tenth of its volume, for
                // example 0.1 against 1.0 when hidden.
                HomeFragment.this.getRemoteSessionManager().setVolume(visible ? 0.1F : 1.0F);
            }
        });
    }

    @Override
    public void onStateChanged(boolean connected) {
        // Resetting the flag and storing the current count lets the next onResume skip its own
        // reset when the count has not changed.
        this.screenTooSmallShown = false;
        this.lastState = this.getRemoteSessionManager().getIdentificationCount();
    }

    // Shows the home screen when it is not visible and tells whether it did so.
    @Override
    public boolean handleBackPressed() {
        View homeView = this.homeScreenView;
        boolean homeVisible = homeView != null && homeView.getVisibility() == View.VISIBLE;
        if (!homeVisible) {
            this.setHomeVisible(true);
        }

        // True means the press was used to show home; false means home was already visible (or
        // there is no view) and the press is left to the caller.
        return !homeVisible;
    }

    @Override
    public void onScreenTooSmall() {
        this.runOnMainThread(new Function0() {
            @Override
            public Object invoke() {
                this.showTooSmallIfNeeded();
                return Unit.INSTANCE;
            }

            // Checked on the main-thread path, so repeated reports show the dialog once until the
            // flag is reset.
            public final void showTooSmallIfNeeded() {
                if (!HomeFragment.this.screenTooSmallShown) {
                    HomeFragment.this.showScreenTooSmallDialog();
                }

            }
        });
    }

    @Override
    public void onConnected() {
        // Connecting hides home; disconnecting, below, shows it.
        this.setHomeVisible(false);
    }

    @Override
    public void onDisconnected() {
        this.setHomeVisible(true);
    }

    /**
     * Sends onHomeHidden again only if the overlay exists and is gone; otherwise nothing happens.
     */
    public final void repeatHomeHiddenNotice() {
        View homeView = this.homeScreenView;
        if (homeView != null && homeView.getVisibility() == View.GONE) {
            HomeListener homeListener = this.listener;
            if (homeListener != null) {
                homeListener.onHomeHidden();
            }
        }

    }

    @Override
    public void onClosed() {
        this.dismissScreenTooSmallDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.tapToContinueView = null;
        this.lastFrameImageView = null;
        this.logoView = null;
        this.homeScreenView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        View homeView = this.homeScreenView;
        // Home hidden while disconnected is shown again on resume.
        if (homeView != null && homeView.getVisibility() == View.GONE && !this.getRemoteSessionManager().isConnected()) {
            this.setHomeVisible(true);
        }

        this.updateViewVisibility();

        ImageView imageView;
        showLastFrame:
        {
            imageView = this.lastFrameImageView;
            HomeListener homeListener = this.listener;
            // With no cached frame, one capture is asked for before the frame is read again below.
            if ((homeListener != null ? homeListener.getLastFrame() : null) == null) {
                homeListener = this.listener;
                if (homeListener != null) {
                    homeListener.captureLastFrame();
                }
            }

            // Without a view there is nothing to draw into, but the capture above still runs.
            if (imageView == null) {
                break showLastFrame;
            }

            HomeListener frameListener = this.listener;
            Bitmap frame = frameListener != null ? frameListener.getLastFrame() : null;
            imageView.setImageBitmap(frame);
        }

        // A changed count allows the dialog again; for example lastState 2 and a count of 3 clear
        // the flag, and a too-small screen then shows the dialog.
        if (this.getRemoteSessionManager().getIdentificationCount() != this.lastState) {
            this.screenTooSmallShown = false;
        }

        // The count is stored after this check, so a later resume with the same count does not
        // reopen a dialog that was dismissed on pause.
        if (this.getRemoteSessionManager().isScreenTooSmall() && !this.screenTooSmallShown) {
            this.showScreenTooSmallDialog();
        }

        this.lastState = this.getRemoteSessionManager().getIdentificationCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The host hears onHomeShown on every pause, whatever the overlay's visibility.
        HomeListener homeListener = this.listener;
        if (homeListener != null) {
            homeListener.onHomeShown();
        }

        // Dismissing leaves screenTooSmallShown true, so the dialog does not come back for the
        // same identification count.
        this.dismissScreenTooSmallDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain all four ids plus aboutButton; the two click listeners below
        // dereference their views directly.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        this.tapToContinueView = view.findViewById(R.id.tapToContinueView);
        this.lastFrameImageView = view.findViewById(R.id.lastFrameImageView);
        this.logoView = view.findViewById(R.id.logoView);
        this.homeScreenView = view.findViewById(R.id.homeScreenView);

        // The hint and the frame image share the same action and hide home only when connected.
        this.tapToContinueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                HomeFragment.this.hideHomeIfReady();
            }
        });

        this.lastFrameImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                HomeFragment.this.hideHomeIfReady();
            }
        });

        view.findViewById(R.id.aboutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                HomeFragment.HomeListener homeListener = HomeFragment.this.listener;
                if (homeListener != null) {
                    homeListener.onAboutClicked();
                }

            }
        });

        return view;
    }

    /**
     * The host activity must implement this; getLastFrame may return null until captureLastFrame
     * has run.
     */
    public interface HomeListener {
        Bitmap getLastFrame();

        void onHomeShown();

        void onHomeHidden();

        void onAboutClicked();

        void captureLastFrame();
    }

    /**
     * Gives static access to the fixed tag without an instance.
     */
    public static final class HomeFragmentCompanion {
        public final String getTag() {
            return HomeFragment.tag;
        }

        private HomeFragmentCompanion() {
        }
    }
}
