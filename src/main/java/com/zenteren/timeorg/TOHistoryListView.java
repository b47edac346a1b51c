/*
 * Extends ListView with a pinned section header drawn over the top of the list. The header view is
 * measured and laid out along with the list. After each layout, its state and content come from
 * the adapter through getPinnedHeaderState and configurePinnedHeader for the first visible
 * position. dispatchDraw paints the header after the rows so it covers them. Only a
 * TOHistoryYearAdapter gets this behaviour, and setAdapter also registers it as the scroll
 * listener.
 */
package com.zenteren.timeorg;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class TOHistoryListView extends ListView
{
    // used for pinned header support
    private View							mHeaderView = null;
    /**
     * Set by configureHeaderView; dispatchDraw draws the header only while this is true.
     */
    private boolean							mHeaderViewVisible;

    /**
     * Measured size of the header, taken in onMeasure and used for every layout call on it.
     */
    private int								mHeaderViewWidth;
    private int								mHeaderViewHeight;

    /**
     * Non-null only when the adapter set is a TOHistoryYearAdapter.
     */
    private TOHistoryYearAdapter adapter;

    public TOHistoryListView(Context context)
    {
        super(context);
    }

    public TOHistoryListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TOHistoryListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Set a header view that sticks to the top. It is updated through
     * {@link TOHistoryYearAdapter#configurePinnedHeader(View, int)}.
     */
    public void setPinnedHeaderView(View view)
    {
        // The header stays hidden until the next layout decides its state.
        mHeaderViewVisible = false;
        mHeaderView = view;

        if (mHeaderView != null)
        {
            // Disable vertical fading when the pinned header is present
            setFadingEdgeLength(0);
        }

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mHeaderView != null)
        {
            // The header is measured with the list's own specs, so it can be as wide as the list.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        if (mHeaderView != null)
        {
            // Puts the header at the top before the adapter state can move or hide it.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int position)
    {
        if (mHeaderView == null)
        {
            return;
        }

        // Needs an adapter set through setAdapter. GONE hides the header, VISIBLE pins it at the
        // top, and PUSHED_UP lets the next section push it up.
        int state = adapter.getPinnedHeaderState(position);
        switch (state)
        {
            case TOHistoryYearAdapter.PINNED_HEADER_GONE:
            {
                mHeaderViewVisible = false;
                break;
            }

            case TOHistoryYearAdapter.PINNED_HEADER_VISIBLE:
            {
                adapter.configurePinnedHeader(mHeaderView, position);
                // Lays the header out again only when it has moved, for example after being pushed
                // up.
                if (mHeaderView.getTop() != 0)
                {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderViewVisible = true;
                break;
            }

            case TOHistoryYearAdapter.PINNED_HEADER_PUSHED_UP:
            {
                View firstView = getChildAt(0);
                // With no child rows, the visibility stays as it was.
                if (firstView != null)
                {
                    // Example: with a 40 px header and the first row's bottom at 25, headerTop is
                    // -15. The header then spans -15 to 25, ending where that row ends.
                    int bottom = firstView.getBottom();
                    int itemHeight = mHeaderView.getHeight();
                    int headerTop;
                    if (bottom < itemHeight)
                    {
                        // Push the header up
                        headerTop = bottom - itemHeight;
                    }
                    else
                    {
                        headerTop = 0;
                    }
                    adapter.configurePinnedHeader(mHeaderView, position);
                    if (mHeaderView.getTop() != headerTop)
                    {
                        mHeaderView.layout(0, headerTop, mHeaderViewWidth,
                                mHeaderViewHeight + headerTop);
                    }
                    mHeaderViewVisible = true;
                }
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible)
        {
            // Drawn after the rows, so the header covers them.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        if (adapter instanceof TOHistoryYearAdapter)
        {
            // Clears the previous year adapter's scroll listener before the new one takes its
            // place.
            if (this.adapter != null)
            {
                setOnScrollListener(null);
            }
            this.adapter = (TOHistoryYearAdapter) adapter;
            // The adapter receives the list's scroll events.
            setOnScrollListener((TOHistoryYearAdapter) adapter);

            // A temporary footer present during setAdapter makes the list wrap the adapter
            View wrapper = new View(getContext());
            super.addFooterView(wrapper);
            super.setAdapter(this.adapter);
            super.removeFooterView(wrapper);
        }
        else
        {
            // Other adapters are passed straight to ListView with no pinned-header handling.
            this.adapter = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    public ListAdapter getAdapter()
    {
        // Returns the year adapter itself rather than any wrapper ListView holds around it.
        return this.adapter != null ? this.adapter : super.getAdapter();
    }
}
