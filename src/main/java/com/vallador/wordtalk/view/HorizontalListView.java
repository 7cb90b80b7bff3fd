/*
 * Keeps two scroll offsets: mNextX, the offset wanted, and mCurrentX, the offset last laid out.
 * Drags, flings and the Scroller only change mNextX and request a layout; onLayout clamps it
 * between 0 and mMaxX, shifts by dx = mCurrentX - mNextX, drops children that fall out of view
 * into mRemovedViewQueue, fills the gaps from the adapter with those views, then places the
 * children from mDisplayOffset. While a fling is running every layout posts another one. A data
 * change is applied on the next layout by resetting to the start.
 */
package com.vallador.wordtalk.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * List that lays its adapter's views out left to right and scrolls horizontally by drag and
 * fling. Only the views in sight are attached; views scrolled out are reused. Taps reach the item
 * views themselves; a horizontal drag past the touch slop is taken over for scrolling.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** Adapter position of the view just left of the first attached child. */
    private int mLeftViewIndex = -1;
    /** Adapter position of the view just right of the last attached child. */
    private int mRightViewIndex = 0;
    /**
     * The offset the children currently sit at; onLayout sets it to mNextX once they have been
     * moved.
     */
    private int mCurrentX;
    /**
     * Wanted scroll offset in pixels from the start; raised by dragging or flinging left and
     * clamped in onLayout.
     */
    private int mNextX;
    /** Largest scroll offset; known once the last item has been laid out. */
    private int mMaxX = Integer.MAX_VALUE;
    /** Left edge of the first attached child. */
    private int mDisplayOffset = 0;
    /**
     * Set by the data observer so that the next onLayout resets and refills from position 0.
     */
    private boolean mDataChanged = false;

    /**
     * Views taken off either end are offered back to getView as convertView; one queue serves both
     * ends, so a view can return at another position.
     */
    private final Queue<View> mRemovedViewQueue = new LinkedList<View>();
    private final Scroller mScroller;
    private final GestureDetector mGesture;
    /**
     * Horizontal movement, in pixels, needed before a touch counts as a drag.
     */
    private final int mTouchSlop;
    private float mDownX;
    private boolean mIsBeingDragged;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A change only marks the data; the reset itself happens in the following onLayout.
            mDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is dropped at once rather than on the next layout.
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling so the list can be caught mid-scroll.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging left by 30 px adds
                // 30 to mNextX.
                mNextX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // While the end is still unknown, mMaxX is Integer.MAX_VALUE and half of that
                // value is used as the fling's upper bound.
                int maxX = mMaxX == Integer.MAX_VALUE ? Integer.MAX_VALUE / 2 : mMaxX;
                // Velocity is negated: a leftward fling has negative velocityX but must raise the
                // offset.
                mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
                requestLayout();
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // The reset also drops children and queued views made by the previous adapter.
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // No selection in this list.
    }

    /** Drops all children and scrolls back to the start. */
    private void reset() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = Integer.MAX_VALUE;
        mScroller.forceFinished(true);
        mRemovedViewQueue.clear();
        // The in-layout removal is used because reset can run inside onLayout.
        removeAllViewsInLayout();
    }

    /** Without an exact height, the list is as tall as its first item. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An exact height is kept as measured; with no adapter or no items the super measurement
        // also stands.
        if (heightMode == MeasureSpec.EXACTLY || mAdapter == null || mAdapter.getCount() == 0) return;

        // The first item's view is built fresh, with no convertView, only to be measured; it is
        // never added as a child.
        View child = mAdapter.getView(0, null, this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // A fixed positive height in the item's params is used exactly; any other value lets the
        // item measure its own height without a bound.
        int childHeightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
        int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST) {
            // An AT_MOST limit caps the result; example: item 120 px plus padding 10 and 10 under
            // a 100 px limit gives 100.
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) return;

        // Because reset clears every child and offset, a data change also scrolls the list back to
        // position 0.
        if (mDataChanged) {
            reset();
            mDataChanged = false;
        }

        if (mScroller.computeScrollOffset()) {
            // While a fling runs, the Scroller's position replaces mNextX, overriding any drag
            // change made since the last layout.
            mNextX = mScroller.getCurrX();
        }
        // Reaching either end stops the fling; example: with mMaxX 500 a fling reaching 620 is
        // held at 500.
        if (mNextX < 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }
        if (mNextX > mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
        }

        // Example: mCurrentX 100 and mNextX 130 give dx -30, so every child moves 30 px left.
        int dx = mCurrentX - mNextX;
        // Removing comes first so the freed views can be reused by fillList in the same pass, and
        // positionItems moves all children after both steps.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        mCurrentX = mNextX;

        if (!mScroller.isFinished()) {
            // The next step is posted instead of called, so it runs after this layout pass has
            // ended.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void addAndMeasureChild(View child, int viewPos) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Views without params default to content width and full list height.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The last argument stops the add from requesting yet another layout while one is running.
        addViewInLayout(child, viewPos, params, true);

        int width = getWidth();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Measured against the list width and its height minus vertical padding.
        child.measure(childSpec(params.width, width), childSpec(params.height, height));
    }

    /**
     * Example: size 100 gives EXACTLY 100, MATCH_PARENT gives EXACTLY available, and WRAP_CONTENT
     * or any other negative value gives AT_MOST available.
     */
    private static int childSpec(int size, int available) {
        if (size >= 0) return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
    }

    private void fillList(int dx) {
        int edge = 0;
        // getChildAt returns null when there are no children, and the edge then stays 0.
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        // Edges are still in pre-shift coordinates, so dx is added to test where they will lie;
        // example: right edge 700, dx -50 and width 720 give 650 < 720, so another item is added.
        while (rightEdge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
            View child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();

            if (mRightViewIndex == mAdapter.getCount() - 1) {
                // The end becomes known once the last item is added: absolute right edge minus
                // width; example: mCurrentX 300, right edge 1000 and width 720 give 580, and a
                // list shorter than the width gets 0.
                mMaxX = Math.max(0, mCurrentX + rightEdge - getWidth());
            }
            mRightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, int dx) {
        // mLeftViewIndex -1 means position 0 is already attached, so nothing more can be added on
        // the left.
        while (leftEdge + dx > 0 && mLeftViewIndex >= 0) {
            View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            mLeftViewIndex--;
            // The first child's left edge moves left by each added width so positionItems starts
            // from the new first child.
            mDisplayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child whose right edge will be at or left of 0 after the shift is dropped, and the
        // offset grows by its width because the next child becomes first.
        while (child != null && child.getRight() + dx <= 0) {
            mDisplayOffset += child.getMeasuredWidth();
            mRemovedViewQueue.offer(child);
            removeViewInLayout(child);
            mLeftViewIndex++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        // A child whose left edge will be at or past the list width after the shift is dropped
        // from the right end.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            mRemovedViewQueue.offer(child);
            removeViewInLayout(child);
            mRightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() == 0) return;

        // Example: mDisplayOffset -40 and dx -30 put the first child's left edge at -70, with each
        // following child placed directly after the previous one.
        mDisplayOffset += dx;
        int left = mDisplayOffset;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
            left += childWidth;
        }
    }

    /** Every event feeds the scroll gestures; children still get it unless a drag is under way. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees every event before dispatch, including ones a child consumes,
        // so dragging over a child still scrolls.
        mGesture.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance from the down point is compared with the slop; past it
                // the parent is told not to intercept, and returning true takes the rest of the
                // gesture from the child.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mIsBeingDragged = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    /** Scrolling is handled in dispatchTouchEvent; claiming the events keeps the gesture here. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming every event keeps the rest of the gesture coming here even when no child took
        // the down event.
        return true;
    }
}
