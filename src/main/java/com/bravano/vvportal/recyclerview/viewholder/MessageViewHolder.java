/*
 * Binds one ItemWrapper to a title, a value line and an unread dot, and turns a tap into two
 * listener calls: first onMessageRead with the row's adapter position, then onClick. onClick
 * dispatches on the bound entry's type and falls back to onPlainMessageClick for any other type.
 * PurchaseViewHolder overrides onClick but keeps the read report.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.bean.ItemWrapper;

import cn.touchv.aLKlFr.R;

/**
 * One message row: a tap marks it read and then acts by the message type.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleText;
    private final TextView valueText;
    private final View unreadDot;
    protected final Listener listener;
    /**
     * Kept from the last bind so the click handler acts on the entry that is shown now, since
     * holders are reused.
     */
    protected ItemWrapper bean;

    public MessageViewHolder(View itemView, Listener listener) {
        super(itemView);
        this.listener = listener;
        titleText = itemView.findViewById(R.id.tv_message_title);
        valueText = itemView.findViewById(R.id.tv_message_value);
        unreadDot = itemView.findViewById(R.id.iv_message_unread);
        itemView.setOnClickListener(v -> {
            // Read is reported before the type action, whichever onClick runs.
            listener.onMessageRead(getAdapterPosition(), bean);
            onClick();
        });
    }

    public void bind(ItemWrapper bean) {
        this.bean = bean;
        titleText.setText(bean.title);
        // A linked book's name takes precedence over the value; question entries show an empty
        // value line.
        valueText.setText(bean.book != null ? bean.book.name : bean.type == ItemWrapper.TYPE_QUESTION ? "" : bean.value);
        // INVISIBLE rather than GONE keeps the dot's space in the layout whether or not it shows.
        unreadDot.setVisibility(bean.status == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    protected void onClick() {
        switch (bean.type) {
            case ItemWrapper.TYPE_BOOK:
                listener.onBookMessageClick(bean);
                break;
            case ItemWrapper.TYPE_LINK:
                listener.onLinkMessageClick(bean);
                break;
            case ItemWrapper.TYPE_BUY:
                listener.onBuyMessageClick(bean);
                break;
            case ItemWrapper.TYPE_QUESTION:
                listener.onQuestionMessageClick(bean);
                break;
            default:
                listener.onPlainMessageClick(bean);
                break;
        }
    }

    public interface Listener {
        void onBookMessageClick(ItemWrapper bean);

        void onLinkMessageClick(ItemWrapper bean);

        void onBuyMessageClick(ItemWrapper bean);

        void onMessageRead(int position, ItemWrapper bean);

        void onQuestionMessageClick(ItemWrapper bean);

        void onPlainMessageClick(ItemWrapper bean);
    }
}
