/*
 * Shows an interactive 3D satellite model inside a libGDX fragment, with overlay menus that switch
 * the model, its interior view and three mutually exclusive display actions (information page,
 * dimensions, components). SceneController renders the scene, calls back through the SceneListener
 * methods when a part is picked, and reads displayMode through getDisplayMode; each pick opens a
 * local HTML page in a lazily created WebView panel. While a page is open the top, left and
 * host-activity bottom panels are collapsed, and their earlier states are kept in static fields
 * and restored when the panel closes. A local broadcast carrying a launch date is injected into
 * one page through a JavaScript URL. The host activity must implement TrackingContract, and the
 * instance is retained, so onCreate and onDestroy run once while the view methods run on every
 * view rebuild.
 */
package esa.sentinel.ui.fragments.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.popalay.tutors.TutorialListener;
import com.popalay.tutors.Tutors;
import com.popalay.tutors.TutorsBuilder;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.data.http.SentinelService;
import esa.sentinel.dialogs.ToastHelper;
import esa.sentinel.scene.SceneController;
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

/**
 * Acts as the SceneController listener: part selections from the 3D scene arrive as select and
 * on...Selected calls, and setLoading toggles the progress bar.
 */
public class ModelFragment extends AndroidFragmentApplication implements
        SceneController.SceneListener {
    /**
     * Static, so it survives across fragment instances; written by saveExpandState only when no
     * page is open, and read by restoreExpandState when the panel closes.
     */
    private static boolean wasTopExpanded;
    /**
     * Snapshot of the host activity's bottom layout state, paired with wasTopExpanded and kept the
     * same way.
     */
    private static boolean wasHomeOpen;
    /**
     * DOM id in the Sentinel3Info page that receives the launch text; buildInnerHtmlScript places
     * it inside single quotes without escaping, so it must stay a plain id without quotes or
     * backslashes.
     */
    String launchDateElementId = "launchDateS3B";
    /**
     * Set in onAttach from the host context; every expand or collapse of the bottom layout goes
     * through it.
     */
    private TrackingContract homeActivity;
    private FrameLayout modelContainer;
    private CheckBox interiorSwitch;
    private CheckBox infoCheckBox;
    private CheckBox dimensionsCheckBox;
    private CheckBox componentsCheckBox;
    private RelativeLayout infoLayout;
    private ImageButton closeInfoButton;
    private WebView infoWebView;
    /**
     * Which left-menu action is active. Each checkbox click unchecks the other two, so at most one
     * of INFORMATION, DIMENSIONS or COMPONENTS holds at a time; the radio listener uses
     * INFORMATION to decide whether to swap the page for the new satellite.
     */
    private DisplayMode displayMode = DisplayMode.NONE;
    private RadioGroup topModelGroup;
    private ExpandableRelativeLayout topExpandable;
    private ExpandableRelativeLayout leftExpandable;
    private ScrollView leftScroll;
    private Tutors tutorial;
    private ProgressBar loadingBar;
    private ImageButton helpButton;
    private SceneController modelController;
    private View glView;
    // Ignores the radio change fired while the saved state is restored
    private boolean skipNextCheck;
    /**
     * Raw value from the last launch-date broadcast, also written to and read from the saved
     * instance state.
     */
    private String launchDate;
    /**
     * Prefix plus date, built only in the receiver; while it is null, buildInnerHtmlScript writes
     * an empty text into the page element.
     */
    private String launchDateInfo;
    private String launchDatePrefix =
            "S-3B launch date: Waiting to be launched at Plesetsk Cosmodrome, Russia; ";
    /**
     * File name of the page in the info panel, null or empty while the panel is closed. showInfo
     * and clearSelections use its emptiness to tell whether the expand state has already been
     * saved.
     */
    private String currentInfo;
    /**
     * LinkedHashMap so the tutorial walks its targets in insertion order; the key is the text
     * shown and the value the view that is highlighted.
     */
    private Map<String, View> sectionMap;
    /**
     * Shared cursor between startTutorial and the tutorial's onNext callback, so each Next press
     * moves one entry further.
     */
    private Iterator<Map.Entry<String, View>> sectionIterator;
    private SentinelApplication application = SentinelApplication.getInstance();
    /**
     * Registered in onCreate and unregistered in onDestroy, so it can fire while no view exists;
     * hence the infoWebView null check. Objects.requireNonNull throws a NullPointerException on an
     * intent without an action or extras, and only extras whose type is get_launch_date are
     * handled.
     */
    private BroadcastReceiver launchDateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (Objects.requireNonNull(intent.getAction())) {
                case "esa.sentinel.launch_date": {
                    Bundle bundle = Objects.requireNonNull(intent.getExtras());
                    if (bundle.containsKey("type") &&
                            "get_launch_date".equals(bundle.getString("type"))) {
                        launchDate = bundle.getString("launchDate");
                        launchDateInfo = launchDatePrefix + launchDate;
                        // The date is injected right away only when the Sentinel3 page is showing;
                        // otherwise it is only stored and reaches the page through the
                        // onPageFinished hook that showInfo installs. post runs the load on the
                        // WebView's UI thread.
                        if (infoWebView != null && currentInfo != null && currentInfo.equalsIgnoreCase("Sentinel3Info.html")) {
                            infoWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    infoWebView.loadUrl(buildInnerHtmlScript(launchDateElementId, launchDateInfo));
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Plain factory with no arguments; all setup happens in the lifecycle methods.
     */
    public static ModelFragment newInstance() {
        return new ModelFragment();
    }

    /**
     * Asks SentinelService for the launch date; the answer comes back asynchronously through
     * launchDateReceiver, not as a return value. The service is started only while an activity is
     * attached.
     */
    private void requestLaunchDate() {
        Intent serviceIntent = new Intent(getActivity(), SentinelService.class);
        serviceIntent.putExtra("type", "get_launch_date");
        if (getActivity() != null) getActivity().startService(serviceIntent);
    }

    /**
     * Resets the three action checkboxes and closes an open page. setChecked does not fire the
     * OnClickListeners set in initViews, so none of their side effects run here.
     */
    private void clearSelections() {
        infoCheckBox.setChecked(false);
        dimensionsCheckBox.setChecked(false);
        componentsCheckBox.setChecked(false);
        displayMode = DisplayMode.NONE;
        if (!TextUtils.isEmpty(currentInfo)) {
            resetInfoPanel();
        }
    }

    /**
     * Records the top and bottom panel states in the static fields so restoreExpandState can put
     * them back after the page closes.
     */
    private void saveExpandState() {
        if (topExpandable.isExpanded()) {
            wasTopExpanded = true;
        } else {
            wasTopExpanded = false;
        }
        if (homeActivity.isBottomLayoutExpanded()) {
            wasHomeOpen = true;
        } else {
            wasHomeOpen = false;
        }
    }

    private void showInfo(final String fileName) {
        // With a page already open the layout is the info layout, and the one saved before it
        // stays.
        if (TextUtils.isEmpty(currentInfo)) {
            saveExpandState();
        }
        // Collapses the top, left and bottom panels with animation to give the page room; the
        // second argument is passed on as hideLeft.
        setExpandState(true, true);
        // The WebView may have been dropped by onDestroyView, so it is recreated here before first
        // use.
        ensureInfoWebView();
        currentInfo = fileName;
        // Clearing to a blank page first keeps the previous page from showing while the new one
        // loads.
        infoWebView.loadUrl("about:blank");
        infoLayout.setVisibility(View.VISIBLE);
        if (new File(FileUtils.dynamicContentDir, fileName).exists()) {
            infoWebView.loadUrl("file://" + FileUtils.dynamicContentDir + fileName);
        } else {
            infoWebView.loadUrl("file:///android_asset/HTML/" + fileName);
        }
        // The client set here stays on the WebView after other pages load, so its callback checks
        // currentInfo and injects only while the Sentinel3 page is current; a fresh date is
        // requested each time that page opens.
        if (fileName.equalsIgnoreCase("Sentinel3Info.html")) {
            requestLaunchDate();
            infoWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (currentInfo != null && currentInfo.equalsIgnoreCase("Sentinel3Info.html")) {
                        infoWebView.loadUrl(buildInnerHtmlScript(launchDateElementId, launchDateInfo));
                    }
                }
            });
        }
    }

    /**
     * Collapses all three panels; animated applies to each of them, and hideLeft only to the left
     * panel.
     */
    private void setExpandState(boolean animated, boolean hideLeft) {
        topExpandable.collapse(animated);
        leftExpandable.collapseInternal(animated, hideLeft);
        homeActivity.collapseBottomLayout(animated);
    }

    /**
     * The left panel is always expanded again because showInfo always collapses it; top and bottom
     * go back to what saveExpandState recorded.
     */
    private void restoreExpandState() {
        if (wasTopExpanded) {
            topExpandable.expand(true);
        } else {
            topExpandable.collapse(true);
        }
        if (wasHomeOpen) {
            homeActivity.expandBottomLayout(true);
        } else {
            homeActivity.collapseBottomLayout(true);
        }
        leftExpandable.expand(true);
    }

    /**
     * Closes the page panel and restores the panels saved before it opened. ensureInfoWebView lets
     * this run even after onDestroyView, and clearing currentInfo lets the next showInfo save a
     * fresh expand state.
     */
    private void resetInfoPanel() {
        restoreExpandState();
        ensureInfoWebView();
        currentInfo = null;
        infoLayout.setVisibility(View.GONE);
        infoWebView.loadUrl("about:blank");
    }

    /**
     * Starts a new pass from the first entry, replacing any iterator left from an earlier tour.
     */
    private void startTutorial() {
        sectionIterator = sectionMap.entrySet().iterator();
        showTutorialStep(sectionIterator);
    }

    /**
     * Shows the next target. When the entries run out it calls startTutorial, so the tour loops
     * back to the first step; it ends only through the listener's close calls. A null iterator,
     * from onNext before any tour started, does nothing.
     */
    private void showTutorialStep(Iterator<Map.Entry<String, View>> mapSectionIterator) {
        if (mapSectionIterator == null) return;
        if (mapSectionIterator.hasNext()) {
            Map.Entry<String, View> section = mapSectionIterator.next();
            tutorial.show(
                    getFragmentManager(),
                    section.getValue(),
                    section.getKey() + getResources().getString(R.string.tutorial_extra_info),
                    false);
        } else {
            startTutorial();
        }
    }

    /**
     * Creates the WebView lazily and adds it to infoLayout. JavaScript is enabled so the
     * javascript: URLs from buildInnerHtmlScript run, and the close button is brought to the front
     * because the WebView is added after it.
     */
    private void ensureInfoWebView() {
        if (infoWebView == null) {
            infoWebView = new WebView(getActivity());
            infoWebView.getSettings().setJavaScriptEnabled(true);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            infoWebView.setLayoutParams(lp);
            infoWebView.setBackgroundColor(Color.TRANSPARENT);
            infoLayout.addView(infoWebView);
            closeInfoButton.bringToFront();
        }
    }

    /**
     * Rebuilt on each onCreateView because the views it points to belong to the current view
     * hierarchy. The bottom layout lives in the activity, so that entry is skipped while detached,
     * leaving two steps instead of three.
     */
    private void buildTutorialSteps() {
        sectionMap = new LinkedHashMap<>();
        if (getActivity() != null)
            sectionMap.put("Discover the Sentinels interacting with their 3D models: explore their components, sensors, dimensions and internal structure",
                    getActivity().findViewById(R.id.expandable_layout_bottom));
        sectionMap.put("Select the satellite of interest",
                topExpandable);
        sectionMap.put("Select an action to explore the 3D models",
                leftExpandable);
    }

    /**
     * The controller may call this off the UI thread, so the change is posted to it;
     * requireNonNull throws when the fragment is detached, and a call before onCreateView returns
     * with no effect.
     */
    @Override
    public void setLoading(final boolean loading) {
        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingBar == null) {
                    return;
                }
                loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Two paths: with saved state, the panel, page and expand states are restored; without it, the
     * radio button matching the controller's scene type is checked. Listeners are attached
     * afterwards on both paths.
     */
    private void initViews(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            skipNextCheck = true;
            currentInfo = savedInstanceState.getString("currentInfoToDisplay");
            if (!TextUtils.isEmpty(currentInfo)) {
                // Posted so the page opens after layout. currentInfo is already non-empty, so
                // showInfo skips saveExpandState and the static expand state from before the
                // rebuild is kept.
                infoLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        showInfo(currentInfo);
                    }
                });
            }
            if (savedInstanceState.getBoolean("state_expandable_top")) {
                topExpandable.expand(false);
            } else {
                topExpandable.collapse(false);
            }
            if (savedInstanceState.getBoolean("state_expandable_left")) {
                leftExpandable.expand(false);
            } else {
                leftExpandable.collapse(false);
            }
            boolean leftVisible = savedInstanceState.getBoolean("state_expandable_left_visibility");
            leftExpandable.setVisibility(leftVisible ? View.VISIBLE : View.GONE);
        } else {
            // Scene types come in pairs n and n+4 (1/5, 2/6, 3/7, 4/8) for the same satellite,
            // exterior and interior, matching the interior switch handler; a type outside 1 to 8
            // leaves every button unchecked.
            switch (modelController.getSceneType()) {
                case 1:
                case 5:
                    ((RadioButtonWithFont) topModelGroup.getChildAt(0)).setChecked(true);
                    AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1A;
                    break;
                case 2:
                case 6:
                    ((RadioButtonWithFont) topModelGroup.getChildAt(1)).setChecked(true);
                    break;
                case 3:
                case 7:
                    ((RadioButtonWithFont) topModelGroup.getChildAt(2)).setChecked(true);
                    break;
                case 4:
                case 8:
                    ((RadioButtonWithFont) topModelGroup.getChildAt(3)).setChecked(true);
                    break;
            }
        }

        // Preference-driven: the help button is shown only when help is enabled.
        if (application.getPreferences().shouldShowHelp()) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands all three panels at once, so each tutorial target is open when it is
                // highlighted; the help button is hidden until the tour is closed.
                homeActivity.expandBottomLayout(false);
                topExpandable.expand(false);
                leftExpandable.expand(false);
                helpButton.setVisibility(View.GONE);
                startTutorial();
            }
        });

        // Built once and kept by the retained instance; the listener is set again on each view
        // creation because it refers to the current helpButton.
        if (tutorial == null) {
            TutorsBuilder tutorBuilder = new TutorsBuilder();
            tutorBuilder.textColorRes(android.R.color.white);
            tutorBuilder.shadowColorRes(R.color.shadowHelp);
            tutorBuilder.textSizeRes(R.dimen.textNormalHelp);
            tutorBuilder.completeIconRes(R.drawable.icv_close_white);
            tutorBuilder.spacingRes(R.dimen.spacingNormalHelp);
            tutorBuilder.lineWidthRes(R.dimen.lineWidthHelp);
            tutorBuilder.cancelable(false);
            tutorial = tutorBuilder.build();
        }
        // Both completion callbacks close the tour and bring back the help button; onNext advances
        // the shared sectionIterator.
        tutorial.setListener(new TutorialListener() {
            @Override
            public void onComplete() {
                tutorial.close();
                helpButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCompleteAll() {
                tutorial.close();
                helpButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext() {
                showTutorialStep(sectionIterator);
            }
        });

        // Posted rather than run now, so it reads the switch's checked state after the current
        // pass, including a state restored after onViewCreated; dimensions stay disabled while the
        // interior view is on.
        interiorSwitch.post(new Runnable() {
            @Override
            public void run() {
                if (interiorSwitch.isChecked()) {
                    dimensionsCheckBox.setEnabled(false);
                    interiorSwitch.setText(getResources().getText(R.string.menu_left_model_external));
                } else {
                    dimensionsCheckBox.setEnabled(true);
                    interiorSwitch.setText(getResources().getText(R.string.menu_left_model_internal));
                }
            }
        });

        // Each click clears the actions, updates the label, and moves the scene to the other
        // member of its pair: for example type 2 becomes 6 and 6 becomes 2. An unknown type is
        // left unchanged.
        interiorSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelections();
                if (interiorSwitch.isChecked()) {
                    dimensionsCheckBox.setEnabled(false);
                    interiorSwitch.setText(getResources().getText(R.string.menu_left_model_external));
                } else {
                    dimensionsCheckBox.setEnabled(true);
                    interiorSwitch.setText(getResources().getText(R.string.menu_left_model_internal));
                }
                switch (modelController.getSceneType()) {
                    case 1:
                        modelController.setSceneType(5);
                        break;
                    case 5:
                        modelController.setSceneType(1);
                        break;
                    case 2:
                        modelController.setSceneType(6);
                        break;
                    case 6:
                        modelController.setSceneType(2);
                        break;
                    case 3:
                        modelController.setSceneType(7);
                        break;
                    case 7:
                        modelController.setSceneType(3);
                        break;
                    case 4:
                        modelController.setSceneType(8);
                        break;
                    case 8:
                        modelController.setSceneType(4);
                        break;
                }
            }
        });

        // Turns the other two actions off in the checkboxes and in the controller first, then
        // opens the overview page for the current satellite, or closes the panel when unchecked.
        infoCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dimensionsCheckBox.isChecked()) {
                    dimensionsCheckBox.setChecked(false);
                    modelController.setDimensionsVisible(false);
                }
                if (componentsCheckBox.isChecked()) {
                    componentsCheckBox.setChecked(false);
                    modelController.setCirclesVisible(false);
                }
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    displayMode = DisplayMode.INFORMATION;
                    switch (modelController.getSceneType()) {
                        case 1:
                        case 5:
                            showInfo("Sentinel1Info.html");
                            break;
                        case 2:
                        case 6:
                            showInfo("Sentinel2Info.html");
                            break;
                        case 3:
                        case 7:
                            showInfo("Sentinel3Info.html");
                            break;
                        case 4:
                        case 8:
                            showInfo("Sentinel5Info.html");
                            break;
                    }
                } else {
                    displayMode = DisplayMode.NONE;
                    resetInfoPanel();
                }
            }
        });

        // setDimensionsVisible returns false when the controller cannot toggle yet; the box is
        // then unchecked again, displayMode falls back to NONE and a loading toast is shown.
        dimensionsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoCheckBox.isChecked()) {
                    infoCheckBox.setChecked(false);
                    resetInfoPanel();
                }
                if (componentsCheckBox.isChecked()) {
                    componentsCheckBox.setChecked(false);
                    modelController.setCirclesVisible(false);
                }
                boolean checked = ((CheckBox) v).isChecked();
                boolean canToggle = modelController.setDimensionsVisible(checked);
                if (canToggle) {
                    displayMode = checked ? DisplayMode.DIMENSIONS : DisplayMode.NONE;
                } else {
                    displayMode = DisplayMode.NONE;
                    dimensionsCheckBox.setChecked(false);
                    ToastHelper.showShortResWithIcon(R.string.loading_resources, false, R.drawable.ic_info_white_24dp, Gravity.LEFT);
                }
            }
        });

        // Same pattern as the dimensions box, using the controller's circle overlay; a false
        // result reverts the box and shows the loading toast.
        componentsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoCheckBox.isChecked()) {
                    infoCheckBox.setChecked(false);
                    resetInfoPanel();
                }
                if (dimensionsCheckBox.isChecked()) {
                    dimensionsCheckBox.setChecked(false);
                    modelController.setDimensionsVisible(false);
                }
                boolean checked = ((CheckBox) v).isChecked();
                boolean allowToggle = modelController.setCirclesVisible(checked);
                if (allowToggle) {
                    displayMode = checked ? DisplayMode.COMPONENTS : DisplayMode.NONE;
                } else {
                    displayMode = DisplayMode.NONE;
                    componentsCheckBox.setChecked(false);
                    ToastHelper.showShortResWithIcon(R.string.loading_resources, false, R.drawable.ic_info_white_24dp, Gravity.LEFT);
                }
            }
        });

        // The mode falls back to whichever other action is still checked, dimensions before
        // components, else NONE.
        closeInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayMode = dimensionsCheckBox.isChecked() ? DisplayMode.DIMENSIONS : (
                        componentsCheckBox.isChecked() ? DisplayMode.COMPONENTS : DisplayMode.NONE);
                infoCheckBox.setChecked(false);
                resetInfoPanel();
            }
        });

        // Skips exactly one change after a restore. Exterior selections also update
        // AcquisitionTabFragment.selectedSpacecraft; with the interior switch on, the S3 button
        // selects type 7 and, in INFORMATION mode, reloads Sentinel3Info.html.
        topModelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!skipNextCheck) {
                    // A component page belongs to the previous satellite, so it is closed; in
                    // INFORMATION mode the page is instead swapped by showInfo below, which keeps
                    // the expand state saved before it.
                    if (!TextUtils.isEmpty(currentInfo) && displayMode != DisplayMode.INFORMATION) {
                        resetInfoPanel();
                    }
                    switch (checkedId) {
                        case R.id.radio_btn_top_model_s1:
                            if (interiorSwitch.isChecked()) {
                                modelController.setSceneType(5);
                            } else {
                                modelController.setSceneType(1);
                                AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1A;
                            }
                            if (displayMode == DisplayMode.INFORMATION) {
                                showInfo("Sentinel1Info.html");
                            }
                            break;
                        case R.id.radio_btn_top_model_s2:
                            if (interiorSwitch.isChecked()) {
                                modelController.setSceneType(6);
                            } else {
                                modelController.setSceneType(2);
                                AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel2A;
                            }
                            if (displayMode == DisplayMode.INFORMATION) {
                                showInfo("Sentinel2Info.html");
                            }
                            break;
                        case R.id.radio_btn_top_model_s3:
                            if (interiorSwitch.isChecked()) {
                                modelController.setSceneType(7);
                            } else {
                                modelController.setSceneType(3);
                                AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel3A;
                            }
                            if (displayMode == DisplayMode.INFORMATION) {
                                showInfo("Sentinel3Info.html");
                            }
                            break;
                        case R.id.radio_btn_top_model_s5:
                            if (interiorSwitch.isChecked()) {
                                modelController.setSceneType(8);
                            } else {
                                modelController.setSceneType(4);
                                AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel5P;
                            }
                            if (displayMode == DisplayMode.INFORMATION) {
                                showInfo("Sentinel5Info.html");
                            }
                            break;
                    }
                } else {
                    skipNextCheck = false;
                }
            }
        });

        // On expand, the left menu's scroll position is nudged by one pixel, up if it can move up,
        // otherwise down; when the content fits, nothing changes.
        leftExpandable.setOnExpandListener(new ExpandableRelativeLayout.ExpandListener() {
            @Override
            public void onExpand(boolean expanded) {
                if (expanded) {
                    if (leftScroll.canScrollVertically(-1)) {
                        leftScroll.setScrollY(leftScroll.getScrollY() - 1);
                    } else if (leftScroll.canScrollVertically(1)) {
                        leftScroll.setScrollY(leftScroll.getScrollY() + 1);
                    }
                }
            }

            @Override
            public void onCollapse(boolean expanded) {
            }
        });
    }

    /**
     * TextUtils.htmlEncode turns markup into entities. For example, "<b>" becomes "&lt;b&gt;". The
     * later replaces escape what would end the quoted JavaScript string. elementId is inserted
     * without escaping.
     */
    private String buildInnerHtmlScript(String elementId, String content) {
        // Keep the content inside the JavaScript string literal; with no content yet (no launch
        // date has arrived) the element gets an empty text.
        String escaped = content == null ? "" : TextUtils.htmlEncode(content)
                .replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // Example: elementId "launchDateS3B" and content "a<b" give
        // "javascript:(function(){document.getElementById('launchDateS3B').innerHTML =
        // 'a&lt;b'})()".
        return "javascript:(function(){" + "document.getElementById('" + elementId + "')" +
                ".innerHTML = " + "'" + escaped + "'" + "})()";
    }

    /**
     * The host must implement TrackingContract; any other host makes the attach fail with a
     * ClassCastException carrying the context in its message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            homeActivity = (TrackingContract) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement HomeActivityInterface");
        }
    }

    /**
     * Retained, so this runs once per fragment instance: the controller and the broadcast
     * registration survive view rebuilds, and onDestroy undoes the registration once.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        modelController = new SceneController(application);
        modelController.setListener(this);
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()))
                .registerReceiver(launchDateReceiver, new IntentFilter("esa.sentinel.launch_date"));
    }

    /**
     * Binds all views, then creates the GL view for modelController with 8 bits for each of red,
     * green, blue and alpha. buildTutorialSteps must come after topExpandable and leftExpandable
     * are bound, and the launch date is requested only with a network connection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_model, container, false);
        loadingBar = root.findViewById(R.id.loading_progress);
        modelContainer = root.findViewById(R.id.model_container);
        // Checkboxes
        interiorSwitch = root.findViewById(R.id.model_interior_switch_btn);
        infoCheckBox = root.findViewById(R.id.information_btn);
        dimensionsCheckBox = root.findViewById(R.id.dimensions_btn);
        componentsCheckBox = root.findViewById(R.id.components_btn);
        infoLayout = root.findViewById(R.id.info_layout);
        closeInfoButton = root.findViewById(R.id.close_info_btn);
        topModelGroup = root.findViewById(R.id.switch_top_model);
        topExpandable = root.findViewById(R.id.expandable_layout_top_model);
        leftExpandable = root.findViewById(R.id.expandable_layout_left_model);
        leftScroll = root.findViewById(R.id.menu_left_scrollable_content_model);
        helpButton = root.findViewById(R.id.help_btn_model);
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.r = 8;
        config.g = 8;
        config.b = 8;
        config.a = 8;
        glView = initializeForView(modelController, config);
        // The surface is given RGBA_8888 and media-overlay Z order only when graphics.getView() is a
        // GLSurfaceView.
        if (graphics.getView() instanceof GLSurfaceView) {
            GLSurfaceView glSurfaceView = (GLSurfaceView) graphics.getView();
            glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
            glSurfaceView.setZOrderMediaOverlay(true);
        }
        modelContainer.addView(glView);
        if (application.isNetworkConnected()) {
            requestLaunchDate();
        }
        buildTutorialSteps();
        return root;
    }

    /**
     * initViews needs the views from onCreateView; the saved launch date is read back after it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view, savedInstanceState);
        if (savedInstanceState != null) {
            launchDate = savedInstanceState.getString("launchDate");
        }
    }

    /**
     * Pairs with the registration in onCreate; requireNonNull throws if the fragment has no
     * activity at this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()))
                .unregisterReceiver(launchDateReceiver);
    }

    /**
     * The retained fragment would otherwise keep a WebView from the old view hierarchy; dropping
     * it makes ensureInfoWebView build a new one in the new infoLayout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (infoWebView != null) {
            infoLayout.removeAllViews();
            infoWebView = null;
        }
    }

    /**
     * Each scene selection callback passes runOnUiThread a showInfo call with a fixed page. Several
     * callbacks share a page, for example selectCsar and selectCsar2.
     */
    @Override
    public void selectCsar2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel1CSAR.html");
            }
        });
    }

    /**
     * Keys read back by initViews and onViewCreated; the left panel's visibility is saved apart
     * from its expanded state because showInfo can hide it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentInfoToDisplay", currentInfo);
        outState.putBoolean("state_expandable_top", topExpandable.isExpanded());
        outState.putBoolean("state_expandable_left", leftExpandable.isExpanded());
        outState.putBoolean(
                "state_expandable_left_visibility", leftExpandable.getVisibility() == View.VISIBLE);
        outState.putString("launchDate", launchDate);
    }

    @Override
    public void selectBatteries() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5IntBatteries.html");
            }
        });
    }

    @Override
    public void selectMassMemory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5IntMassMemory.html");
            }
        });
    }

    @Override
    public void selectLtc() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel2IntLCT.html");
            }
        });
    }

    @Override
    public void selectGps() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel2IntGPS.html");
            }
        });
    }

    @Override
    public void selectSband2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel2IntSBAND.html");
            }
        });
    }

    /**
     * Opens the same page as selectMwr.
     */
    @Override
    public void selectMwr2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel3MWR.html");
            }
        });
    }

    @Override
    public void selectStr() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel2IntSTR.html");
            }
        });
    }

    @Override
    public void selectXband2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel2IntXBAND.html");
            }
        });
    }

    /**
     * Opens the same page as selectSlstr.
     */
    @Override
    public void selectSlstr2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel3SLSTR.html");
            }
        });
    }

    @Override
    public void selectPlatform() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel1Platform.html");
            }
        });
    }

    @Override
    public void selectMwr() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel3MWR.html");
            }
        });
    }

    @Override
    public void selectOlci() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel3OLCI.html");
            }
        });
    }

    /**
     * Polled by SceneController to learn which action is active, so changes to displayMode in the
     * click handlers reach the scene.
     */
    @Override
    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    @Override
    public void selectVcu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel2IntVCU.html");
            }
        });
    }

    @Override
    public void selectSral() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel3SRAL.html");
            }
        });
    }

    @Override
    public void selectSlstr() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel3SLSTR.html");
            }
        });
    }

    @Override
    public void selectObc() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5IntOBC.html");
            }
        });
    }

    @Override
    public void selectTropomiIcu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5IntTropomi.html");
            }
        });
    }

    @Override
    public void selectSband() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5IntSBAND.html");
            }
        });
    }

    @Override
    public void onStarTrackersSelected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5StarTrackers.html");
            }
        });
    }

    /**
     * Uses the Sentinel5 solar array page, while selectSolarArray2 opens the Sentinel2 one.
     */
    @Override
    public void onSolarArraySelected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5SolarArray.html");
            }
        });
    }

    @Override
    public void selectXband() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5IntXBAND.html");
            }
        });
    }

    @Override
    public void selectPcdu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5IntPCDU.html");
            }
        });
    }

    @Override
    public void selectPropulsion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5IntPropulsion.html");
            }
        });
    }

    @Override
    public void selectSolarArray2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel2SolarArray.html");
            }
        });
    }

    @Override
    public void selectCsar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel1CSAR.html");
            }
        });
    }

    @Override
    public void selectMsi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel2MSI.html");
            }
        });
    }

    @Override
    public void selectImu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel2IMU.html");
            }
        });
    }

    /**
     * Opens the same page as selectSral.
     */
    @Override
    public void selectSral2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel3SRAL.html");
            }
        });
    }

    @Override
    public void onAntennasSelected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5XBandSBand.html");
            }
        });
    }

    @Override
    public void selectSolar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel1SolarWings.html");
            }
        });
    }

    @Override
    public void selectRiu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5IntRIU.html");
            }
        });
    }

    @Override
    public void selectMagnetometers() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5IntMagnetometers.html");
            }
        });
    }

    /**
     * Opens the same page as selectOlci.
     */
    @Override
    public void selectOlci2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel3OLCI.html");
            }
        });
    }

    @Override
    public void onTropomiSelected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5Tropomi.html");
            }
        });
    }

    @Override
    public void onRadiantCoolerSelected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo("Sentinel5RadiantCooler.html");
            }
        });
    }

    /**
     * NONE means no action is checked; the other three match the information, dimensions and
     * components checkboxes one to one.
     */
    public enum DisplayMode {
        NONE,
        INFORMATION,
        DIMENSIONS,
        COMPONENTS
    }
}
