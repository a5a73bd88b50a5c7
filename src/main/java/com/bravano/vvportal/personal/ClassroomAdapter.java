/*
 * RecyclerView adapter that shows ClassroomItem entries in holder_classroom rows. Each row's
 * content is set by ClassroomHolder.bind.
 */
package com.bravano.vvportal.personal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.aLKlFr.R;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.entity.ClassroomItem;

import java.util.List;

public class ClassroomAdapter extends RecyclerView.Adapter<ClassroomHolder> {
    private final List<ClassroomItem> items;
    private final LayoutInflater inflater;

    public ClassroomAdapter(List<ClassroomItem> items) {
        // The list is stored as given, and getData returns the same reference, so changes made by
        // the caller show after a notify call.
        this.items = items;
        // The inflater is taken from the application context, not from the parent view.
        this.inflater = LayoutInflater.from(BaseApplication.instance);
    }

    @Override
    public void onBindViewHolder(ClassroomHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public ClassroomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.holder_classroom, parent, false);
        return new ClassroomHolder(v);
    }

    public List<ClassroomItem> getData() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
