package esa.sentinel.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.dialogs.OpenInBrowserDialogFragment;
import esa.sentinel.ui.models.MissionItem;
import esa.sentinel.util.FileUtils;

import java.io.File;
import java.util.Objects;

/**
 * Shows a mission page in a WebView and hosts fullscreen video from that page. customView is
 * non-null exactly while a fullscreen view is attached.
 */
public class MissionDetailsActivity extends AppCompatActivity {

    private static boolean debug = SentinelApplication.isDebuggable();

    private static SentinelApplication application = SentinelApplication.getInstance();

    private Toolbar toolbar;
    private WebView webView;

    private MissionItem mission;

    private MissionChromeClient chromeClient;
    private View customView;

    public void hideCustomView() {
        if (chromeClient != null) {
            chromeClient.onHideCustomView();
        }
    }

    public boolean isCustomViewShowing() {
        return (customView != null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_details);

        // Every later use of mission reads this extra, so callers must supply it.
        mission = getIntent().getParcelableExtra("esa.sentinel.MISSION");

        // Toolbar
        toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(mission.name);

        //Init webview
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setSaveFormData(true);

        chromeClient = new MissionChromeClient(this);

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new MissionWebViewClient());

        // A downloaded copy in dynamicContentDir takes precedence. The bundled asset is the
        // fallback when no such file exists.
        String localHost = "file://" + FileUtils.dynamicContentDir;

        File assetPath = new File(FileUtils.dynamicContentDir, mission.linkLocal);
        if (assetPath.exists()) {
            webView.loadUrl(localHost + mission.linkLocal);
        } else {
            webView.loadUrl("file:///android_asset/HTML/" + mission.linkLocal);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mission_details_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed so it does not open the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isCustomViewShowing()) {
                hideCustomView();
                return true;
            } else if (customView == null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_browser) {
            //Open link from webview in system browser

            if (application.getPreferences().getShowOpenInBrowser()) {
                OpenInBrowserDialogFragment alertFragment = OpenInBrowserDialogFragment.newInstance(
                    getResources().getString(R.string.open_in_browser_page_msg), mission.linkWeb);
                alertFragment.show(getSupportFragmentManager(), null);
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mission.linkWeb));
                startActivity(browserIntent);
            }

            return true;
        } else if (id == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mission.linkWeb);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false lets the WebView load the URL itself. Returning true means the link was
     * handed elsewhere. The documents page, local or bundled, always stays in the WebView.
     */
    private class MissionWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Keep publications loading internally
            String localHost = "file://" + FileUtils.dynamicContentDir;
            String documentsLocalLink = localHost + "DocumentsAndPublications.html";
            if (url != null && !url.equals("file:///android_asset/HTML/DocumentsAndPublications.html")
                && !url.equals(documentsLocalLink)) {
                if (!Uri.parse(url).getHost().equals("file:///android_asset/HTML/" + mission.linkLocal)) {
                    if (!Uri.parse(url).getHost().equals(localHost + mission.linkLocal)) {
                        //Open link from webview in system browser
                        if (application.getPreferences().getShowOpenInBrowser()) {
                            OpenInBrowserDialogFragment alertFragment = OpenInBrowserDialogFragment.newInstance(
                                getResources().getString(R.string.open_in_browser_page_msg), url);
                            alertFragment.show(getSupportFragmentManager(), null);
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onPause() {
        // note that this is webview on pause
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // note that this is webview on resume
        webView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // check and hide full screen
        if (isCustomViewShowing()) {
            hideCustomView();
        }
    }

    private class MissionChromeClient extends WebChromeClient {

        private FrameLayout fullscreenHolder;
        private CustomViewCallback customViewCallback;
        private Activity activity;

        private final FrameLayout.LayoutParams layoutParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        private View loadingView;


        public MissionChromeClient(Activity activity) {
            this.activity = activity;
        }

        /**
         * Toggles FLAG_FULLSCREEN on the window. Disabling it also resets the system UI flags on
         * customView, so it must run while customView is still set.
         */
        private void setFullscreen(boolean enabled) {
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (enabled) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
                if (customView != null) {
                    customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
            win.setAttributes(winParams);
        }

        @Nullable
        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once on first request and then reused for later video loads.
            if (loadingView == null) {
                LayoutInflater inflater = LayoutInflater.from(MissionDetailsActivity.this);
                loadingView = inflater.inflate(R.layout.video_progress, null);
            }
            return loadingView;
        }

        @Override
        public void onHideCustomView() {
            if (customView == null) {
                return;
            }

            // Hide the custom view
            MissionDetailsActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            customView.setKeepScreenOn(false);
            setFullscreen(false);
            FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
            decorView.removeView(fullscreenHolder);

            // The fields are cleared before the callback, so isCustomViewShowing is already false
            // when the WebView reacts.
            fullscreenHolder = null;
            customView = null;
            customViewCallback.onCustomViewHidden();

            // Reload the webview
            if (webView != null) {
                // Posted so the reload runs after this callback has returned, not in the middle of
                // it.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.reload();
                    }
                });
            }
        }

        @Deprecated
        @SuppressWarnings("deprecation")
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // Forwards to the two-argument version. The requested orientation is ignored because
            // showing always locks landscape.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view is allowed at a time. A second request is rejected at once
            // through its own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            MissionDetailsActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Show the custom view
            view.setKeepScreenOn(true);
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
            FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();

            // The holder is added to the decor view so it covers the whole window, including the
            // toolbar.
            fullscreenHolder = new FullscreenHolder(activity);
            fullscreenHolder.addView(view, layoutParams);
            decorView.addView(fullscreenHolder, layoutParams);
            customView = view;
            setFullscreen(true);
            customViewCallback = callback;
            super.onShowCustomView(view, callback);
        }

    }

    /**
     * Black full-window container for the fullscreen view.
     */
    private static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context context) {
            super(context);
            applyBlackBackground(context);
        }

        public FullscreenHolder(Context context, AttributeSet attrs) {
            super(context, attrs);
            applyBlackBackground(context);
        }

        public FullscreenHolder(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            applyBlackBackground(context);
        }

        private void applyBlackBackground(Context context) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consumes every touch that reaches the holder, so touches never fall through to the
            // WebView underneath.
            return true;
        }
    }

}
