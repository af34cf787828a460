/*
 * Binds a list of MissionItem entries to RecyclerView rows. onCreateViewHolder inflates a row and
 * caches its views in a MissionViewHolder. onBindViewHolder then fills in the name, summary, an
 * asset image and the browser icon for one position. The list is kept by reference rather than
 * copied, and a null list counts as zero items.
 */
package esa.sentinel.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import esa.sentinel.ImageRequestBuilder;
import esa.sentinel.ImageRequests;
import esa.sentinel.R;
import esa.sentinel.ui.models.MissionItem;
import esa.sentinel.ui.view.font.TextViewWithFont;

import java.util.List;

public class MissionAdapter extends RecyclerView.Adapter<MissionAdapter.MissionViewHolder> {
  private Context context;
  private List<MissionItem> missions;

  public MissionAdapter(Context context, List<MissionItem> missions) {
    this.context = context;
    this.missions = missions;
  }

  @Override
  public int getItemCount() {
    if (missions != null) {
      return missions.size();
    }

    return 0;
  }

  /**
   * Returns null only when the list itself is null. A position outside the list throws from
   * List.get.
   */
  public MissionItem getMission(int position) {
    if (missions != null) {
      return missions.get(position);
    }

    return null;
  }

  @Override
  public void onBindViewHolder(MissionViewHolder holder, final int position) {
    // A null or empty list skips binding entirely, leaving whatever the holder showed before.
    if (missions != null && !missions.isEmpty()) {
      holder.nameText.setText(missions.get(position).name);
      holder.resumeText.setText(missions.get(position).resume);

      // the browser icon marks missions without a local page
      if (TextUtils.isEmpty(missions.get(position).linkLocal)) {
        holder.browserIcon.setVisibility(View.VISIBLE);
      } else {
        holder.browserIcon.setVisibility(View.GONE);
      }

      try {
        final ImageRequestBuilder<Drawable> imageRequest = ImageRequests.with(context)
            .load(Uri.parse("file:///android_asset/" + missions.get(position).image));
        imageRequest.fitCenter();
        imageRequest.skipMemoryCache(true);

        imageRequest.into(holder.image);

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public MissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflating with attachToRoot false gives the row the parent's layout params and leaves
    // attaching it to RecyclerView.
    View itemView = LayoutInflater.from(this.context)
        .inflate(R.layout.mission_row_layout, parent, false);
    return new MissionViewHolder(itemView);
  }

  /**
   * Looks up the row's four views once per inflated row, so each bind only sets values. The casts
   * require mission_row_layout to use these view types for these ids.
   */
  public static class MissionViewHolder extends RecyclerView.ViewHolder {
    public TextViewWithFont nameText;
    public TextViewWithFont resumeText;
    public ImageView image;
    public ImageView browserIcon;

    public MissionViewHolder(View itemView) {
      super(itemView);
      image = (ImageView) itemView.findViewById(R.id.mission_image);
      browserIcon = (ImageView) itemView.findViewById(R.id.ic_browser);
      nameText = (TextViewWithFont) itemView.findViewById(R.id.mission_name);
      resumeText = (TextViewWithFont) itemView.findViewById(R.id.mission_resume);
    }
  }
}
