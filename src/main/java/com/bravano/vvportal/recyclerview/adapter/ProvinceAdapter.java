/*
 * Lists a fixed array of province names, one row per entry, and passes each row's tap to the
 * selection listener through ProvinceViewHolder. The array is used as given and never changed, so
 * its order sets each province's code.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.recyclerview.viewholder.ProvinceViewHolder;

import cn.touchv.aLKlFr.R;

/**
 * The province list; showCode puts each province's 1-based code before its name.
 */
public class ProvinceAdapter extends RecyclerView.Adapter<ProvinceViewHolder> {
    private final LayoutInflater inflater;
    private final String[] provinces;
    private final ProvinceViewHolder.ProvinceSelectListener listener;
    private final boolean showCode;

    public ProvinceAdapter(Activity activity, String[] provinces, ProvinceViewHolder.ProvinceSelectListener listener, boolean showCode) {
        this.inflater = LayoutInflater.from(activity);
        this.provinces = provinces;
        this.listener = listener;
        this.showCode = showCode;
    }

    @Override
    public ProvinceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProvinceViewHolder(inflater.inflate(R.layout.holder_province, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ProvinceViewHolder holder, int position) {
        // The holder keeps the bare name for the callback, while the label may carry the code;
        // with showCode the third entry shows as "3. " followed by its name, which matches the
        // code the holder reports for that row.
        holder.bind(provinces[position], showCode ? (position + 1) + ". " + provinces[position] : provinces[position]);
    }

    @Override
    public int getItemCount() {
        return provinces.length;
    }
}
