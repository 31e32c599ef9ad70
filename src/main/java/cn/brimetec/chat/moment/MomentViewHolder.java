/*
 * Binds one moment row: the message's content builds a summary from the whole message, which is
 * shown in summaryTextView, so the row layout must contain that id and content must be set.
 */
package cn.brimetec.chat.moment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.brimetec.chat.kit.R;
import cn.wildfirechat.message.ChatMessage;

/**
 * Holder for one moment row; it shows the content's summary.
 */
public class MomentViewHolder extends RecyclerView.ViewHolder {
    private final TextView summaryTextView;

    public MomentViewHolder(@NonNull View itemView) {
        super(itemView);
        summaryTextView = itemView.findViewById(R.id.summaryTextView);
    }

    public void bind(ChatMessage message) {
        summaryTextView.setText(message.content.getSummary(message));
    }
}
