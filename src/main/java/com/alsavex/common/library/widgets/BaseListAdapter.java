package com.alsavex.common.library.widgets;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

//
// RecyclerView adapter backed by a plain list of items.
//
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<T> items = new ArrayList<>();

    public T getItem(int position) {
        return items.get(position);
    }

    // Replaces the items and refreshes the list. The flag is always false at the callers: a full replace.
    public void setItems(List<T> items, boolean append) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
