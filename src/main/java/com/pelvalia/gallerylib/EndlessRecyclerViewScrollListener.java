package com.pelvalia.gallerylib;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page once the last visible item comes within visibleThreshold of the end of
 * the list. Pages are counted from 0; a list that already holds startingItemCount items has had
 * its first pages loaded. A page that brings nothing stops the paging, and removed items do not
 * restart it.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private final RecyclerView.LayoutManager _layoutManager;
    private final int _visibleThreshold;
    private int _currentPage;
    private int _previousTotalItemCount;
    private boolean _loading;

    public EndlessRecyclerViewScrollListener(RecyclerView.LayoutManager layoutManager, int visibleThreshold, int itemsPerPage, int startingItemCount) {
        _layoutManager = layoutManager;
        _visibleThreshold = visibleThreshold;
        _currentPage = Math.max(0, (startingItemCount + itemsPerPage - 1) / itemsPerPage - 1);
        _previousTotalItemCount = startingItemCount;
        _loading = startingItemCount == 0;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = _layoutManager.getItemCount();
        int lastVisibleItemPosition = ((LinearLayoutManager) _layoutManager).findLastVisibleItemPosition();

        if (totalItemCount < _previousTotalItemCount) {
            _previousTotalItemCount = totalItemCount;
        }
        if (_loading && totalItemCount > _previousTotalItemCount) {
            _loading = false;
            _previousTotalItemCount = totalItemCount;
        }
        if (!_loading && lastVisibleItemPosition + _visibleThreshold > totalItemCount) {
            _currentPage++;
            _loading = true;
            onLoadMore(_currentPage, totalItemCount);
        }
    }
}
