/*
 * Shows a sectioned grid of mission entries read from a bundled JSON asset, and opens each entry
 * either in MissionDetailsActivity or as a web link. onCreate prepares the Gson parser and list
 * type, and onCreateView finds the views and the tutorial target. onViewCreated then hands off to
 * setupViews, which loads the JSON, computes section headers from each item's section number and
 * wires up the click handling. A help button runs a tutorial whose iterator is kept in a field and
 * advanced by the tutorial's onNext callback. The host activity must implement TrackingContract,
 * which is checked in onAttach.
 */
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

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.popalay.tutors.TutorialListener;
import com.popalay.tutors.Tutors;
import com.popalay.tutors.TutorsBuilder;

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

public class MissionsFragment extends BaseTabFragment {
    private TrackingContract activityListener;
    private JsonParser jsonParser;
    private Gson gson;
    private Type missionListType;
    private List<MissionItem> missions;
    private RecyclerView missionsList;
    private ImageButton helpButton;
    private MissionAdapter missionAdapter;
    /**
     * Tutorial steps keyed by their help text, each pointing at the view to highlight; the map is
     * rebuilt on every onCreateView.
     */
    private Map<String, View> tutorialTargets;
    /**
     * Shared between startTutorial and the listener's onNext, so each step continues from where
     * the previous one stopped.
     */
    private Iterator<Map.Entry<String, View>> tutorialIterator;
    /**
     * Built once and kept across view re-creation; only its listener is replaced in setupViews.
     */
    private Tutors tutorial;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jsonParser = new JsonParser();
        gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic argument, so Gson can build a List of
        // MissionItem rather than a list of untyped maps.
        missionListType = new TypeToken<List<MissionItem>>() {}.getType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mission, container, false);
        missionsList = (RecyclerView) view.findViewById(R.id.list);
        helpButton = (ImageButton) view.findViewById(R.id.help_btn_mission);
        // The target view is looked up in the activity, not in the layout just inflated for this
        // fragment.
        buildTutorialTargets();
        return view;
    }

    private void startTutorial() {
        // A fresh iterator is made on every call, so pressing help again starts from the first
        // step.
        tutorialIterator = tutorialTargets.entrySet().iterator();
        showTutorialStep(tutorialIterator);
    }

    private void buildTutorialTargets() {
        tutorialTargets = new LinkedHashMap<>();
        // The step is added only when getActivity() is non-null. LinkedHashMap keeps insertion
        // order, which is the order the steps are shown.
        if(getActivity() != null) {
            tutorialTargets.put("This section provides you the complete information about the Copernicus program and each specific Sentinel mission", getActivity().findViewById(R.id.expandable_layout_bottom));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view, savedInstanceState);
    }

    private void setupViews(View view, Bundle savedInstanceState) {
        // The help button is shown only when the help preference is on, but both tutorial
        // completion callbacks make it visible again.
        if (app.getPreferences().shouldShowHelp()) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityListener.expandBottomLayout(false);
                // The button hides itself while the tutorial runs.
                helpButton.setVisibility(View.GONE);
                startTutorial();
            }
        });
        if(tutorial == null) {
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
        // Replaced on every setupViews call; onComplete and onCompleteAll both close the tutorial
        // and show the help button, and onNext moves to the next step.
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

        JsonObject jsonObject = null;

        // TextUtils.isEmpty also covers a null result, so an unreadable or empty asset skips
        // parsing and leaves missions as it was.
        String jsonString = FileUtils.readAssetFile("data/mission/Missions.json");
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                // Malformed JSON leaves jsonObject null, so the list is not read from it.
                jsonObject = jsonParser.parse(Objects.requireNonNull(jsonString)).getAsJsonObject();
            } catch (JsonSyntaxException e) {
                //  Ignore! malformed JSON String
            }
            // Only a top-level object with an "array" member holding a JSON array is used; any
            // other shape leaves missions unchanged.
            if (jsonObject != null && jsonObject.isJsonObject() && jsonObject.has("array") &&
                    jsonObject.get("array").isJsonArray()) {
                try {
                    // Gson maps each array element to a MissionItem through missionListType.
                    missions = gson.fromJson(jsonObject.get("array"), missionListType);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        int rowCount;
        // The second GridLayoutManager argument is the span count: 2 on large or bigger screens or
        // in landscape, 1 otherwise. For example, a normal-size phone held upright gets a single
        // column.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ||
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rowCount = 2;
        } else {
            rowCount = 1;
        }

        missionsList.setHasFixedSize(true);
        missionsList.setLayoutManager(new GridLayoutManager(getActivity(), rowCount));
        // The adapter holds the plain item list; SectionedAdapter below wraps it and inserts the
        // headers.
        missionAdapter = new MissionAdapter(getActivity(), missions);

        // currentSection holds the previous item's section number, starting at 0; iterator is the
        // index of the current item in missions.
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
            if (currentSection != mission.section) {
                if (currentSection <= 6) {
                    // The header goes before the item at index iterator and is named by the
                    // section number being left. Example: sections 1, 1, 2 give "About Copernicus"
                    // at index 0 when 0 changes to 1, and headerNames[1] at index 2 when 1 changes
                    // to 2.
                    sections.add(new SectionedAdapter.Section(iterator, headerNames[currentSection]));
                }
                currentSection = mission.section;
            }
            iterator++;
        }
        // Sized exactly, so toArray fills this array instead of allocating another.
        SectionedAdapter.Section[] sectionArray = new SectionedAdapter.Section[sections.size()];
        final SectionedAdapter sectionedAdapter = new SectionedAdapter(getActivity(), R.layout.mission_row_section_layout, R.id.section_text, missionsList, missionAdapter);
        sectionedAdapter.setSections(sections.toArray(sectionArray));
        missionsList.setAdapter(sectionedAdapter);
        missionsList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Converts the grid position, which counts header rows, back to an index into
                // missions; positions mapped to -1 are ignored.
                int adapterSelectedItem = sectionedAdapter.getWrappedPosition(position);
                if (adapterSelectedItem != -1) {
                    MissionItem selectedMission = missionAdapter.getMission(adapterSelectedItem);
                    Intent intent;
                    // Items without a local link open their web link. Items with one open
                    // MissionDetailsActivity with the whole MissionItem as an extra, which needs
                    // MissionItem to be Serializable or Parcelable.
                    if (TextUtils.isEmpty(selectedMission.linkLocal)) {
                        // When the open-in-browser preference is on, a confirmation dialog takes
                        // over and the method returns before startActivity; otherwise the link
                        // opens directly through ACTION_VIEW.
                        if (!app.getPreferences().getShowOpenInBrowser()) {

                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedMission.linkWeb));
                        } else {
                            OpenInBrowserDialogFragment.newInstance(getResources().getString(R.string.open_in_browser_news_msg), selectedMission.linkWeb).show(getFragmentManager(), null);
                            return;
                        }
                    } else {
                        intent = new Intent(getActivity(), MissionDetailsActivity.class);
                        intent.putExtra("esa.sentinel.MISSION", selectedMission);
                    }

                    startActivity(intent);
                }
            }
        }));
    }

    /**
     * Shows the next entry's text over its view. Once the entries are used up it calls
     * startTutorial, which starts over from the first entry, so the steps cycle until the tutorial
     * is closed. A null iterator, before help is first pressed, does nothing.
     */
    private void showTutorialStep(Iterator<Map.Entry<String, View>> iterator) {
        if(iterator == null) {
            return;
        }
        if(iterator.hasNext()) {
            Map.Entry<String, View> item = iterator.next();
            tutorial.show(getFragmentManager(), item.getValue(), item.getKey(), false);
        } else {
            startTutorial();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement TrackingContract; the help button calls expandBottomLayout
            // on it.
            activityListener = (TrackingContract) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement HomeActivityInterface");
        }
    }
}
