package com.talvavex.sypusers.support;

/**
 * Called by PullToRefreshLayout: refresh on a pull down, loadMore on a pull up at the list's end.
 */
public interface BaseRefreshListener {
    void refresh();

    void loadMore();
}
