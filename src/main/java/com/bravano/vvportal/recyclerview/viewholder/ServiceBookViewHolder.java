/*
 * Shows a ServiceItem's name and reports that item when tapped.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.model.ServiceItem;

import cn.touchv.aLKlFr.R;

/**
 * One service row; a tap opens that service.
 */
public class ServiceBookViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameText;
    /**
     * Replaced on each bind and read at tap time, so a reused holder reports the service it shows
     * now.
     */
    private ServiceItem item;

    public ServiceBookViewHolder(View itemView, ItemListener listener) {
        super(itemView);
        nameText = itemView.findViewById(R.id.tv_service_name);
        itemView.setOnClickListener(v -> listener.onItemClicked(item));
    }

    public void bind(ServiceItem item) {
        this.item = item;
        nameText.setText(item.name);
    }

    public interface ItemListener {
        void onItemClicked(ServiceItem item);
    }
}
