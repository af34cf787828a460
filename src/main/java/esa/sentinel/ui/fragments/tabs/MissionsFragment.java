package esa.sentinel.ui.fragments.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.c.c.m;
import b.c.c.o;
import b.c.c.s;

import esa.sentinel.R;
import esa.sentinel.adapters.MissionAdapter;
import esa.sentinel.adapters.RecyclerTouchListener;
import esa.sentinel.adapters.SectionedAdapter;
import esa.sentinel.dialogs.OpenInBrowserDialogFragment;
import esa.sentinel.ui.activities.MissionDetailsActivity;
import esa.sentinel.ui.activities.TrackingContract;
import esa.sentinel.ui.models.MissionItem;
import esa.sentinel.util.FileUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Mission tab: lists the missions read from a bundled JSON asset under section headers, and runs a
 * looping help tutorial over its tutorial targets.
 */
public class MissionsFragment extends BaseTabFragment {
    private TrackingContract activityListener;
    private o jsonParser;
    private b.c.c.e gson;
    private Type missionListType;
    private List<MissionItem> missions;
    private RecyclerView missionsList;
    private ImageButton helpButton;
    private MissionAdapter missionAdapter;
    private Map<String, View> tutorialTargets;
    private Iterator<Map.Entry<String, View>> tutorialIterator;
    private com.popalay.tutors.e tutorial;
    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment MissionsFragment.
     */
    public static MissionsFragment newInstance() {
        return new MissionsFragment();
    }

    public MissionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void h1(Bundle savedInstanceState) {
        super.h1(savedInstanceState);
        jsonParser = new o();
        gson = new b.c.c.e();
        // Anonymous subclass, so the List<MissionItem> type argument stays readable at runtime
        // through its generic superclass.
        missionListType = new b.c.c.y.a_2<List<MissionItem>>() {}.e();
    }

    @Override
    public View l1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mission, container, false);
        missionsList = (RecyclerView) view.findViewById(R.id.list);
        helpButton = (ImageButton) view.findViewById(R.id.help_btn_mission);
        // Built here, when the view is inflated, so the help button set up later has targets to
        // step through.
        buildTutorialTargets();
        return view;
    }

    /**
     * Always restarts from the first target, because a fresh iterator is taken each time.
     */
    private void startTutorial() {
        tutorialIterator = tutorialTargets.entrySet().iterator();
        showTutorialStep(tutorialIterator);
    }

    private void buildTutorialTargets() {
        tutorialTargets = new LinkedHashMap<>();
        // The step is added only when m0() is non-null. LinkedHashMap keeps insertion order, which
        // is the order the steps are shown.
        if(m0() != null) {
            tutorialTargets.put("This section provides you the complete information about the Copernicus program and each specific Sentinel mission", m0().findViewById(R.id.expandable_layout_bottom));
        }
    }

    @Override
    public void G1(View view, Bundle savedInstanceState) {
        super.G1(view, savedInstanceState);
        setupViews(view, savedInstanceState);
    }

    private void setupViews(View view, Bundle savedInstanceState) {
        if (app.getSettings().isHelpEnabled()) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }
        // The help button hides itself while the tutorial runs; the tutorial callbacks below make
        // it visible again.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityListener.setLocationEnabled(false);
                helpButton.setVisibility(View.GONE);
                startTutorial();
            }
        });
        // Built once per fragment instance and kept across later view setups; only its listener is
        // set again on each setup.
        if(tutorial == null) {
            com.popalay.tutors.f builder = new com.popalay.tutors.f();
            builder.n(android.R.color.white);
            builder.l(R.color.shadowHelp);
            builder.o(R.dimen.textNormalHelp);
            builder.c(R.drawable.icv_close_white);
            builder.m(R.dimen.spacingNormalHelp);
            builder.k(R.dimen.lineWidthHelp);
            builder.b(false);
            tutorial = builder.a();
        }
        tutorial.M2(new com.popalay.tutors.d_2() {
            @Override
            public void a() {
                tutorial.H2();
                helpButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void b() {
                tutorial.H2();
                helpButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void c() {
                // Advances to the next target; after the last one, showTutorialStep starts over
                // from the first.
                showTutorialStep(tutorialIterator);
            }
        });

        m outString = null;

        // An empty or null result skips parsing, so TextUtils.isEmpty also guarantees
        // requireNonNull below cannot throw.
        String jsonString = FileUtils.readAssetFile("data/mission/Missions.json");
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                // Malformed JSON leaves outString null, so the list is not read from it.
                outString = jsonParser.c(Objects.requireNonNull(jsonString)).i();
            } catch (s e) {
                //  Ignore! malformed JSON String
            }
            // The mission list is taken only from the "array" member, and only after these checks
            // pass.
            if (outString != null && outString.p() && outString.A("array") &&
                    outString.z("array").n()) {
                try {
                    missions = gson.g(outString.z("array"), missionListType);
                } catch (s e) {
                    e.printStackTrace();
                }
            }
        }

        int rowCount;
        // Two grid columns on large or bigger screens or in landscape, otherwise one; rowCount is
        // used as the span count.
        if ((F0().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ||
                F0().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rowCount = 2;
        } else {
            rowCount = 1;
        }

        missionsList.setHasFixedSize(true);
        missionsList.setLayoutManager(new GridLayoutManager(m0(), rowCount));
        missionAdapter = new MissionAdapter(m0(), missions);

        // currentSection starts at 0 and iterator counts list positions, so the first mission
        // always opens a header at position 0.
        int currentSection = 0;
        int iterator = 0;

        List<SectionedAdapter.Section> sections = new ArrayList<>();

        String[] headerNames = {"About Copernicus",
                "Copernicus' Sentinel satellites",
                "Contributing Missions",
                "Ground Segment Infrastructure",
                "Services through Copernicus",
                "Multimedia"};

        // A header is placed wherever the section number changes
        for (MissionItem mission : missions) {
            // Each header is named after the section being left: headerNames[currentSection]
            // labels section currentSection + 1. Section numbers are therefore expected to start
            // at 1 and rise by one. Example: sections [1, 1, 2, 3] give "About Copernicus" at 0,
            // "Copernicus' Sentinel satellites" at 2 and "Contributing Missions" at 3. An empty
            // list gives no headers.
            if (currentSection != mission.section) {
                if (currentSection <= 6) {
                    sections.add(new SectionedAdapter.Section(iterator, headerNames[currentSection]));
                }
                currentSection = mission.section;
            }
            iterator++;
        }
        SectionedAdapter.Section[] sectionArray = new SectionedAdapter.Section[sections.size()];
        final SectionedAdapter sectionedAdapter = new SectionedAdapter(m0(), R.layout.mission_row_section_layout, R.id.section_text, missionsList, missionAdapter);
        sectionedAdapter.setSections(sections.toArray(sectionArray));
        missionsList.setAdapter(sectionedAdapter);
        missionsList.k(new RecyclerTouchListener(m0(), new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Returns -1 when the tapped position has no mission behind it; such taps are
                // ignored.
                int adapterSelectedItem = sectionedAdapter.getWrappedPosition(position);
                if (adapterSelectedItem != -1) {
                    MissionItem selectedMission = missionAdapter.getMission(adapterSelectedItem);
                    Intent intent;
                    // A mission with no local link opens its web link. A mission with one opens
                    // the details screen, with the item passed under "esa.sentinel.MISSION".
                    if (TextUtils.isEmpty(selectedMission.linkLocal)) {
                        if (!app.getSettings().isBrowserConfirmationEnabled()) {

                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedMission.linkWeb));
                        } else {
                            // With confirmation enabled, the dialog takes over opening the link,
                            // so no intent is started here.
                            OpenInBrowserDialogFragment.newInstance(F0().getString(R.string.open_in_browser_news_msg), selectedMission.linkWeb).G2(s0(), null);
                            return;
                        }
                    } else {
                        intent = new Intent(m0(), MissionDetailsActivity.class);
                        intent.putExtra("esa.sentinel.MISSION", selectedMission);
                    }

                    u2(intent);
                }
            }
        }));
    }

    /**
     * A null iterator means the tutorial was never started, so there is nothing to show.
     */
    private void showTutorialStep(Iterator<Map.Entry<String, View>> iterator) {
        if(iterator == null) {
            return;
        }
        if(iterator.hasNext()) {
            Map.Entry<String, View> item = iterator.next();
            tutorial.N2(s0(), item.getValue(), item.getKey(), false);
        } else {
            startTutorial();
        }
    }

    @Override
    public void e1(Context context) {
        super.e1(context);
        try {
            // The host must implement TrackingContract; the help button calls setLocationEnabled
            // on it.
            activityListener = (TrackingContract) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement HomeActivityInterface");
        }
    }
}
