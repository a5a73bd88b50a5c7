/*
 * Shows a flat list of PurchaseItem entries, where each entry's isTitle chooses between a plain
 * title row and a book row with a cover. Title rows are PurchaseItemHolder bound to the title text
 * view; the other rows are PurchaseBookHolder, which sizes covers from the width and height given
 * at construction. Both kinds send row taps to the same item listener, and only book rows have the
 * detail button that goes to the book listener.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.bean.PurchaseItem;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseBookHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseItemHolder;

import java.util.ArrayList;
import java.util.List;

import cn.touchv.aLKlFr.R;

/**
 * The purchase list: title rows (view type 0) and purchased items (view type 1).
 */
public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseItemHolder> {
    private final LayoutInflater inflater;
    private final PurchaseItemHolder.OnItemClickListener itemListener;
    private final PurchaseBookHolder.OnBookClickListener bookListener;
    private final int coverWidth;
    private final int coverHeight;
    private final List<PurchaseItem> data = new ArrayList<>();

    public PurchaseAdapter(Activity activity, PurchaseItemHolder.OnItemClickListener itemListener,
                           PurchaseBookHolder.OnBookClickListener bookListener, int coverWidth, int coverHeight) {
        this.inflater = LayoutInflater.from(activity);
        this.itemListener = itemListener;
        this.bookListener = bookListener;
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
    }

    public void setData(List<PurchaseItem> list) {
        data.clear();
        // A null list leaves the adapter empty instead of failing.
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is worked out per position, so titles and items may be mixed in any order.
        return data.get(position).isTitle() ? 0 : 1;
    }

    @Override
    public PurchaseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new PurchaseItemHolder(inflater.inflate(R.layout.holder_purchase_title, parent, false), R.id.tv_purchase_title, itemListener);
        }
        return new PurchaseBookHolder(inflater.inflate(R.layout.holder_purchase_item, parent, false), itemListener, bookListener, coverWidth, coverHeight);
    }

    @Override
    public void onBindViewHolder(PurchaseItemHolder holder, int position) {
        // PurchaseBookHolder overrides bind, so this single call also sets the cover and flag on
        // book rows.
        holder.bind(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
