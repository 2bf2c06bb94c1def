package com.beltevan.qingyu.definewidget;

/**
 * Holder of the pull-to-refresh callback that fragments implement (BaseFragment); the app's lists
 * refresh through PullToRefreshListView, so only the callback is used.
 */
public final class RefreshListView {

	private RefreshListView() {
	}

	/** Called when the user asks a list to refresh. */
	public interface IOnRefreshListener {
		void OnRefresh();
	}
}
