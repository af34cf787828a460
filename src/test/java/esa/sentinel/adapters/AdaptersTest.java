/*
 * Robolectric tests for the list adapters and the statistics legend builder, all driven on one
 * activity created per test instance. They create view holders directly, bind positions and read
 * the resulting views. They check section header placement in a grid, date text for RSS and Atom
 * items, share button and click behaviour for product rows, and legend rows built from colour and
 * value lists.
 */
package esa.sentinel.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import esa.sentinel.R;
import esa.sentinel.splash.StatisticsLegendBuilder;
import esa.sentinel.ui.models.MissionItem;
import esa.sentinel.ui.models.ProductItem;
import esa.sentinel.ui.models.RssItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void sectionedAdapterMapsPositionsAroundItsHeaders() {
        RecyclerView list = new RecyclerView(activity);
        GridLayoutManager grid = new GridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        SectionedAdapter adapter = new SectionedAdapter(activity, R.layout.mission_row_section_layout, R.id.section_text,
                list, new MissionAdapter(activity, Collections.nCopies(5, new MissionItem())));
        // Sections are given out of order, at wrapped positions 3 and 0. The adapter must place
        // "First" at adapter position 0 and "Later" at 4, because wrapped items 0 to 2 take
        // positions 1 to 3.
        adapter.setSections(new SectionedAdapter.Section[] {
                new SectionedAdapter.Section(3, "Later"), new SectionedAdapter.Section(0, "First")});

        // Five items plus two headers give seven. Position 4 is the "Later" header, so it has no
        // wrapped position, while positions 1 and 5 map to items 0 and 3.
        assertEquals(7, adapter.getItemCount());
        assertEquals(RecyclerView.NO_POSITION, adapter.getWrappedPosition(4));
        assertEquals(0, adapter.getWrappedPosition(1));
        assertEquals(3, adapter.getWrappedPosition(5));
        // Headers span both grid columns; items take one.
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(4));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(5));
        // The header holder is created from the view type the adapter reports for position 4, then
        // bound so it shows the section title.
        RecyclerView.ViewHolder header = adapter.onCreateViewHolder(list, adapter.getItemViewType(4));
        adapter.onBindViewHolder(header, 4);
        assertEquals("Later", ((TextView) header.itemView).getText().toString());
    }

    @Test
    public void newsRowShowsTitleAndDateFromRssAndAtom() {
        TimeZone zone = TimeZone.getDefault();
        // Sets a default zone that is one hour ahead of UTC in March, so 10:00 UTC shows as 11:00.
        // The finally block restores the previous zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            ArrayList<RssItem> items = new ArrayList<>();
            // The same instant written in RSS form and in Atom (ISO 8601) form. Both rows must
            // show the same dd/MM/yyyy HH:mm text.
            for (String date : new String[] {"Tue, 10 Mar 2020 10:00:00 +0000", "2020-03-10T10:00:00Z"}) {
                RssItem item = new RssItem();
                item.title = "Item " + items.size();
                item.pubDate = date;
                items.add(item);
            }
            NewsAdapter adapter = new NewsAdapter(activity, items);
            for (int i = 0; i < items.size(); i++) {
                NewsAdapter.NewsViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
                adapter.onBindViewHolder(row, i);
                assertEquals("Item " + i, row.titleView.getText().toString());
                assertEquals("10/03/2020 11:00", row.dateView.getText().toString());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void productRowWithoutAWebLinkKeepsNoEarlierProductsLink() {
        ProductItem web = new ProductItem();
        web.linkWeb = "https://www.example.org/product";
        ProductAdapter adapter = new ProductAdapter(activity, Arrays.asList(web, new ProductItem()));
        // One holder is reused for both rows, so binding the second row has to clear what the
        // first bind set.
        ProductAdapter.ProductViewHolder row = (ProductAdapter.ProductViewHolder) adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.shareButton.getVisibility());

        adapter.bindViewHolder(row, 1);
        assertEquals(View.GONE, row.shareButton.getVisibility());
        // Clicking the row bound to the item without a web link must start no activity, which
        // shows the first item's link was not kept.
        row.row.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void legendBuilderFillsOneRowPerLabelAndValue() {
        RelativeLayout layout = new RelativeLayout(activity);
        // The layout is attached as content, and the looper is idled after populateLegend, so any
        // work it posts has run before the list is read.
        activity.setContentView(layout);
        ListView list = new ListView(activity);
        new StatisticsLegendBuilder(activity).populateLegend(
                Arrays.asList("#FF0000", "#00FF00"), Arrays.asList("low", "high"), layout, list);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("high", ((TextView) row.findViewById(R.id.textBox)).getText().toString());
        // "#00FF00" must come out as Color.GREEN, the colour given for the second row.
        assertEquals(Color.GREEN, ((ColorDrawable) row.findViewById(R.id.colorBox).getBackground()).getColor());
    }
}
