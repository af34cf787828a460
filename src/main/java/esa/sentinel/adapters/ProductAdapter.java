/*
 * Lists products with a header row. An item whose type is 1 becomes a header showing the published
 * and downloaded product counters from AppSettings. Every other item becomes a product row with a
 * name, summary and asset image, plus tap-to-open and share actions when it has a web link.
 * getItemViewType passes each item's own type through, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder casts the holder by that same type, so all three must agree. The
 * header takes its numbers only from stored preferences, not from its list item.
 */
package esa.sentinel.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import esa.sentinel.ImageRequestBuilder;
import esa.sentinel.ImageRequests;
import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.dialogs.OpenInBrowserDialogFragment;
import esa.sentinel.ui.models.ProductItem;
import esa.sentinel.ui.view.font.TextViewWithFont;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Captured when the class loads, so the application instance must already exist.
   */
  private static SentinelApplication app = SentinelApplication.getInstance();

  private List<ProductItem> products;
  private FragmentActivity activity;

  public static class ProductViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout row;
    public TextViewWithFont nameText;
    public TextViewWithFont resumeText;
    public ImageView image;
    public ImageButton shareButton;

    public ProductViewHolder(View v) {
      super(v);
      row = (RelativeLayout) v.findViewById(R.id.bg_product_row);
      image = (ImageView) v.findViewById(R.id.product_image);
      nameText = (TextViewWithFont) v.findViewById(R.id.product_name);
      resumeText = (TextViewWithFont) v.findViewById(R.id.product_resume);
      shareButton = (ImageButton) v.findViewById(R.id.share_btn);
    }
  }

  /**
   * The fields are private yet set by the outer adapter, which Java allows for nested classes.
   */
  public static class ProductHeaderHolder extends RecyclerView.ViewHolder {
    private TextViewWithFont publishedText;
    private TextViewWithFont downloadedText;

    public ProductHeaderHolder(View v) {
      super(v);
      publishedText = (TextViewWithFont) v.findViewById(R.id.products_published_number);
      downloadedText = (TextViewWithFont) v.findViewById(R.id.products_downloaded_number);
    }
  }

  public ProductAdapter(FragmentActivity activity, List<ProductItem> products) {
    this.activity = activity;
    this.products = products;
  }

  @Override
  public int getItemCount() {
    if (products != null) {
      return products.size();
    }
    return 0;
  }

  @Override
  public int getItemViewType(int position) {
    // Returns the item's type field unchanged. It returns -1 only when the list is null, a case
    // getItemCount already reports as empty.
    return products != null ? products.get(position).type : -1;
  }

  // view type 1 is the header row with the product counters
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    // Casting by holder.getItemViewType() matches onCreateViewHolder, which builds a
    // ProductViewHolder for any type other than 1.
    if (holder.getItemViewType() != 1) {
      ProductViewHolder pHolder = (ProductViewHolder) holder;

      if (products != null && !products.isEmpty()) {
        pHolder.nameText.setText(products.get(position).name);
        pHolder.resumeText.setText(products.get(position).resume);
        try {
          // The image path is relative to the app's assets. Failures while building or starting
          // the request are printed, and the text stays bound.
          final ImageRequestBuilder<Drawable> imageRequest = ImageRequests.with(this.activity)
              .load(Uri.parse("file:///android_asset/" + products.get(position).image));
          imageRequest.fitCenter();
          imageRequest.skipMemoryCache(true);
          imageRequest.into(pHolder.image);
        } catch (Exception e) {
          e.printStackTrace();
        }

        // A web link makes the row open it and shows the share button. A local-only link, or no
        // link, hides sharing and makes the row tap do nothing, so a recycled row keeps no earlier
        // product's link.
        if (!TextUtils.isEmpty(products.get(position).linkWeb)) {
          pHolder.shareButton.setVisibility(View.VISIBLE);
          // Reads the product through the bound position at tap time, so rows must be rebound when
          // the list changes. When the preference is true the confirmation dialog is shown; when
          // false the web link opens directly.
          pHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
              if (app.getPreferences().getShowOpenInBrowser()) {
                OpenInBrowserDialogFragment
                    .newInstance(
                        ProductAdapter.this.activity.getResources().getString(R.string.open_in_browser_page_msg),
                        products.get(position).linkWeb
                    )
                    .show(activity.getSupportFragmentManager(), null);
              } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(products.get(position).linkWeb));
                activity.startActivity(i);
              }
            }
          });

          // Shares only the web link, as plain text through ACTION_SEND.
          pHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent i = new Intent(Intent.ACTION_SEND);
              i.putExtra(Intent.EXTRA_TEXT, products.get(position).linkWeb);
              i.setType("text/plain");
              activity.startActivity(i);
            }
          });
        } else if (!TextUtils.isEmpty(products.get(position).linkLocal)) {
          pHolder.shareButton.setVisibility(View.GONE);
          pHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
          });
        } else {
          pHolder.shareButton.setVisibility(View.GONE);
          pHolder.row.setOnClickListener(null);
        }
      }
    } else {
      ProductHeaderHolder pHolder = (ProductHeaderHolder) holder;

      // AppSettings caches the counters after the first read. These therefore show the last values
      // passed to setPublishedNumber and setDownloadedNumber, or 0 if none were ever stored.
      pHolder.publishedText.setText(Integer.toString(app.getPreferences().getPublishedNumber()));
      pHolder.downloadedText.setText(Integer.toString(app.getPreferences().getDownloadedNumber()));
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder;
    // Inflation uses the parent's context here, while image loading in onBindViewHolder uses the
    // activity.
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    // Any type other than 1, including 0 or -1, inflates a plain product row.
    if (viewType != 1) {
      View itemView = inflater.inflate(R.layout.product_row_layout, parent, false);
      viewHolder = new ProductViewHolder(itemView);
    } else {
      View itemView = inflater.inflate(R.layout.product_row_layout_header, parent, false);
      viewHolder = new ProductHeaderHolder(itemView);
    }

    return viewHolder;
  }
}
