package com.obsatro.remotedisplay.ui.fragment;

import com.obsatro.remotedisplay.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A fragment that shows HTML information read from a raw resource.
 */
public final class HtmlTextFragment extends BaseAboutFragment {
    public static final HtmlTextFragmentCompanion companion = new HtmlTextFragmentCompanion();
    // The tag is read from the arguments on first use.
    private final Lazy tagLazy = LazyKt.lazy(new Function0() {
        @Override
        public Object invoke() {
            return this.readTag();
        }

        private final String readTag() {
            Bundle args = HtmlTextFragment.this.getArguments();
            return args.getString("Tag");
        }
    });

    @Override
    public String getFragmentTag() {
        return (String) this.tagLazy.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_html_text, container, false);
        WebView webView = view.findViewById(R.id.webView);
        FragmentActivity activity = this.getActivity();
        Resources resources = activity.getResources();
        Bundle args = this.getArguments();
        // The raw resource must hold UTF-8 HTML; it is read in full on every view creation,
        // through an 8192-character buffer, and then closed.
        InputStream stream = resources.openRawResource(args.getInt("RawResId"));
        Reader reader = new InputStreamReader(stream, Charsets.UTF_8);
        String html = TextStreamsKt.readText(reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader, 8192));
        CloseableKt.closeFinally(reader, null);
        // No base URL, so relative links and images in the HTML do not resolve against any
        // location.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        return view;
    }

    public static final class HtmlTextFragmentCompanion {
        /**
         * The tag becomes this fragment's tag (getFragmentTag), and the resource id names the HTML
         * shown.
         */
        public final HtmlTextFragment newInstance(int rawResId, String tag) {
            HtmlTextFragment fragment = new HtmlTextFragment();
            Bundle args = new Bundle();
            args.putString("Tag", tag);
            args.putInt("RawResId", rawResId);
            fragment.setArguments(args);
            return fragment;
        }

        private HtmlTextFragmentCompanion() {
        }
    }
}
