/*
 * Flattens groups of ServiceItem into one run of service rows and always adds one footer row after
 * them. The footer sits at position items.size(), so getItemViewType and getItemCount agree on it:
 * with groups [[a, b], [c]] the rows are a, b and c at positions 0 to 2, the footer is at 3, and
 * the count is 4. setData replaces both the items and the join page value the footer shows, then
 * redraws the whole list.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.model.ServiceItem;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceBookViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceFooterViewHolder;

import java.util.ArrayList;
import java.util.List;

import cn.touchv.aLKlFr.R;

/**
 * The services of every group, one row each, and the join page footer.
 */
public class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private final LayoutInflater inflater;
    private final ServiceFooterViewHolder.ItemListener footerListener;
    private final ServiceBookViewHolder.ItemListener itemListener;
    private final List<ServiceItem> items = new ArrayList<>();
    /**
     * Stays -1 until the first setData; the footer shows its not-selected state for every value
     * except 1.
     */
    private int readJoinPage = -1;

    public ServiceAdapter(Activity host, PurchaseViewHolder.PurchaseItemListener purchaseListener,
                          ServiceFooterViewHolder.ItemListener footerListener, ServiceBookViewHolder.ItemListener itemListener) {
        this.inflater = LayoutInflater.from(host);
        this.footerListener = footerListener;
        this.itemListener = itemListener;
    }

    public void setData(List<? extends List<ServiceItem>> groups, int readJoinPage) {
        items.clear();
        // With null groups only the footer row is left.
        if (groups != null) {
            for (List<ServiceItem> group : groups) {
                items.addAll(group);
            }
        }
        this.readJoinPage = readJoinPage;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new ServiceFooterViewHolder(inflater.inflate(R.layout.holder_service_footer, parent, false), footerListener);
        }
        return new ServiceBookViewHolder(inflater.inflate(R.layout.holder_service_item, parent, false), itemListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the footer holder is tested; every other holder comes from onCreateViewHolder as a
        // ServiceBookViewHolder, so the cast holds.
        if (holder instanceof ServiceFooterViewHolder) {
            ((ServiceFooterViewHolder) holder).bind(readJoinPage);
        } else {
            ((ServiceBookViewHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }
}
