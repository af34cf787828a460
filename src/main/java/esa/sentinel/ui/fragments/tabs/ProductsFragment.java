/*
 * Shows the product list read from the bundled asset "data/products/Products.json" as a
 * single-column grid, plus a help tutorial. The fragment lifecycle fixes the call order. onAttach
 * stores the host as TrackingContract. onCreate builds the Gson parser and list type. onCreateView
 * inflates the layout and collects the tutorial targets. onViewCreated runs setupViews, which
 * wires the help button and the Tutors listener, parses the asset and installs the adapter. The
 * help click, the listener's onNext and showNextTutorial share tutorialViews and tutorialIterator.
 */
package esa.sentinel.ui.fragments.tabs;

import android.content.Context;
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
import esa.sentinel.ui.activities.TrackingContract;
import esa.sentinel.ui.models.ProductItem;
import esa.sentinel.util.FileUtils;
import esa.sentinel.adapters.ProductAdapter;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductsFragment extends BaseTabFragment {

    /**
     * Stays null when the asset is empty or does not parse, and the adapter is then built with
     * null.
     */
    private List<ProductItem> products;
    private ProductAdapter adapter;
    private RecyclerView productsList;
    private TrackingContract homeActivity;
    private ImageButton helpButton;
    /**
     * Runtime type List<ProductItem>, built in onCreate so Gson knows the element type it must
     * create.
     */
    private Type listType;
    private JsonParser jsonParser;
    private Gson gson;

    /**
     * Maps tutorial text to the view it points at; LinkedHashMap keeps insertion order, so the
     * tips show in the order they were put.
     */
    private Map<String, View> tutorialViews;
    /**
     * Null until the help button is first clicked; showNextTutorial returns early while it is
     * null.
     */
    private Iterator<Map.Entry<String, View>> tutorialIterator;
    private Tutors tutorials;

    /**
     * Create a new instance of the products fragment.
     */
    public static ProductsFragment newInstance() {
        return new ProductsFragment();
    }

    /**
     * Reset the tutorial iterator and show the first tutorial
     */
    private void resetTutorialIterator() {
        // A fresh iterator each time, so every help click starts again from the first entry.
        tutorialIterator = tutorialViews.entrySet().iterator();
        showNextTutorial(tutorialIterator);
    }

    /**
     * Init tutorial views
     */
    private void buildTutorialViews() {
        tutorialViews = new LinkedHashMap<>();
        // When getActivity() returns null the map stays empty.
        if (getActivity() != null) {
            // Looked up on the activity rather than on the fragment's own view, since the target
            // sits in the host's layout; with one entry the tutorial has a single step.
            tutorialViews.put("Get direct access to the Sentinels data repositories", getActivity().findViewById(R.id.expandable_layout_bottom));
        }
    }

    /**
     * Setup view components
     */
    private void setupViews(View view, Bundle savedInstanceState) {

        // The help button is shown only while the preference says help should be offered.
        if (app.getPreferences().shouldShowHelp()) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // change view
                homeActivity.expandBottomLayout(false);
                helpButton.setVisibility(View.GONE);
                resetTutorialIterator();
            }
        });

        // prepare tutorials
        if (tutorials == null) {
            // Built only once per fragment instance, so the same Tutors object is reused when the
            // view is recreated; the listener below is set again on every call.
            TutorsBuilder builder = new TutorsBuilder();
            builder.textColorRes(android.R.color.white);
            builder.shadowColorRes(R.color.shadowHelp);
            builder.textSizeRes(R.dimen.textNormalHelp);
            builder.completeIconRes(R.drawable.icv_close_white);
            builder.spacingRes(R.dimen.spacingNormalHelp);
            builder.lineWidthRes(R.dimen.lineWidthHelp);
            builder.cancelable(false);
            tutorials = builder.build();
        }

        // onComplete() and onCompleteAll() put the help button back; onNext() moves to the next
        // entry, wrapping to the first after the last.
        tutorials.setListener(new TutorialListener() {
            @Override
            public void onComplete() {
                tutorials.close();
                helpButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCompleteAll() {
                tutorials.close();
                helpButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext() {
                showNextTutorial(tutorialIterator);
            }
        });

        // An empty or null result skips parsing entirely.
        String jsonString = FileUtils.readAssetFile("data/products/Products.json");

        if (!TextUtils.isEmpty(jsonString)) {
            JsonObject jsonObject = null;
            try {
                // A parse failure (JsonSyntaxException) leaves jsonObject null, so the list is not
                // loaded.
                jsonObject = jsonParser.parse(jsonString).getAsJsonObject();
            } catch (JsonSyntaxException ignored) {
            }

            // Expects a top-level object whose "array" key holds a JSON array, for example
            // {"array":[{...},{...}]}; any other shape leaves products unloaded.
            if (jsonObject != null && jsonObject.isJsonObject() && jsonObject.has("array") && jsonObject.get("array").isJsonArray()) {
                try {
                    products = gson.fromJson(jsonObject.get("array"), listType);

                    // Synthetic entry with no text fields, used only for its type.
                    ProductItem firstEntry = new ProductItem();
                    firstEntry.type = 1;

                    // Inserted at index 0, so three parsed products give four list entries, with
                    // the type 1 entry first.
                    products.add(0, firstEntry);

                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                }
            }
        }

        productsList.setHasFixedSize(true);
        // Span count 1 gives a single column.
        productsList.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        adapter = new ProductAdapter(getActivity(), products);
        productsList.setAdapter(adapter);
    }

    /**
     * Show the next tutorial
     */
    private void showNextTutorial(Iterator<Map.Entry<String, View>> tutorialIterator) {
        // Guards an onNext that arrives before the help button has ever created an iterator.
        if (tutorialIterator == null) {
            return;
        }

        // With the single entry in tutorialViews, the first call shows it; the next call finds
        // nothing left and resets, which shows the same entry again.
        if (tutorialIterator.hasNext()) {
            Map.Entry<String, View> pair = tutorialIterator.next();
            tutorials.show(getFragmentManager(), pair.getValue(), pair.getKey(), false);
        } else {
            resetTutorialIterator();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails at attach time if the host does not implement TrackingContract, because the
            // help click calls expandBottomLayout on it.
            homeActivity = (TrackingContract) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement HomeActivityInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        jsonParser = new JsonParser();
        gson = new Gson();
        listType = new TypeToken<List<ProductItem>>() {
        }.getType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products, container, false);
        productsList = view.findViewById(R.id.list);
        helpButton = view.findViewById(R.id.help_btn_products);

        // Runs after inflation because the target views must already exist in the activity's
        // layout.
        buildTutorialViews();

        return view;
    }
}
