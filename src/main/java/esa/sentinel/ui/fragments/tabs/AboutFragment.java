/*
 * Shows the About page in a WebView, loading a copy of the HTML file from the dynamic content
 * directory when one exists and otherwise the bundled asset. For the asset page, a replacement
 * WebViewClient does two things once loading finishes: it writes the app's version name into the
 * page, and it hands links to any other page to an external viewer through an intent. The fragment
 * needs a host activity that implements TrackingContract, and it passes resume and pause on to the
 * WebView.
 */
package esa.sentinel.ui.fragments.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import esa.sentinel.R;
import esa.sentinel.ui.activities.TrackingContract;
import esa.sentinel.util.FileUtils;

import java.io.File;
import java.util.Objects;

@SuppressWarnings("FieldCanBeLocal")
public class AboutFragment extends BaseTabFragment {
    /**
     * Set in onAttach from the host context.
     */
    private TrackingContract homeActivity;
    private WebView webView;
    private View aboutView;

    public class FeedbackBridge {
        Context context;

        FeedbackBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void btnAskFeedBackClicked() {
        }
    }

    public AboutFragment() {
    }

    /**
     * Called from onViewCreated, after onCreateView has found webView, so webView is non-null
     * here.
     */
    private void setupWebView(View view, Bundle savedInstanceState) {

        // A fully transparent ARGB colour lets the layout behind the WebView show through.
        webView.setBackgroundColor(0X00000000);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = webView.getSettings();
        // JavaScript has to be on, because both the version script injected after loading and the
        // MyHandler bridge rely on it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSaveFormData(true);

        loadPage("About.html");

        webView.addJavascriptInterface(new FeedbackBridge(getContext()), "MyHandler");
    }

    /**
     * Builds a javascript: URL that, when passed to loadUrl, runs inside the current page and sets
     * the inner HTML of the element with id app-version. The version text is placed between single
     * quotes.
     */
    private String buildVersionScript(String version) {
        return "javascript:(function(){" +
                "document.getElementById('app-version').innerHTML = '" + version + "'" +
                "})()";
    }

    private void loadPage(String filename) {
        // Clears the previous page before the new one loads.
        webView.loadUrl("about:blank");

        // A file of the same name in the dynamic content directory takes precedence over the
        // bundled asset.
        if (new File(FileUtils.dynamicContentDir, filename).exists()) {
            webView.loadUrl("file://" + FileUtils.dynamicContentDir + filename);
        } else {
            String url = "file:///android_asset/HTML/" + filename;
            webView.loadUrl(url);
            // Replaces the client set in setupWebView, so from here on every page load in this
            // WebView goes through these callbacks.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // getActivity is null once the fragment is detached, so the version lookup is
                    // skipped if the page finishes loading after that.
                    if (getActivity() != null) {
                        PackageManager packageManager = getActivity().getPackageManager();
                        PackageInfo packageInfo;
                        String versionName = "";
                        String packageName = getActivity().getPackageName();

                        try {
                            packageInfo = packageManager.getPackageInfo(packageName, 0);
                            versionName = packageInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            // Fall back to an empty version name
                        }

                        // Runs only after the page has finished loading, so the app-version
                        // element already exists; if the package lookup fails, the element is set
                        // to an empty string.
                        webView.loadUrl(buildVersionScript(versionName));
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Returning false lets the WebView load the About page itself. Any other URL,
                    // such as a link tapped in the page, is opened with an ACTION_VIEW intent, and
                    // returning true stops the WebView from loading it.
                    if (!url.equals("file:///android_asset/HTML/About.html") &&
                            !url.equals("file://" + FileUtils.dynamicContentDir + "About.html")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasCustomView()) {
            hideCustomView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWebView(view, savedInstanceState);
    }

    public void hideCustomView() {

    }

    public boolean hasCustomView() {
        return aboutView != null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement TrackingContract fails here, at attach time, with a
            // message naming the context.
            homeActivity = (TrackingContract) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement HomeActivityInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_html, container, false);
        webView = view.findViewById(R.id.webview);
        return view;
    }

    @Override
    public void onPause() {
        // The WebView is paused before the fragment's own pause runs.
        webView.onPause();
        super.onPause();
    }

}
