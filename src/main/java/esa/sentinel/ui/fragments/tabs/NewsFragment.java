/*
 * Shows news lists for each Sentinel spacecraft group and for Copernicus, fetched through
 * SentinelService and delivered back by a local broadcast. The status field drives a small state
 * machine: NONE starts a download when the network is up, and the receiver stores the five lists
 * and marks them DOWNLOADED. handleNewsStatus then shows the selected list and marks it DISPLAYED.
 * A radio group picks which list is shown and keeps AcquisitionTabFragment's shared spacecraft
 * selection in step with it. The lists, status, selection and the top panel's expanded state
 * survive re-creation through the saved instance state, and a help button cycles through tutorial
 * steps.
 */
package esa.sentinel.ui.fragments.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.popalay.tutors.TutorialListener;
import com.popalay.tutors.Tutors;
import com.popalay.tutors.TutorsBuilder;

import esa.sentinel.R;
import esa.sentinel.adapters.NewsAdapter;
import esa.sentinel.data.http.SentinelService;
import esa.sentinel.ui.activities.TrackingContract;
import esa.sentinel.ui.models.RssItem;
import esa.sentinel.ui.view.ExpandableRelativeLayout;
import esa.sentinel.ui.view.font.RadioButtonWithFont;
import esa.sentinel.util.Spacecrafts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class NewsFragment extends BaseTabFragment {

    /**
     * Shown and hidden opposite to progressBar by setLoading.
     */
    private RelativeLayout contentLayout;
    private TrackingContract activityListener;
    private RecyclerView newsList;
    private NewsAdapter newsAdapter;
    private RadioGroup switchGroup;
    private ProgressBar progressBar;
    /**
     * One list per radio choice; each stays null until the broadcast or the saved state supplies
     * it.
     */
    private ArrayList<RssItem> sentinel1News;
    private ArrayList<RssItem> sentinel2News;
    private ArrayList<RssItem> sentinel3News;
    private ArrayList<RssItem> sentinel5News;
    private ArrayList<RssItem> copernicusNews;
    /**
     * Selected list: 1, 2 and 3 for the sentinel1, sentinel2 and sentinel3 spacecraft, 4 for
     * sentinel5P and 5 for copernicus, matching the cases in showNewsList.
     */
    private int currentSwitch;
    /**
     * Starts at NONE for a new fragment; replaced by the saved value when the fragment is
     * re-created.
     */
    private NewsStatus status = NewsStatus.NONE;
    private ExpandableRelativeLayout topExpandable;
    private ImageButton helpButton;
    private Map<String, View> tutorialTargets;
    private Iterator<Map.Entry<String, View>> tutorialIterator;
    private Tutors tutorial;

    /**
     * Only NONE and DOWNLOADED cause work in handleNewsStatus; DOWNLOADING, FAILED and DISPLAYED
     * leave it idle.
     */
    public enum NewsStatus {
        NONE,
        DOWNLOADING,
        DOWNLOADED,
        FAILED,
        DISPLAYED
    }

    public NewsFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment NewsFragment.
     */
    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every enum is Serializable. putParcelableArrayList only accepts lists of Parcelable, so
        // RssItem must be Parcelable.
        outState.putSerializable("news_data_status", this.status);
        outState.putParcelableArrayList("sentinel_1_data", this.sentinel1News);
        outState.putParcelableArrayList("sentinel_2_data", this.sentinel2News);
        outState.putParcelableArrayList("sentinel_3_data", this.sentinel3News);
        outState.putParcelableArrayList("sentinel_5_data", this.sentinel5News);
        outState.putParcelableArrayList("copernicus_data", this.copernicusNews);
        outState.putInt("switch_current_pos", this.currentSwitch);
        // topExpandable is read here, so the view must have been created; onViewCreated restores
        // this flag.
        outState.putBoolean("state_expandable_top", this.topExpandable.isExpanded());
    }

    /**
     * The receiver below matches replies whose type is "get_news". The service is started only
     * when getActivity() is non-null.
     */
    private void fetchNews() {
        Intent msgIntent = new Intent(getActivity(), SentinelService.class);
        msgIntent.putExtra("type", "get_news");
        if (getActivity() != null) {
            getActivity().startService(msgIntent);
        }
    }

    /**
     * A fresh iterator is made on every call, so pressing help again starts from the first step.
     */
    private void startTutorial() {
        tutorialIterator = tutorialTargets.entrySet().iterator();
        showTutorialStep(tutorialIterator);
    }

    /**
     * Steps appear in insertion order: the activity's bottom layout first, when the activity is
     * available, then the top panel.
     */
    private void buildTutorialTargets() {
        tutorialTargets = new LinkedHashMap<>();
        if (getActivity() != null) {
            tutorialTargets.put("Get the latest news about Sentinels’ missions and results", getActivity().findViewById(R.id.expandable_layout_bottom));
        }
        // topExpandable must already be assigned, which is why onCreateView calls this after the
        // findViewById calls.
        tutorialTargets.put("Select the satellite of interest", topExpandable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            this.sentinel1News = savedInstanceState.getParcelableArrayList("sentinel_1_data");
            this.sentinel2News = savedInstanceState.getParcelableArrayList("sentinel_2_data");
            this.sentinel3News = savedInstanceState.getParcelableArrayList("sentinel_3_data");
            this.sentinel5News = savedInstanceState.getParcelableArrayList("sentinel_5_data");
            this.copernicusNews = savedInstanceState.getParcelableArrayList("copernicus_data");
            // Defaults to 1 when the key is missing; setupViews later recomputes currentSwitch
            // from the shared spacecraft selection.
            this.currentSwitch = savedInstanceState.getInt("switch_current_pos", 1);
            // get returns the stored Serializable, which is cast back to the enum.
            this.status = (NewsStatus) savedInstanceState.get("news_data_status");
            //  Restored news still has to be displayed in the new views
            if(this.status == NewsStatus.DISPLAYED) {
                this.status = NewsStatus.DOWNLOADED;
            }
            // A reply to the earlier instance's request found no receiver, so it is asked again
            if(this.status == NewsStatus.DOWNLOADING) {
                this.status = NewsStatus.NONE;
            }
            // topExpandable is already set here because onCreateView runs before onViewCreated.
            if(savedInstanceState.getBoolean("state_expandable_top")) {
                topExpandable.expand(false);
            } else {
                topExpandable.collapse(false);
            }
        }

        setupViews(view, savedInstanceState);
    }

    /**
     * Advances status by one step. Example: a fresh fragment with network moves from NONE to
     * DOWNLOADING and starts the service. The reply sets DOWNLOADED and calls this again, which
     * moves to DISPLAYED, shows the selected list and hides the progress bar. Without network,
     * NONE stays NONE.
     */
    private void handleNewsStatus() {
        switch (status) {
            case NONE:
                if (app.isNetworkConnected()) {
                    status = NewsStatus.DOWNLOADING;
                    fetchNews();
                }
                break;
            case DOWNLOADING:
                break;
            case DOWNLOADED:
                status = NewsStatus.DISPLAYED;
                showNewsList(this.currentSwitch);
                setLoading(false);
                break;
            case FAILED:
                break;
            case DISPLAYED:
                break;
        }
    }

    /**
     * Does nothing until both views exist, so it is safe to call before onCreateView has run.
     */
    private void setLoading(boolean show) {
        if (progressBar != null && contentLayout != null) {
            if (show) {
                progressBar.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the choice, sets the grid span count (2 on large or bigger screens or in landscape,
     * otherwise 1) and builds a new adapter over the matching list. A position outside 1 to 5
     * keeps the previous adapter, which is installed only once one exists. The chosen list may
     * still be null if no data has arrived.
     */
    private void showNewsList(int position) {
        this.currentSwitch = position;

        int rowCount;
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ||
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rowCount = 2;
        } else {
            rowCount = 1;
        }

        newsList.setHasFixedSize(true);
        newsList.setLayoutManager(new GridLayoutManager(getActivity(), rowCount));
        switch (position) {
            case 1:
                newsAdapter = new NewsAdapter(getActivity(), this.sentinel1News);
                break;
            case 2:
                newsAdapter = new NewsAdapter(getActivity(), this.sentinel2News);
                break;
            case 3:
                newsAdapter = new NewsAdapter(getActivity(), this.sentinel3News);
                break;
            case 4:
                newsAdapter = new NewsAdapter(getActivity(), this.sentinel5News);
                break;
            case 5:
                newsAdapter = new NewsAdapter(getActivity(), this.copernicusNews);
                break;
        }
        if (this.newsAdapter != null) {
            newsList.setAdapter(this.newsAdapter);
        }
    }

    /**
     * Registered on LocalBroadcastManager for the notify_news action in onCreate, so it receives
     * only the app's own broadcasts, even while no view exists.
     */
    private BroadcastReceiver newsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getAction();
            // requireNonNull makes a broadcast with no action, or with no extras, throw
            // NullPointerException.
            Objects.requireNonNull(cmd);
            if (cmd.equals("esa.sentinel.notify_news")) {
                Bundle bundle = intent.getExtras();
                Objects.requireNonNull(bundle);
                // Broadcasts without a type extra are ignored.
                if (bundle.containsKey("type")) {
                    String action = bundle.getString("type");
                    if (Objects.equals(action, "get_news")) {
                        // These keys have no underscore before the digit, unlike the saved-state
                        // keys; the two sets are separate.
                        copernicusNews = bundle.getParcelableArrayList("copernicus_data");
                        sentinel1News = bundle.getParcelableArrayList("sentinel1_data");
                        sentinel2News = bundle.getParcelableArrayList("sentinel2_data");
                        sentinel3News = bundle.getParcelableArrayList("sentinel3_data");
                        sentinel5News = bundle.getParcelableArrayList("sentinel5_data");
                        status = NewsStatus.DOWNLOADED;
                    } else if (Objects.equals(action, "update_network_status")) {
                        // A network change matters only while nothing has been fetched. It reaches
                        // handleNewsStatus, which then starts the download, only when the network
                        // is on and status is NONE. Any other type returns without effect.
                        if (!bundle.getBoolean("network_enabled") || status != NewsStatus.NONE) {
                            return;
                        }
                    } else {
                        return;
                    }
                    handleNewsStatus();
                }
            }
        }
    };

    private void setupViews(View view, Bundle savedInstanceState) {
        // The progress bar stays up and the content hidden until handleNewsStatus handles
        // DOWNLOADED.
        setLoading(true);

        if (app.getPreferences().shouldShowHelp()) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityListener.expandBottomLayout(false);
                // The top panel is expanded before the steps start because it is the target of the
                // second step.
                topExpandable.expand(false);
                helpButton.setVisibility(View.GONE);
                startTutorial();
            }
        });
        // Built once and reused when the view is re-created; only the listener below is replaced.
        if (tutorial == null) {
            TutorsBuilder builder = new TutorsBuilder();
            builder.textColorRes(android.R.color.white);
            builder.shadowColorRes(R.color.shadowHelp);
            builder.textSizeRes(R.dimen.textNormalHelp);
            builder.completeIconRes(R.drawable.icv_close_white);
            builder.spacingRes(R.dimen.spacingNormalHelp);
            builder.lineWidthRes(R.dimen.lineWidthHelp);
            builder.cancelable(false);
            tutorial = builder.build();
        }
        // Both completion callbacks close the tutorial and show the help button again; onNext
        // shows the next step from the shared iterator.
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
                showTutorialStep(tutorialIterator);
            }
        });

        // The initial choice comes from the shared static selection, so it overrides any restored
        // currentSwitch. Example: sentinel3B gives 3, and a spacecraft not listed gives 1.
        if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel1B) ||
                AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel1A)) {
            this.currentSwitch = 1;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel2B) ||
                AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel2A)) {
            this.currentSwitch = 2;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel3B) ||
                AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel3A)) {
            this.currentSwitch = 3;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel5P)) {
            this.currentSwitch = 4;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.copernicus)) {
            this.currentSwitch = 5;
        } else {
            this.currentSwitch = 1;
        }

        // Set before the buttons are checked below, so that checking one runs this listener.
        switchGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    // Choosing a button writes the shared selection too; each Sentinel choice
                    // stores its A unit, and only Copernicus leaves copernicusCheckBox checked.
                    case R.id.radio_btn_top_news_copernicus:
                        showNewsList(5);
                        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.copernicus;
                        AcquisitionTabFragment.copernicusCheckBox.setChecked(true);
                        break;
                    case R.id.radio_btn_top_news_s1:
                        showNewsList(1);
                        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1A;
                        AcquisitionTabFragment.copernicusCheckBox.setChecked(false);
                        break;
                    case R.id.radio_btn_top_news_s2:
                        showNewsList(2);
                        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel2A;
                        AcquisitionTabFragment.copernicusCheckBox.setChecked(false);
                        break;
                    case R.id.radio_btn_top_news_s3:
                        showNewsList(3);
                        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel3A;
                        AcquisitionTabFragment.copernicusCheckBox.setChecked(false);
                        break;
                    case R.id.radio_btn_top_news_s5:
                        showNewsList(4);
                        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel5P;
                        AcquisitionTabFragment.copernicusCheckBox.setChecked(false);
                        break;
                }
            }
        });

        // Radio children put Copernicus first, so choices 1 to 4 map to the same child index and
        // choice 5 to child 0. When the checked button changes, the listener above runs
        // showNewsList and writes the shared selection. Example: sentinel2B gives 2, child 2 is
        // checked, and the listener stores sentinel2A.
        switch (currentSwitch) {
            case 1:
                ((RadioButtonWithFont) switchGroup.getChildAt(1)).setChecked(true);
                break;
            case 2:
                ((RadioButtonWithFont) switchGroup.getChildAt(2)).setChecked(true);
                break;
            case 3:
                ((RadioButtonWithFont) switchGroup.getChildAt(3)).setChecked(true);
                break;
            case 4:
                ((RadioButtonWithFont) switchGroup.getChildAt(4)).setChecked(true);
                break;
            case 5:
                ((RadioButtonWithFont) switchGroup.getChildAt(0)).setChecked(true);
                break;
        }

        // News already downloaded is shown even offline. Without network nothing is fetched here;
        // a later "update_network_status" broadcast can start it.
        if (app.isNetworkConnected() || status == NewsStatus.DOWNLOADED) {
            handleNewsStatus();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting here fails at attach time rather than on the first help press.
            activityListener = (TrackingContract) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement HomeActivityInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy; these two calls must stay paired on the same
        // instance.
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).registerReceiver(newsReceiver, new IntentFilter("esa.sentinel.notify_news"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
        contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);
        newsList = (RecyclerView) view.findViewById(R.id.list);
        switchGroup = (RadioGroup) view.findViewById(R.id.switch_top_news);
        topExpandable = (ExpandableRelativeLayout) view.findViewById(R.id.expandable_layout_top_news);
        helpButton = (ImageButton) view.findViewById(R.id.help_btn_news);
        buildTutorialTargets();
        return view;
    }

    @Override
    public void onDestroy() {
        // getInstance returns the one app-wide manager, so this removes the receiver registered in
        // onCreate.
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).unregisterReceiver(this.newsReceiver);
        super.onDestroy();
    }

    /**
     * Shows the next step with the shared extra-info string appended to its text, and starts over
     * once the steps run out. Before help is first pressed the iterator is null and nothing
     * happens.
     */
    private void showTutorialStep(Iterator<Map.Entry<String, View>> iterator) {
        if (iterator == null) {
            return;
        }
        if (iterator.hasNext()) {
            Map.Entry<String, View> item = iterator.next();
            tutorial.show(getFragmentManager(), item.getValue(), item.getKey() + getResources().getString(R.string.tutorial_extra_info), false);
        } else {
            startTutorial();
        }
    }
}
