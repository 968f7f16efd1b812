/*
 * A RecyclerView holder that only wraps its item view and adds no fields or binding.
 */
package com.dalnovio.android.myview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MyViewHolder extends RecyclerView.ViewHolder {
    public MyViewHolder(@NonNull View itemView) {
        super(itemView);
    }

}
