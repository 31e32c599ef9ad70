package listener;

/**
 * Set on MomentsAdapter for loading more moments.
 */
public interface OnLoadMoreListener {
}
