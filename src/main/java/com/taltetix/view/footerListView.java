/*
 * Registers itself as its own scroll listener and passes every scroll callback to the
 * LoadMoreListener. A loading flag blocks repeat requests until the screen calls loadComplete().
 * The footer is optional: it is hidden when added and shown only while a load runs.
 */
package com.taltetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener for more rows once it is scrolled to its end, showing the
 * footer given to setLoadingView until loadComplete().
 */
public class footerListView extends ListView implements AbsListView.OnScrollListener
{
	private LoadMoreListener listener;
	private View footerView;
	private boolean loading;

	public footerListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// ListView keeps a single OnScrollListener, so setting another one later replaces this one
		// and load requests stop.
		setOnScrollListener(this);
	}

	public void setListener(LoadMoreListener listener)
	{
		this.listener = listener;
	}

	public void setLoadingView(int layoutId)
	{
		footerView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		addFooterView(footerView, null, false);
		footerView.setVisibility(View.GONE);
	}

	public void loadComplete()
	{
		loading = false;
		if (footerView != null)
			footerView.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (listener == null)
			return;
		listener.onScroll();
		// Only a list scrolled away from its top and down to its last row asks for more.
		if (!loading && firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
		{
			// The flag is set before onLoadMore, so no further scroll callback can ask again until
			// loadComplete(). For example, with 30 rows and no footer, first visible 22 plus 8
			// visible gives 30 ≥ 30, so a load starts. A first visible item of 0 never triggers,
			// so a list that fits on screen never asks. totalItemCount counts the footer, so when
			// one is set the footer row itself must come into view.
			loading = true;
			if (footerView != null)
				footerView.setVisibility(View.VISIBLE);
			listener.onLoadMore();
		}
	}
}
