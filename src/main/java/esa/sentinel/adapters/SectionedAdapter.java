/*
 * Wraps another adapter and inserts titled header rows before chosen positions of its list, in a
 * GridLayoutManager where each header spans the whole row. setSections turns each section's
 * position in the wrapped list into a position in the combined list and keys it in a SparseArray.
 * Every other method maps combined positions back to wrapped ones with getWrappedPosition and then
 * delegates. Only a full onChanged from the wrapped adapter is forwarded, and it also decides
 * whether anything is shown.
 */
package esa.sentinel.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * The caller supplies firstPosition; setSections fills in sectionedPosition.
   */
  public static class Section {
    int firstPosition;
    int sectionedPosition;
    CharSequence title;

    public Section(int firstPosition, CharSequence title) {
      this.firstPosition = firstPosition;
      this.title = title;
    }
  }

  public static class SectionHeaderHolder extends RecyclerView.ViewHolder {
    public TextView titleView;

    public SectionHeaderHolder(View itemView, int titleResId) {
      super(itemView);
      titleView = (TextView) itemView.findViewById(titleResId);
    }
  }

  private final Context context;
  private int headerLayoutRes;
  private int headerTextViewId;
  private SparseArray<Section> sections = new SparseArray<>();
  private RecyclerView.Adapter wrappedAdapter;
  private boolean nonEmpty = true;

  public SectionedAdapter(Context context, int sectionHeadResId, int sectionViewId,
                          RecyclerView rv, RecyclerView.Adapter baseAdapter) {
    this.headerLayoutRes = sectionHeadResId;
    this.headerTextViewId = sectionViewId;
    this.wrappedAdapter = baseAdapter;
    this.context = context;

    // Only onChanged is overridden, so the wrapped adapter must report changes with
    // notifyDataSetChanged; range notifications have no effect here. An empty wrapped list hides
    // the headers as well.
    wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        nonEmpty = wrappedAdapter.getItemCount() > 0;
        notifyDataSetChanged();
      }
    });

    // The RecyclerView must already have a GridLayoutManager. Any other manager fails the cast,
    // and a missing one throws.
    GridLayoutManager layoutManager = (GridLayoutManager) rv.getLayoutManager();
    Objects.requireNonNull(layoutManager);
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // section headers span the full row
        return isSectionHeader(position) ? layoutManager.getSpanCount() : 1;
      }
    });
  }

  public void setSections(Section[] sections) {
    this.sections.clear();

    // Sorts the caller's array in place by firstPosition.
    Arrays.sort(sections, new Comparator<Section>() {
      @Override
      public int compare(Section lhs, Section rhs) {
        return lhs.firstPosition == rhs.firstPosition ? 0 : lhs.firstPosition < rhs.firstPosition ? -1 : 1;
      }
    });

    // Each earlier header pushes later ones down by one. For example, firstPositions 0 and 3
    // become 0 and 4, with wrapped items 0 to 2 at positions 1 to 3. Equal firstPositions give
    // adjacent headers.
    int offset = 0;
    for (Section section : sections) {
      section.sectionedPosition = section.firstPosition + offset;
      this.sections.append(section.sectionedPosition, section);
      ++offset;
    }

    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return nonEmpty ? wrappedAdapter.getItemCount() + sections.size() : 0;
  }

  @Override
  public long getItemId(int position) {
    // Headers take ids counting down from Integer.MAX_VALUE by section index, so the first header
    // is MAX_VALUE and the second MAX_VALUE - 1.
    return isSectionHeader(position)
        ? Integer.MAX_VALUE - sections.indexOfKey(position)
        : wrappedAdapter.getItemId(getWrappedPosition(position));
  }

  // view type 0 is the section header; wrapped types are shifted by one
  @Override
  public int getItemViewType(int position) {
    return isSectionHeader(position)
        ? 0
        : wrappedAdapter.getItemViewType(getWrappedPosition(position)) + 1;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (isSectionHeader(position))
      ((SectionHeaderHolder) holder).titleView.setText(sections.get(position).title);
    else
      wrappedAdapter.onBindViewHolder(holder, getWrappedPosition(position));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == 0) {
      View itemView = LayoutInflater.from(context).inflate(headerLayoutRes, parent, false);
      return new SectionHeaderHolder(itemView, headerTextViewId);
    }
    // Undoes the shift made in getItemViewType, so the wrapped adapter sees its own types. A
    // wrapped type of -1 would arrive here as 0 and be treated as a header.
    return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
  }

  public boolean isSectionHeader(int position) {
    return sections.get(position) != null;
  }

  /**
   * Counts the headers at or before the position and subtracts that count. With headers at 0 and
   * 4, position 5 maps to 3 and position 2 maps to 1. Headers return NO_POSITION. SparseArray
   * keeps keys in ascending order, so the loop stops at the first later header.
   */
  public int getWrappedPosition(int sectionedPosition) {
    if (isSectionHeader(sectionedPosition))
      return RecyclerView.NO_POSITION;

    int offset = 0;
    for (int i = 0; i < sections.size(); ++i) {
      if (sections.valueAt(i).sectionedPosition <= sectionedPosition)
        --offset;
      else
        break;
    }
    return sectionedPosition + offset;
  }
}
