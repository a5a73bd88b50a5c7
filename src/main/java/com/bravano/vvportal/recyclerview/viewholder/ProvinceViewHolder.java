/*
 * Shows a province label and, on tap, passes the bound bare name plus a code derived from the
 * row's adapter position, so position 0 reports "1".
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.aLKlFr.R;

/**
 * One province row; a tap reports the province and its 1-based code.
 */
public class ProvinceViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameText;
    /**
     * Set by bind and read at tap time, so a recycled row reports the province it shows now.
     */
    private String province;

    public ProvinceViewHolder(View itemView, ProvinceSelectListener listener) {
        super(itemView);
        nameText = itemView.findViewById(R.id.tv_province_name);
        itemView.setOnClickListener(v -> listener.onProvinceSelected(province, String.valueOf(getAdapterPosition() + 1)));
    }

    public void bind(String province, String label) {
        this.province = province;
        nameText.setText(label);
    }

    public interface ProvinceSelectListener {
        void onProvinceSelected(String province, String provinceCode);
    }
}
