/*
 * RecyclerView that loads pages as the user scrolls. addLoadMoreListener installs an inner scroll
 * listener that holds the page state: offset, limit, a loading flag and a can-load-more flag. The
 * view's other public methods pass calls on to it and do nothing before it exists. Each scroll
 * near the end requests the next page, and the caller must answer with finishLoad or loadFailed to
 * clear the loading flag before another request can go out. The first page needs
 * performRefreshData or reset, since the can-load-more flag starts false.
 */
package jp.ne.gallenor.got.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewWithLoadMore extends RecyclerView {

    private RecyclerViewLoadMoreScroll onScrollListener;

    public RecyclerViewWithLoadMore(Context context) {
        super(context);
    }

    public RecyclerViewWithLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWithLoadMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addLoadMoreListener(OnLoadMoreListener listener) {
        // Captures the layout manager set at this moment, so set one on the view before adding the
        // listener.
        onScrollListener = new RecyclerViewLoadMoreScroll(getLayoutManager(), listener);
        addOnScrollListener(onScrollListener);
    }

    /**
     * The loaded count moves the offset on after a full page; canLoadMore then decides whether
     * scrolling loads more.
     */
    public void finishLoad(int lengLoaded, boolean canLoadMore) {
        if (onScrollListener != null) {
            onScrollListener.finishLoad(lengLoaded);
            onScrollListener.finishLoad(canLoadMore);
        }
    }

    public void loadFailed() {
        if (onScrollListener != null) {
            onScrollListener.loadFailed();
        }
    }

    public void reset() {
        if (onScrollListener != null) {
            onScrollListener.reset();
        }
    }

    public void performRefreshData() {
        if (onScrollListener != null) {
            onScrollListener.performRefreshData();
        }
    }

    public boolean isLoading() {
        if (onScrollListener != null) {
            return onScrollListener.isLoading();
        } else {
            return false;
        }
    }

    public void release() {
        if (onScrollListener != null) {
            // Drops the listener's references, then detaches it so no further scroll events reach
            // it.
            onScrollListener.release();
            removeOnScrollListener(onScrollListener);
        }
    }

    public class RecyclerViewLoadMoreScroll extends OnScrollListener {

        private OnLoadMoreListener onLoadMoreListener;

        private LayoutManager mLayoutManager;

        private boolean isLoading = false;
        private boolean isCanLoadMore;
        /**
         * Page size; a load that returns exactly this many items counts as a full page.
         */
        private int mLimit = 20;

        // Ban đầu là = 0, khi load xong thì bằng mOffset + mLimit
        private int mOffset = 0;
        private int deltaItemNum;// kích thước mỗi mục mà loadmore bắt đầu
        private int totalItemCount, lastVisibleItem;
        /**
         * When true, a list holding only one item counts as empty and never triggers a load.
         */
        private boolean hasHeader = false;

        public RecyclerViewLoadMoreScroll(GridLayoutManager layoutManager) {
            this.mLayoutManager = layoutManager;
            this.deltaItemNum = layoutManager.getSpanCount();
        }

        public RecyclerViewLoadMoreScroll(LinearLayoutManager layoutManager) {
            this.mLayoutManager = layoutManager;
            this.deltaItemNum = 5;
        }

        public RecyclerViewLoadMoreScroll(LayoutManager layoutManager, OnLoadMoreListener listener) {
            this.mLayoutManager = layoutManager;
            this.onLoadMoreListener = listener;
            if (layoutManager != null) {
                // GridLayoutManager extends LinearLayoutManager, so a grid also takes the first
                // branch and gets 3; onScrolled replaces that with the span count on each scroll.
                if (layoutManager instanceof LinearLayoutManager) {
                    deltaItemNum = 3;
                } else if (layoutManager instanceof GridLayoutManager) {
                    deltaItemNum = ((GridLayoutManager) layoutManager).getSpanCount();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            totalItemCount = mLayoutManager.getItemCount();
            if (mLayoutManager instanceof GridLayoutManager) {
                lastVisibleItem = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
                deltaItemNum = ((GridLayoutManager) mLayoutManager).getSpanCount();
            } else if (mLayoutManager instanceof LinearLayoutManager) {
                lastVisibleItem = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
            }

            // With a linear manager, 20 items and last visible position 17 give 20 <= 17 + 3, so
            // the next page is requested; at position 16 it is not.
            if (!isLoading && isCanLoadMore && totalItemCount != getInitItemCount()
                    && (totalItemCount <= (lastVisibleItem + deltaItemNum))) {
                if (onLoadMoreListener != null) {
                    // Set before the callback so scroll events during the load don't request the
                    // same page again.
                    isLoading = true;
                    onLoadMoreListener.onLoadMore(mOffset, mLimit);
                }
            }
        }

        public void finishLoad(int lengLoaded) {
            isLoading = false;
            // With limit 20 and offset 0, loading 20 items moves the offset to 20 for the next
            // request; loading 12 stops further loads and keeps the offset.
            if (lengLoaded == mLimit) {
                isCanLoadMore = true;
                mOffset = mOffset + mLimit;
            } else {
                isCanLoadMore = false;
            }
        }

        public void finishLoad(boolean canLoadMore) {
            isLoading = false;
            isCanLoadMore = canLoadMore;
        }

        public void loadFailed() {
            isLoading = false;
            // The offset is unchanged, so the next scroll near the end retries the same page.
            isCanLoadMore = true;
        }

        public void reset() {
            isLoading = false;
            isCanLoadMore = true;
            mOffset = 0;

        }

        public void performRefreshData() {
            // Back to offset 0, then the first page is requested at once without waiting for a
            // scroll.
            reset();
            if (onLoadMoreListener != null) {
                onLoadMoreListener.onLoadMore(mOffset, mLimit);
            }
        }


        public boolean isLoading() {
            return isLoading;
        }

        public void setLimit(int limit) {
            this.mLimit = limit;
        }

        private int getInitItemCount() {
            return hasHeader ? 1 : 0;
        }

        public void setHasHeader(boolean hasHeader) {
            this.hasHeader = hasHeader;
        }

        public void release() {
            onLoadMoreListener = null;
            mLayoutManager = null;
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int offset, int limit);
    }
}
