/*
 * Shows RSS news items as rows with a title, a publication date, and browser and share buttons.
 * Each bind reformats the item's pubDate for display and attaches click listeners that open or
 * share the item's link. Whether a tap opens the link at once or first asks in
 * OpenInBrowserDialogFragment depends on the stored open-in-browser preference, read at click
 * time. The three date formatters are built once per adapter and reused for every row.
 */
package esa.sentinel.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.dialogs.OpenInBrowserDialogFragment;
import esa.sentinel.ui.models.RssItem;
import esa.sentinel.ui.view.font.TextViewWithFont;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
  /**
   * Taken once when the class loads, so the application instance must exist before NewsAdapter is
   * first used.
   */
  private static SentinelApplication app = SentinelApplication.getInstance();
  private ArrayList<RssItem> items;
  private FragmentActivity activity;

  private SimpleDateFormat inputFormat;
  private SimpleDateFormat isoFormat;
  private SimpleDateFormat displayFormat;

  public NewsAdapter(FragmentActivity activity, ArrayList<RssItem> items) {
    this.activity = activity;
    this.items = items;
    // Parses RSS-style dates: English day and month abbreviations, hence Locale.US, then the time
    // and a numeric zone offset such as +0000.
    this.inputFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    // The quoted 'Z' is matched literally, so the formatter is set to UTC, which the 'Z' stands for.
    this.isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    this.isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Display uses the device locale and default time zone, giving day/month/year and 24-hour
    // time.
    this.displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
  }

  @Override
  public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(this.activity).inflate(R.layout.news_row_layout, parent, false);
    return new NewsViewHolder(itemView);
  }

  @Override
  public int getItemCount() {
    if (items != null) {
      return items.size();
    }
    return 0;
  }

  @Override
  public void onBindViewHolder(NewsViewHolder holder, final int position) {
    if (items != null && !items.isEmpty()) {
      holder.titleView.setText(items.get(position).title);

      // RSS date first, ISO 8601 as fallback
      try {
        // The parsed Date is an absolute instant, so an item stamped with any offset is shown in
        // the device's own zone.
        Date date = inputFormat.parse(items.get(position).pubDate);
        String str = displayFormat.format(date);

        holder.dateView.setText(str);
      } catch (ParseException eInputFormat) {
        try {
          // Reached only when the RSS pattern fails. This text must end in a literal Z and is read
          // as UTC.
          Date date = isoFormat.parse(items.get(position).pubDate);
          String str = displayFormat.format(date);

          holder.dateView.setText(str);
        } catch (ParseException eIsoFormat) {
          // If neither format parses, the date is left blank, so a recycled row shows no other
          // item's date.
          eInputFormat.fillInStackTrace();
          holder.dateView.setText("");
        }
      }

      // Each listener captures the bound position and reads items.get(position) only when tapped.
      // The row must therefore be rebound whenever the list changes, or the link will no longer
      // match the row.
      holder.row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

          // The preference is read at tap time. AppSettings loads it with a default of true, so
          // the dialog appears until the user turns it off.
          if(app.getPreferences().getShowOpenInBrowser()) {
            OpenInBrowserDialogFragment
                .newInstance(
                    activity.getResources().getString(R.string.open_in_browser_news_msg),
                    items.get(position).link
                )
                .show(activity.getSupportFragmentManager(), null);
          } else {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).link));
            activity.startActivity(launchBrowser);
          }
        }
      });

      // Behaves the same as a tap on the row, but through the dedicated button.
      holder.browserButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          if(app.getPreferences().getShowOpenInBrowser()) {
            OpenInBrowserDialogFragment
                .newInstance(
                    activity.getResources().getString(R.string.open_in_browser_news_msg),
                    items.get(position).link
                )
                .show(activity.getSupportFragmentManager(), null);
          } else {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).link));
            activity.startActivity(i);
          }
        }
      });

      holder.shareButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Sends only the link, as plain text. The intent is started directly, without a chooser
          // wrapper.
          Intent i = new Intent(Intent.ACTION_SEND);
          i.putExtra(Intent.EXTRA_TEXT, items.get(position).link);
          i.setType("text/plain");
          activity.startActivity(i);
        }
      });

    }
  }

  /**
   * Holds the row's five views, found once per inflated row. The casts require news_row_layout to
   * use these view types for these ids.
   */
  public static class NewsViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout row;
    public TextViewWithFont titleView;
    public TextViewWithFont dateView;
    public ImageButton browserButton;
    public ImageButton shareButton;

    public NewsViewHolder(View itemView) {
      super(itemView);
      row = (RelativeLayout) itemView.findViewById(R.id.bg_news_row);
      titleView = (TextViewWithFont) itemView.findViewById(R.id.news_title);
      dateView = (TextViewWithFont) itemView.findViewById(R.id.news_pub_date);
      browserButton = (ImageButton) itemView.findViewById(R.id.browser_btn);
      shareButton = (ImageButton) itemView.findViewById(R.id.share_btn);
    }
  }
}
