/*
 * Wraps another adapter and inserts title header rows at chosen item positions inside a grid.
 * setSections sorts the sections and records each header's sectioned position, the slot it takes
 * once earlier headers are counted. The two conversion methods translate between wrapped and
 * sectioned positions by counting headers at or before a position. View types, ids, binding and
 * change notifications pass through these conversions to the wrapped adapter, and headers span the
 * whole grid row.
 */
package com.zenvenia.redrabbit.adapters;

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

public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts true and is refreshed only by the observer below; when false the adapter reports no
     * rows at all, headers included.
     */
    private boolean hasData = true;
    private final Context context;
    private RecyclerView.Adapter adapter;
    private int headerLayoutRes, headerTitleRes;
    private RecyclerView recyclerView;
    private SparseArray<Section> sections = new SparseArray<>();

    public SectionedGridRecyclerViewAdapter(Context context, int headerLayoutRes, int headerTitleRes,
                                            RecyclerView recyclerView, RecyclerView.Adapter adapter) {

        this.headerLayoutRes = headerLayoutRes;
        this.headerTitleRes = headerTitleRes;
        this.adapter = adapter;
        this.context = context;
        this.recyclerView = recyclerView;

        // Mirrors every change in the wrapped adapter at its sectioned position and recomputes
        // hasData, so headers disappear when it becomes empty.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasData = adapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasData = adapter.getItemCount() > 0;
                notifyItemRangeChanged(positionToSectionedPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasData = adapter.getItemCount() > 0;
                notifyItemRangeInserted(positionToSectionedPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasData = adapter.getItemCount() > 0;
                notifyItemRangeRemoved(positionToSectionedPosition(positionStart), itemCount);
            }
        });

        // The RecyclerView must already have a GridLayoutManager because this cast runs in the
        // constructor; headers take every span, so each sits on its own row.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (isSectionHeaderPosition(position)) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    @Override
    public int getItemCount() {
        return (hasData) ? adapter.getItemCount() + sections.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, to keep them apart from
        // the wrapped adapter's ids.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : adapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is reserved for headers, so wrapped types are shifted up by one here and shifted
        // back in onCreateViewHolder.
        return isSectionHeaderPosition(position)
                ? 0
                : adapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    public boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(sections.get(position).title);
        } else {
            adapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(headerLayoutRes, parent, false);
            return new SectionViewHolder(view, headerTitleRes);
        } else {
            return adapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    /**
     * Counts sections whose wrapped position is at or before this one. The SparseArray keeps them
     * in ascending order, so the loop stops at the first later section. Example: with sections at
     * 0 and 3, item 3 gets offset 2 and sits at sectioned position 5.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).position <= position)
                offset++;
            else
                break;
        }
        return position + offset;
    }

    /**
     * Headers have no wrapped position. Example: with sections at 0 and 3, headers sit at 0 and 4,
     * so sectioned position 5 passes both and maps back to item 3.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition))
            return RecyclerView.NO_POSITION;

        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition <= sectionedPosition)
                offset--;
            else
                break;
        }

        return sectionedPosition + offset;
    }

    public void setSections(Section[] sections) {
        this.sections.clear();

        // Sorts the caller's array in place by wrapped position, so the sectioned positions come
        // out increasing.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return (a.position == b.position)
                        ? 0
                        : ((a.position < b.position) ? -1 : 1);
            }
        });

        int offset = 0;
        for (Section section : sections) {
            // Each earlier header pushes this one down a row, so sections at 0 and 3 land at 0 and
            // 4.
            section.sectionedPosition = section.position + offset;
            this.sections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    public static class Section {
        int position, sectionedPosition;
        CharSequence title;

        public Section(int position, CharSequence title) {
            this.position = position;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public SectionViewHolder(View view, int headerTextViewRes) {
            super(view);
            title = view.findViewById(headerTextViewRes);
        }
    }
}
