/*
 * Implemented by screens that page rows into a footerListView; both calls come from its scroll
 * callback.
 */
package com.taltetix.view;

/**
 * What a footerListView tells its screen: the end of the list was reached, or the list scrolled.
 */
public interface LoadMoreListener
{
	void onLoadMore();

	void onScroll();
}
