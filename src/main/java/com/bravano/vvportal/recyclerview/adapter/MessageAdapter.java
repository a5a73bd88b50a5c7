/*
 * Backs a message list from ItemWrapper entries, picking a purchase row or a plain message row for
 * each entry, and a single placeholder row when the list is empty. getItemCount, getItemViewType
 * and onBindViewHolder share the empty check, so the placeholder only appears at position 0 and is
 * never bound. Both row kinds inflate the same layout and share one MessageViewHolder.Listener;
 * purchase rows also get the purchase listener, which the placeholder's button uses as well.
 * markRead changes one entry in place and refreshes just that row.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.bean.ItemWrapper;
import com.bravano.vvportal.recyclerview.viewholder.MessageViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import cn.touchv.aLKlFr.R;

/**
 * The message list; with no messages it shows one row whose action leads to the VIP page.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_MESSAGE = 1;
    private static final int TYPE_PURCHASE = 2;
    private final LayoutInflater inflater;
    private final MessageViewHolder.Listener listener;
    private final PurchaseViewHolder.PurchaseItemListener purchaseListener;
    /**
     * Replaced as a whole by setData; positions given to markRead and to binding index straight
     * into it.
     */
    private final List<ItemWrapper> data = new ArrayList<>();

    public MessageAdapter(Context context, MessageViewHolder.Listener listener, PurchaseViewHolder.PurchaseItemListener purchaseListener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.purchaseListener = purchaseListener;
    }

    public void setData(List<ItemWrapper> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Status 2 binds as read, because MessageViewHolder shows the unread dot only for status 1.
     * Any position outside the list is ignored, such as -1 from a row that is no longer in the
     * adapter.
     */
    public void markRead(int position) {
        if (position >= 0 && position < data.size()) {
            data.get(position).status = 2;
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (data.isEmpty()) return TYPE_EMPTY;
        return data.get(position).type == ItemWrapper.TYPE_PURCHASE ? TYPE_PURCHASE : TYPE_MESSAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            View v = inflater.inflate(R.layout.holder_message_empty, parent, false);
            // The click is wired once, at creation, because this row never receives bound data.
            v.findViewById(R.id.btn_message_empty_action).setOnClickListener(b -> purchaseListener.onEmptyAction());
            return new RecyclerView.ViewHolder(v) {
            };
        }
        View v = inflater.inflate(R.layout.holder_message, parent, false);
        return viewType == TYPE_PURCHASE ? new PurchaseViewHolder(v, listener, purchaseListener) : new MessageViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // PurchaseViewHolder extends MessageViewHolder, so both row kinds bind here; the
        // placeholder holder fails the check and stays as inflated.
        if (holder instanceof MessageViewHolder) ((MessageViewHolder) holder).bind(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.isEmpty() ? 1 : data.size();
    }
}
