/*
 * Base row of the purchase list: it binds a PurchaseItem's name into the text view whose id the
 * caller passes, which lets title and book layouts share it. A row tap reports the bound item and
 * its adapter position.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.bean.PurchaseItem;

/**
 * A row of the purchase list showing the item's name; a tap goes to the item listener.
 */
public class PurchaseItemHolder extends RecyclerView.ViewHolder {
    private final TextView nameText;
    protected PurchaseItem item;

    public PurchaseItemHolder(View itemView, int nameId, OnItemClickListener listener) {
        super(itemView);
        nameText = itemView.findViewById(nameId);
        itemView.setOnClickListener(v -> listener.onItemClick(v, item, getAdapterPosition()));
    }

    public void bind(PurchaseItem item) {
        this.item = item;
        // A linked book's name takes precedence over the item's own name.
        nameText.setText(item.bookItem != null ? item.bookItem.name : item.name);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, PurchaseItem info, int position);
    }
}
