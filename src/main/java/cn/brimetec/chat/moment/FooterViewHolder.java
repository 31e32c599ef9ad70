/*
 * Holds the trailing load-more footer row that MomentsAdapter appends after the moments.
 */
package cn.brimetec.chat.moment;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class FooterViewHolder extends RecyclerView.ViewHolder {
    public FooterViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
