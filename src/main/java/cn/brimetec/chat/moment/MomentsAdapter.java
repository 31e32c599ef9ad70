/*
 * Lists chat messages whose content is a feed or a comment in a RecyclerView, followed by one
 * footer row whenever the list is non-empty. Message rows use their layout id as view type, and
 * the footer uses 0, which onCreateViewHolder maps to a FooterViewHolder. Each holder's click
 * handlers read the holder's adapter position at click time and pass the feed id, plus the comment
 * id for comments, to the registered listeners. A footer click asks the footer listener to load
 * more.
 */
package cn.brimetec.chat.moment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.brimetec.chat.kit.R;
import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.moment.message.CommentContent;
import cn.wildfirechat.moment.message.FeedContent;

import java.util.ArrayList;
import java.util.List;

import listener.OnLoadMoreListener;

public class MomentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null until set or added; setMoments keeps the caller's list, so a later addMoments appends
     * into that same list.
     */
    private List<ChatMessage> moments;
    private OnLoadMoreListener loadMoreListener;

    public interface OnFooterClickListener {
        void onLoadMore();
    }

    public interface OnMomentClickListener {
        void onMomentClick(long feedId);

        void onCommentClick(long feedId, long feedCommentId);
    }

    public interface OnMomentLongClickListener {
        void onMomentLongClick(long feedId);

        void onCommentLongClick(long feedId, long feedCommentId);
    }

    private OnMomentClickListener clickListener;
    private OnMomentLongClickListener longClickListener;
    private OnFooterClickListener footerClickListener;

    private void onItemClick(RecyclerView.ViewHolder viewHolder, View itemView) {
        dispatchItemClick(viewHolder);
    }

    private boolean onItemLongClick(RecyclerView.ViewHolder viewHolder, View itemView) {
        return dispatchItemLongClick(viewHolder);
    }

    private void onFooterClick(RecyclerView.ViewHolder viewHolder, View itemView) {
        dispatchFooterClick(viewHolder);
    }

    private void dispatchItemClick(RecyclerView.ViewHolder viewHolder) {
        if (clickListener == null) {
            return;
        }

        // The message is found from the holder's current adapter position, not the position at
        // creation time; content that is neither a feed nor a comment is ignored.
        MessageContent2 messageContent = moments.get(viewHolder.getAdapterPosition()).content;
        if (messageContent instanceof FeedContent) {
            clickListener.onMomentClick(((FeedContent) messageContent).getFeedId());
        } else if (messageContent instanceof CommentContent) {
            clickListener.onCommentClick(((CommentContent) messageContent).getFeedId(), ((CommentContent) messageContent).getCommentId());
        }
    }

    private boolean dispatchItemLongClick(RecyclerView.ViewHolder viewHolder) {
        // Returning false without a listener leaves the long press unconsumed.
        if (longClickListener == null) {
            return false;
        }

        MessageContent2 messageContent = moments.get(viewHolder.getAdapterPosition()).content;
        if (messageContent instanceof FeedContent) {
            longClickListener.onMomentLongClick(((FeedContent) messageContent).getFeedId());
        } else if (messageContent instanceof CommentContent) {
            longClickListener.onCommentLongClick(((CommentContent) messageContent).getFeedId(), ((CommentContent) messageContent).getCommentId());
        }

        // With a listener set, the long press is consumed even when the content type matched
        // neither branch.
        return true;
    }

    private void dispatchFooterClick(RecyclerView.ViewHolder viewHolder) {
        if (footerClickListener != null) {
            footerClickListener.onLoadMore();
        }
    }

    public void addMoments(List<ChatMessage> moments) {
        // A null batch is ignored, and the backing list is created on the first append.
        if (moments == null) {
            return;
        }

        if (this.moments == null) {
            this.moments = new ArrayList<>();
        }
        this.moments.addAll(moments);
    }

    public List<ChatMessage> getMoments() {
        return moments;
    }

    public void setMoments(List<ChatMessage> moments) {
        this.moments = moments;
    }

    public void setOnMomentClickListener(OnMomentClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnMomentLongClickListener(OnMomentLongClickListener listener) {
        longClickListener = listener;
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setOnFooterClickListener(OnFooterClickListener listener) {
        this.footerClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Three messages give 4 items, with position 3 as the footer; a null or empty list gives
        // 0, so no footer appears on its own.
        return moments == null || moments.isEmpty() ? 0 : moments.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only reached with a non-empty list, since the count is 0 otherwise.
        if (position < moments.size()) {
            return R.layout.h1_discovery_grid;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Footer holders have nothing to bind.
        if (viewHolder instanceof MomentViewHolder) {
            ((MomentViewHolder) viewHolder).bind(moments.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        RecyclerView.ViewHolder viewHolder;
        // The lambdas capture the holder, not the position, so clicks stay correct after rows are
        // inserted or moved.
        if (viewType == R.layout.h1_discovery_grid) {
            View itemView = inflater.inflate(R.layout.h1_discovery_grid, viewGroup, false);
            viewHolder = new MomentViewHolder(itemView);
            itemView.setOnClickListener(v -> onItemClick(viewHolder, v));
            itemView.setOnLongClickListener(v -> onItemLongClick(viewHolder, v));
        } else {
            // Every other view type, in practice 0, becomes the footer.
            View itemView = inflater.inflate(R.layout.h1_display_single, viewGroup, false);
            viewHolder = new FooterViewHolder(itemView);
            itemView.setOnClickListener(v -> onFooterClick(viewHolder, v));
        }
        return viewHolder;
    }
}
