/*
 * Keeps the join page state passed to bind and turns the button tap into the matching listener
 * call.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.aLKlFr.R;

/**
 * The list's footer: selects the join page, or clears it when it is selected (readJoinPage 1).
 */
public class ServiceFooterViewHolder extends RecyclerView.ViewHolder {
    private final TextView button;
    /**
     * Only bind changes this; a tap calls the listener without flipping the state, so the text
     * changes only after the adapter binds a new value.
     */
    private boolean selected;

    public ServiceFooterViewHolder(View itemView, ItemListener listener) {
        super(itemView);
        button = itemView.findViewById(R.id.btn_service_join_page);
        button.setOnClickListener(v -> {
            if (selected) {
                listener.onJoinPageCleared();
            } else {
                listener.onJoinPageSelected();
            }
        });
    }

    public void bind(int readJoinPage) {
        // Every value except 1 counts as not selected, including the adapter's starting -1.
        selected = readJoinPage == 1;
        button.setText(selected ? R.string.join_page_selected : R.string.join_page_select);
    }

    public interface ItemListener {
        void onJoinPageSelected();

        void onJoinPageCleared();
    }
}
