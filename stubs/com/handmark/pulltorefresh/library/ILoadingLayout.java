/*
 * Stand-in for com.handmark.pulltorefresh.library.ILoadingLayout of Android-PullToRefresh, which no
 * registry here serves: the text of the loading indicator that PullToRefreshBase shows while the
 * user pulls and while a refresh runs.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    /** The line under the indicator's state text, e.g. the time of the last refresh. */
    void setLastUpdatedLabel(CharSequence label);
}
