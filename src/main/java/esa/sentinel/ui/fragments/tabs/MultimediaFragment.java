/*
 * Shows a multimedia HTML page for one satellite group in a WebView, chosen with a radio group at
 * the top of the screen. setupViews picks the starting tab from
 * AcquisitionTabFragment.selectedSpacecraft. Checking a radio button loads that tab's page and
 * writes the choice back to selectedSpacecraft and to the Copernicus check box, so this fragment
 * and AcquisitionTabFragment share that state. Pages load from the dynamic content directory when
 * a copy exists, otherwise from bundled assets, and only while a network is active. Links to
 * anything but these pages leave the WebView, and a help button steps through a looping tutorial
 * built with the Tutors library.
 */
package esa.sentinel.ui.fragments.tabs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.popalay.tutors.TutorialListener;
import com.popalay.tutors.Tutors;
import com.popalay.tutors.TutorsBuilder;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.dialogs.OpenInBrowserDialogFragment;
import esa.sentinel.ui.activities.TrackingContract;
import esa.sentinel.ui.view.ExpandableRelativeLayout;
import esa.sentinel.ui.view.font.RadioButtonWithFont;
import esa.sentinel.util.FileUtils;
import esa.sentinel.util.Spacecrafts;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("FieldCanBeLocal")
public class MultimediaFragment extends BaseTabFragment {
    private TrackingContract homeActivity;
    private WebView webView;
    /**
     * Checked by hasCustomView in onStop.
     */
    private View customView;
    private CustomViewChromeClient customChromeClient;

    private ExpandableRelativeLayout expandableTopLayout;
    private ImageButton helpButton;
    private Tutors tutor;
    /**
     * An insertion-ordered map from tutorial text to the view that text points at; the insertion
     * order sets the order of the tutorial steps.
     */
    private Map<String, View> tutorialViews;
    /**
     * Walks tutorialViews; each onNext advances it, and restartTutorial replaces it.
     */
    private Iterator<Map.Entry<String, View>> tutorialIterator;

    // The selected spacecraft tab
    // 1=S1, 2=S2, 3=S3, 4=S5, 5=Copernicus
    private RadioGroup topSwitchGroup;
    /**
     * Survives view re-creation because the base class retains the instance; it is 0 until a tab
     * has been chosen.
     */
    private int selectedTab;

    /**
     * Keeps the ten pages of this fragment (five asset URLs and five dynamic-content URLs) inside
     * the WebView and sends every other URL out of it.
     */
    private class ExternalLinkClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.equals("file:///android_asset/HTML/MultimediaSentinel1.html") &&
                    !url.equals("file:///android_asset/HTML/MultimediaSentinel2.html") &&
                    !url.equals("file:///android_asset/HTML/MultimediaSentinel3.html") &&
                    !url.equals("file:///android_asset/HTML/MultimediaSentinel5.html") &&
                    !url.equals("file:///android_asset/HTML/MultimediaCopernicus.html") &&
                    !url.equals("file://" + FileUtils.dynamicContentDir + "MultimediaSentinel1.html") &&
                    !url.equals("file://" + FileUtils.dynamicContentDir + "MultimediaSentinel2.html") &&
                    !url.equals("file://" + FileUtils.dynamicContentDir + "MultimediaSentinel3.html") &&
                    !url.equals("file://" + FileUtils.dynamicContentDir + "MultimediaSentinel5.html") &&
                    !url.equals("file://" + FileUtils.dynamicContentDir + "MultimediaCopernicus.html")) {
                // When the preference is on, the user confirms through a dialog that receives the
                // message and the URL; otherwise the URL goes straight to an ACTION_VIEW intent.
                // Objects.requireNonNull throws if the fragment has no activity.
                if (app.getPreferences().getShowOpenInBrowser()) {
                    DialogFragment dialogFragment = OpenInBrowserDialogFragment.newInstance(getResources().getString(R.string.open_in_browser_page_msg), url);
                    dialogFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), null);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                // Returning true stops the WebView from loading the URL itself.
                return true;
            }
            return false;
        }
    }

    public MultimediaFragment() {
    }

    /**
     * Maps a tab number to its page file; for example, 4 gives MultimediaSentinel5.html. Any
     * number outside 1 to 5 returns before loading anything, but selectedTab is still updated to
     * that number.
     */
    private void loadTabPage(int selectedTab) {
        // 1=S1, 2=S2, 3=S3, 4=S5, 5=Copernicus
        this.selectedTab = selectedTab;
        String fileName = "";
        switch (selectedTab) {
            case 1:
                fileName = "MultimediaSentinel1.html";
                break;
            case 2:
                fileName = "MultimediaSentinel2.html";
                break;
            case 3:
                fileName = "MultimediaSentinel3.html";
                break;
            case 4:
                fileName = "MultimediaSentinel5.html";
                break;
            case 5:
                fileName = "MultimediaCopernicus.html";
                break;
            default:
                return;
        }
        loadPage(fileName);
    }

    private void setupViews(View view, Bundle savedInstanceState) {
        // Restores the expanded state of the top layout saved by onSaveInstanceState; without
        // saved state, the layout keeps the state it was inflated with.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("state_expandable_top")) {
                expandableTopLayout.expand(false);
            } else {
                expandableTopLayout.collapse(false);
            }
        }

        webView.setBackgroundColor(0X00000000);
        webView.setWebChromeClient(new WebChromeClient());
        // Keeps navigation between this fragment's own pages inside the WebView.
        webView.setWebViewClient(new ExternalLinkClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSaveFormData(true);

        // On a new instance selectedTab is still 0 here, so nothing loads; the page for the chosen
        // tab is loaded by the radio listener registered further down.
        loadTabPage(selectedTab);

        // The help button is shown only when the preferences ask for help; finishing the tutorial
        // shows it again.
        if (app.getPreferences().shouldShowHelp()) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands both layouts before the tutorial starts, because its steps point at the
                // bottom layout and the top selector.
                homeActivity.expandBottomLayout(false);
                expandableTopLayout.expand(false);
                helpButton.setVisibility(View.GONE);
                restartTutorial();
            }
        });

        // Built once per instance. Because the instance is retained, a re-created view reuses the
        // same Tutors object but gets a new listener below.
        if (tutor == null) {
            TutorsBuilder builder = new TutorsBuilder();
            builder.textColorRes(android.R.color.white);
            builder.shadowColorRes(R.color.shadowHelp);
            builder.textSizeRes(R.dimen.textNormalHelp);
            builder.completeIconRes(R.drawable.icv_close_white);
            builder.spacingRes(R.dimen.spacingNormalHelp);
            builder.lineWidthRes(R.dimen.lineWidthHelp);
            builder.cancelable(false);
            tutor = builder.build();
        }

        // onComplete() and onCompleteAll() both call close and show the help button again. onNext()
        // shows the next tutorial entry.
        tutor.setListener(new TutorialListener() {
            @Override
            public void onComplete() {
                tutor.close();
                helpButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCompleteAll() {
                tutor.close();
                helpButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext() {
                // Each Next step advances the shared tutorialIterator.
                showTutorial(tutorialIterator);
            }
        });
        // Both spacecraft of a pair, such as sentinel1A and sentinel1B, map to one tab; any
        // spacecraft not matched here falls back to tab 1.
        if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel1B) || AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel1A)) {
            this.selectedTab = 1;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel2B) || AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel2A)) {
            this.selectedTab = 2;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel3B) || AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel3A)) {
            this.selectedTab = 3;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel5P)) {
            this.selectedTab = 4;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.copernicus)) {
            this.selectedTab = 5;
        } else {
            this.selectedTab = 1;
        }

        // Must be registered before the setChecked calls below, which fire it when the checked
        // button changes; that call loads the page and syncs the shared selection.
        topSwitchGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {

                    case R.id.radio_btn_top_multimedia_s1:
                        loadTabPage(1);
                        // Writes back the A spacecraft of the pair, so starting from sentinel1B
                        // and switching tabs leaves sentinel1A selected.
                        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1A;
                        AcquisitionTabFragment.copernicusCheckBox.setChecked(false);
                        break;

                    case R.id.radio_btn_top_multimedia_s2:
                        loadTabPage(2);
                        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel2A;
                        AcquisitionTabFragment.copernicusCheckBox.setChecked(false);
                        break;

                    case R.id.radio_btn_top_multimedia_s3:
                        loadTabPage(3);
                        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel3A;
                        AcquisitionTabFragment.copernicusCheckBox.setChecked(false);
                        break;

                    case R.id.radio_btn_top_multimedia_s5:
                        loadTabPage(4);
                        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel5P;
                        AcquisitionTabFragment.copernicusCheckBox.setChecked(false);
                        break;

                    case R.id.radio_btn_top_multimedia_copernicus:
                        loadTabPage(5);
                        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.copernicus;
                        // Only the Copernicus tab ticks the shared check box; every other tab
                        // clears it.
                        AcquisitionTabFragment.copernicusCheckBox.setChecked(true);
                        break;
                    default:
                        break;
                }

            }
        });

        // Tab numbers map to child positions with Copernicus first: tabs 1 to 4 are children 1 to
        // 4, and tab 5 is child 0. The cast assumes every child is a RadioButtonWithFont.
        switch (this.selectedTab) {
            case 1:
                ((RadioButtonWithFont) topSwitchGroup.getChildAt(1)).setChecked(true);
                break;
            case 2:
                ((RadioButtonWithFont) topSwitchGroup.getChildAt(2)).setChecked(true);
                break;
            case 3:
                ((RadioButtonWithFont) topSwitchGroup.getChildAt(3)).setChecked(true);
                break;
            case 4:
                ((RadioButtonWithFont) topSwitchGroup.getChildAt(4)).setChecked(true);
                break;
            case 5:
                ((RadioButtonWithFont) topSwitchGroup.getChildAt(0)).setChecked(true);
                break;
        }
    }

    /**
     * Replaces the current page with a blank one first, so a failed network check leaves the
     * WebView empty instead of showing the previous tab.
     */
    private void loadPage(String filename) {
        webView.loadUrl("about:blank");
        // Even local files load only when isNetworkAvailable reports a connection; otherwise a
        // toast is shown.
        if (!isNetworkAvailable()) {
            webView.loadUrl("about:blank");
            Toast.makeText(getContext(), "No INTERNET conection", Toast.LENGTH_LONG).show();
        } else {
            if (new File(FileUtils.dynamicContentDir, filename).exists()) {
                webView.loadUrl("file://" + FileUtils.dynamicContentDir + filename);
            } else {
                webView.loadUrl("file:///android_asset/HTML/" + filename);
            }
        }
    }

    public static MultimediaFragment newInstance() {
        MultimediaFragment fragment = new MultimediaFragment();
        return fragment;
    }

    private void setupTutorialViews() {
        tutorialViews = new LinkedHashMap<>();
        // Looks up the bottom layout in the host activity's view tree, not in this fragment's;
        // requireNonNull throws when no activity is attached.
        tutorialViews.put("Watch the best videos about the Copernicus Sentinels, relive the launch moments and discover all the capabilities of these satellites", Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_bottom));
        tutorialViews.put("Select the satellite of interest", expandableTopLayout);
    }

    /**
     * Starts the walk again from the first entry.
     */
    private void restartTutorial() {
        tutorialIterator = tutorialViews.entrySet().iterator();
        showTutorial(tutorialIterator);
    }

    /**
     * Shows the next entry's text plus the extra-info string, anchored on that entry's view. Once
     * the iterator runs out, it starts over, so Next after the last step shows the first step
     * again. A null iterator, which is the case before any restart, does nothing.
     */
    private void showTutorial(Iterator<Map.Entry<String, View>> iterator) {
        if (iterator == null) return;
        if (iterator.hasNext()) {
            Map.Entry<String, View> view = iterator.next();
            tutor.show(getFragmentManager(), view.getValue(), view.getKey() + getResources().getString(R.string.tutorial_extra_info), false);
        } else {
            restartTutorial();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in setupViews.
        outState.putBoolean("state_expandable_top", expandableTopLayout.isExpanded());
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
        setupViews(view, savedInstanceState);
    }

    private class CustomViewChromeClient extends WebChromeClient {
        @Override
        public void onHideCustomView() {
            // customChromeClient is never assigned, so this is never reached
            throw null;
        }
    }

    public void hideCustomView() {
        if (customChromeClient != null) customChromeClient.onHideCustomView();
    }

    public boolean hasCustomView() {
        return customView != null;
    }

    /**
     * Uses the application context. Returns false when there is no active network, and true while
     * the active one is connected or connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) SentinelApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement TrackingContract; the help button calls
            // expandBottomLayout on it.
            homeActivity = (TrackingContract) context;
        } catch (ClassCastException e) {
            // Fails attach with a message naming the context when the host lacks TrackingContract.
            throw new ClassCastException(context.toString() + " must implement HomeActivityInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_multimedia, container, false);

        topSwitchGroup = view.findViewById(R.id.switch_top_multimedia);
        expandableTopLayout = view.findViewById(R.id.expandable_layout_top_multimedia);
        helpButton = view.findViewById(R.id.help_btn_multimedia);
        webView = view.findViewById(R.id.webview);

        // Runs here because expandableTopLayout has just been found; the tutorial steps reference
        // it and the activity's bottom layout.
        setupTutorialViews();

        return view;
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    /**
     * A black FrameLayout whose onTouchEvent returns true, so it consumes every touch that reaches
     * it and none pass through to views behind it.
     */
    private static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx, AttributeSet attrs) {
            super(ctx, attrs);
            initBackground(ctx);
        }

        public FullscreenHolder(Context ctx, AttributeSet attrs, int defStyle) {
            super(ctx, attrs, defStyle);
            initBackground(ctx);
        }

        private void initBackground(Context ctx) {
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }
}
