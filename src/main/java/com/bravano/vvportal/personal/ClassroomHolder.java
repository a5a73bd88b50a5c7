/*
 * Holds the two text views of one classroom row, looked up once in the constructor so bind only
 * sets text. bind writes the item's name and teacher name and can run again when the row is
 * reused.
 */
package com.bravano.vvportal.personal;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.aLKlFr.R;

import com.bravano.vvportal.entity.ClassroomItem;

/**
 * One classroom row: its name and teacher.
 */
public class ClassroomHolder extends RecyclerView.ViewHolder {
    private final TextView nameText;
    private final TextView teacherText;

    public ClassroomHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.tv_classroom_name);
        teacherText = itemView.findViewById(R.id.tv_classroom_teacher);
    }

    public void bind(ClassroomItem item) {
        nameText.setText(item.name);
        teacherText.setText(item.teacherName);
    }
}
