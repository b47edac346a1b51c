package com.zenteren.timeorg;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class TOPicker.
 */
public class TOPicker extends View
{

    /** The m_view. */
    private View m_View;

    /** Listener for returning the selected value. */
    interface OnValueListener
    {
        /**
         * newVal is the clamped index into m_data, not the displayed text.
         */
        void OnValueChanged(View view, int newVal);
    }

    /** Align the item text in the middle. */
    public static final int ALIGN_CENTER = 0;

    /** Align the item text to the left. */
    public static final int ALIGN_LEFT = 1;

    /** Align the item text to the right. */
    public static final int ALIGN_RIGHT = 2;

    /** Listener for the selected value. */
    private OnValueListener m_valueListener;

    /** Text color for items except selected. */
    private int mItemTextColor;

    /** The m_selected item_colour. */
    private int m_selectedItem_colour;

    /** The m_painter. */
    private Paint m_painter;

    /** Text size for items except selected. */
    private int mItemTextSize;

    /** Space between items. Unit:pixel. */
    private int mItemSpace;

    /** Size for indicators. */
    private int mIndicatorSize;

    /** Align position for item text. */
    private int mItemAlign = ALIGN_LEFT;

    /** Text width for the wheel item. */
    private int mTextMaxWidth = 0;

    /** Text height for the wheel item. */
    private int mTextMaxHeight = 0;

    /** Height for wheel item. */
    private int mItemHeight;

    /** Distance to drawing-center. */
    private int mCenterX;

    /** The m_center y. */
    private int mCenterY;

    /** The m_scroll offset y. */
    private int mScrollOffsetY;

    /** The m_selected item position. */
    private int mSelectedItemPosition;

    /** The m_rect drawn. */
    private Rect mRectDrawn = new Rect();

    /** The m_rect indicator head. */
    private Rect mRectIndicatorHead = new Rect();

    /** The m_rect indicator foot. */
    private Rect mRectIndicatorFoot = new Rect();

    /** The m_max fling y. */
    private int m_MaxFlingY;

    /** The m_min fling y. */
    private int m_MinFlingY;

    /** The m_scroller. */
    private Scroller mScroller;

    /** The m_touch slop. */
    private int mTouchSlop;

    /** The m_min fling velocity. */
    private int mMinFlingVelocity;

    /** The m_velocity tracker. */
    private VelocityTracker mVelocityTracker = VelocityTracker.obtain();

    /** The is click. */
    private boolean mIsClick = false;

    /** The m_d down touch y. */
    private float mDownTouchY;

    /** The m_touch y. */
    private float mTouchY;

    /** The is force finish scroll. */
    private boolean isForceFinishScroll = false;

    /** The m_handler. */
    private final Handler m_Handler = new Handler();

    /** The m_total item cnt. */
    protected int m_TotalItemCnt = 11;

    /** The m_outer item cnt. */
    protected int m_OuterItemCnt = 5;

    /** The data containing the elements for the current picker */
    protected List<String> m_data = new ArrayList<String>();

    /** The m_camera. */
    private Camera mCamera;

    /** The m_matrix rotate. */
    private Matrix mMatrixRotate;

    /** The m_matrix depth. */
    private Matrix mMatrixDepth;

    /** The defines if the items are curved (show a curved look) */
    protected boolean isCurved = true;

    /**
     * Advances the scroll animation and reports the selected value once it has settled.
     */
    private final Runnable mUpdater = new Runnable()
    {
        // Runs on the main thread through m_Handler and re-posts itself instead of using
        // View.computeScroll.
        @Override
        public void run()
        {

            // The result is committed only once the scroller has stopped and the stop did not come
            // from a new touch. It runs before computeScrollOffset, so it fires on the run after
            // the scroller stored its final offset. Example: mItemHeight 40 and offset -80 move
            // the selection two items forward.
            if ( mScroller.isFinished() && !isForceFinishScroll )
            {
                setSelectedItemPosition( mSelectedItemPosition - mScrollOffsetY / mItemHeight );
                
                if( m_valueListener!=null )
                    m_valueListener.OnValueChanged(m_View, mSelectedItemPosition);
            }

            // computeScrollOffset returns true while an animation is active, so the updater
            // reposts itself about every 16 ms until the run after the scroller ends.
            if ( mScroller.computeScrollOffset() )
            {
                mScrollOffsetY = mScroller.getCurrY();
                m_Handler.postDelayed( mUpdater, 16 );
            }

            postInvalidate();

        }
    };

    /**
     * Instantiates a new wheel picker.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public TOPicker( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        mItemSpace = getResources().getDimensionPixelSize( R.dimen.PickerItemSpace );
        mItemTextSize = getResources().getDimensionPixelSize( R.dimen.PickerItemTextSize );
        mIndicatorSize = getResources().getDimensionPixelSize( R.dimen.PickerIndicatorSize );

        ViewConfiguration configuration = ViewConfiguration.get( context );
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        // Kept because inside the anonymous mUpdater, "this" would be the Runnable rather than the
        // view.
        m_View = this;

        mScroller = new Scroller( context );

        mCamera = new Camera();
        mMatrixRotate = new Matrix();
        mMatrixDepth = new Matrix();

        mItemTextColor = getResources().getColor( R.color.PickerColor );
        m_selectedItem_colour = getResources().getColor( R.color.PickerSelectedColor );

        m_painter = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.DITHER_FLAG );
        m_painter.setColor( mItemTextColor );
        m_painter.setStyle( Paint.Style.FILL );
        m_painter.setTextSize( mItemTextSize );

    }

    /**
     * Instantiates a new wheel picker.
     * 
     * @param context
     *            the context
     */
    public TOPicker( Context context )
    {
        this( context, null );
    }

    /**
     * Sets the listener.
     * 
     * @param vl
     *            the new listener
     */
    void setListener( OnValueListener vl )
    {
        m_valueListener = vl;
    }

    /**
     * Compute distance to end point.
     * 
     * @param remainder
     *            the remainder
     * @return the int
     */
    private int computeDistanceToEndPoint( int remainder )
    {
        // Snaps to the nearest item boundary. Java's % keeps the sign of the dividend, so
        // remainder has the scroll direction's sign. Example: height 40 and remainder 25 give 15,
        // reaching 40; remainder 10 gives -10, back to 0; remainder -25 with a negative offset
        // gives -15.
        if ( Math.abs( remainder ) > mItemHeight / 2 )
        {
            if ( mScrollOffsetY < 0 )
            {
                return -mItemHeight - remainder;
            }
            else
            {
                return mItemHeight - remainder;
            }
        }
        else
        {
            return -remainder;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        int action = event.getActionMasked();

        switch ( action )
        {
            case MotionEvent.ACTION_DOWN:
                if ( !isEnabled() )
                {
                    return super.onTouchEvent( event );
                }
                mDownTouchY = mTouchY = event.getY();

                // Keeps a scrolling parent from taking over vertical drags while the wheel is
                // touched.
                if ( getParent() != null )
                    getParent().requestDisallowInterceptTouchEvent( true );

                mVelocityTracker.clear();
                mVelocityTracker.addMovement( event );

                // Stopping a running fling cancels its pending commit, so the rows it passed are
                // kept here. isForceFinishScroll then makes the following ACTION_UP snap again,
                // even for a tap.
                if ( !mScroller.isFinished() )
                {
                    mScroller.abortAnimation();
                    m_Handler.removeCallbacks( mUpdater );
                    isForceFinishScroll = true;
                    setSelectedItemPosition( mSelectedItemPosition - mScrollOffsetY / mItemHeight );
                }

                // Offsets are always relative to mSelectedItemPosition, so each gesture starts
                // from 0.
                mScrollOffsetY = 0;

                super.onTouchEvent( event );
                // Returning true on DOWN claims the gesture so MOVE and UP are delivered here.
                return true;

            case MotionEvent.ACTION_MOVE:
                float moveY = event.getY();
                // Movement inside the touch slop counts as a tap and does not scroll, unless the
                // wheel has already moved.
                if ( Math.abs( mDownTouchY - moveY ) < mTouchSlop && mScrollOffsetY == 0 )
                {
                    mIsClick = true;
                }
                else
                {
                    mIsClick = false;
                    mVelocityTracker.addMovement( event );

                    float touchDelta = moveY - mTouchY;
                    // mTouchY advances only when a step is applied, so sub-pixel moves add up
                    // until they exceed 1 px.
                    if ( Math.abs( touchDelta ) > 1 )
                    {
                        mScrollOffsetY += touchDelta;
                        mTouchY = moveY;
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if ( getParent() != null )
                    getParent().requestDisallowInterceptTouchEvent( false );

                if ( !mIsClick || isForceFinishScroll )
                {
                    mVelocityTracker.addMovement( event );
                    // The units are 1000, so velocity is in pixels per second.
                    mVelocityTracker.computeCurrentVelocity( 1000 );
                    isForceFinishScroll = false;
                    float velocityY = mVelocityTracker.getYVelocity();
                    if ( Math.abs( velocityY ) > mMinFlingVelocity )
                    {
                        // Fling is bounded by m_MinFlingY and m_MaxFlingY so it cannot pass the
                        // first or last item. Its end point is then moved onto an item boundary.
                        mScroller.fling( 0, mScrollOffsetY, 0, (int)velocityY, 0, 0, m_MinFlingY, m_MaxFlingY );
                        mScroller.setFinalY( mScroller.getFinalY() + computeDistanceToEndPoint( mScroller.getFinalY() % mItemHeight ) );
                    }
                    else
                    {
                        int remainder = mScrollOffsetY % mItemHeight;
                        int distance = computeDistanceToEndPoint( remainder );
                        mScroller.startScroll( 0, mScrollOffsetY, 0, distance );
                    }

                    // mUpdater drives the animation and commits the new position when it finishes.
                    m_Handler.post( mUpdater );
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if ( getParent() != null )
                    getParent().requestDisallowInterceptTouchEvent( false );
                break;
        }

        return super.onTouchEvent( event );
    }

    /**
     * Compute text size.
     */
    protected void computeTextSize()
    {
        Paint.FontMetrics fontMetrics = m_painter.getFontMetrics();

        // Only the first item is measured, so every item needs the same width. m_data must not be
        // empty here.
        mTextMaxWidth = (int)m_painter.measureText( m_data.get( 0 ) );
        mTextMaxHeight = (int)( fontMetrics.bottom - fontMetrics.top );
    }

    /**
     * Measure size.
     * 
     * @param mode
     *            the mode
     * @param size
     *            the size
     * @param limit
     *            the limit
     * @return the int
     */
    private int measureSize( int mode, int size, int limit )
    {
        int result;
        // EXACTLY uses the given size. AT_MOST uses the smaller of content and given size.
        // UNSPECIFIED uses the content size.
        if ( mode == MeasureSpec.EXACTLY )
        {
            result = size;
        }
        else
        {
            result = limit;
            if ( mode == MeasureSpec.AT_MOST )
            {
                result = Math.min( result, size );
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int modeWidth = MeasureSpec.getMode( widthMeasureSpec );
        int modeHeight = MeasureSpec.getMode( heightMeasureSpec );

        int sizeWidth = MeasureSpec.getSize( widthMeasureSpec );
        int sizeHeight = MeasureSpec.getSize( heightMeasureSpec );

        int measuredWidth;
        int measuredHeight;

        int textMaxWidth = mTextMaxWidth;
        int textMaxHeight = mTextMaxHeight;

        // Example: text height 30, item space 10 and 11 items give 330 + 100 = 430. mItemHeight is
        // then 430 / 11 = 39, rounded down.
        int contentHeight = textMaxHeight * m_TotalItemCnt + mItemSpace * ( m_TotalItemCnt - 1 );
        mItemHeight = contentHeight / m_TotalItemCnt;

        int contentWidth = textMaxWidth;

        measuredWidth = contentWidth + ( getPaddingLeft() + getPaddingRight() );
        measuredHeight = contentHeight + ( getPaddingTop() + getPaddingBottom() );

        measuredWidth = measureSize( modeWidth, sizeWidth, measuredWidth );
        measuredHeight = measureSize( modeHeight, sizeHeight, measuredHeight );

        mCenterX = measuredWidth / 2;
        mCenterY = measuredHeight / 2;

        // mRectDrawn must be set before the compute calls below, which all read it.
        // computeDrawnCenter replaces the mCenterX and mCenterY just set.
        mRectDrawn.set( getPaddingLeft(), getPaddingTop(), measuredWidth - getPaddingRight(), measuredHeight - getPaddingBottom() );

        updateItemTextAlign();
        computeDrawnCenter();
        computeIndicatorRect();
        // Needs mItemHeight, so it has to follow its calculation above.
        computeFlingLimitY();

        setMeasuredDimension( measuredWidth, measuredHeight );
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw( Canvas canvas )
    {
        // Draws m_OuterItemCnt rows above and below the selection. Whole rows scrolled shift the
        // start index. Example: selection 10, offset -50, height 40 give 50/40 = 1, so the start
        // is 1 - 5 + 10 = 6.
        int drawnDataStartPos = -mScrollOffsetY / mItemHeight - m_OuterItemCnt + mSelectedItemPosition;
        int drawnOffsetPos = -m_OuterItemCnt;
        // Items use the item colour; the indicator bars below set the paint to black.
        m_painter.setColor( mItemTextColor );
        for ( int drawnDataPos = drawnDataStartPos; drawnDataPos < drawnDataStartPos + m_TotalItemCnt; drawnDataPos++, drawnOffsetPos++ )
        {
            String data = "";
            // Indices outside m_data draw an empty string, leaving blank rows at the ends of the
            // wheel.
            if ( drawnDataPos >= 0 && drawnDataPos < m_data.size() )
            {
                data = m_data.get( drawnDataPos );
            }
            // offset % mItemHeight is the part of a row not yet scrolled past. For example -50
            // gives -10.
            int drawnItemCenterY = mCenterY + ( drawnOffsetPos * mItemHeight ) + mScrollOffsetY % mItemHeight;

            int distanceToCenter = 0;

            // Alpha is 255 at the center and fades linearly to 0 at distance mCenterY. Negative
            // values further out are clamped to 0.
            int transparentParam = (int)( ( mCenterY - Math.abs( mCenterY - drawnItemCenterY ) ) * 1.0f / mCenterY * 255 );
            transparentParam = transparentParam < 0 ? 0 : transparentParam;

            if ( isCurved )
            {
                // ratio is 1 at the center and falls toward the edge. It becomes a tilt of up to
                // ±90 degrees, and items below the center get a negative angle.
                float ratio = ( mCenterY - Math.abs( mCenterY - drawnItemCenterY ) - mRectDrawn.top ) * 1.0f / ( mCenterY - mRectDrawn.top );

                int unit = 0;
                if ( drawnItemCenterY > mCenterY )
                {
                    unit = 1;
                }
                else if ( drawnItemCenterY < mCenterY )
                {
                    unit = -1;
                }

                float degree = -( 1 - ratio ) * 90 * unit;
                if ( degree < -90 )
                {
                    degree = -90;
                }
                if ( degree > 90 )
                {
                    degree = 90;
                }

                // Example: half height 200 and 30 degrees give a projected offset of sin(30)*200 =
                // 100 and a depth of 200 - 173.2, cast to 26.
                distanceToCenter = computeSpace( degree );

                int transX = mCenterX;
                int transY = mRectDrawn.centerY() - distanceToCenter;

                // rotate
                mCamera.save();
                mCamera.rotateX( degree );
                mCamera.getMatrix( mMatrixRotate );
                mCamera.restore();
                // The pre- and post-translate make the camera rotate about (transX, transY)
                // instead of the canvas origin.
                mMatrixRotate.preTranslate( -transX, -transY );
                mMatrixRotate.postTranslate( transX, transY );

                // depth
                mCamera.save();
                mCamera.translate( 0, 0, computeDepth( degree ) );
                mCamera.getMatrix( mMatrixDepth );
                mCamera.restore();

                mMatrixDepth.preTranslate( -transX, -transY );
                mMatrixDepth.postTranslate( transX, transY );

                mMatrixRotate.postConcat( mMatrixDepth );

                // When curved, the text is placed at the projected position, not at the flat row
                // position.
                drawnItemCenterY = mCenterY - distanceToCenter;
            }

            m_painter.setAlpha( transparentParam );

            canvas.save();
            // Clipping keeps rotated text inside the padded area.
            canvas.clipRect( mRectDrawn );
            if ( isCurved )
            {
                canvas.concat( mMatrixRotate );
            }
            canvas.drawText( data, mCenterX, drawnItemCenterY, m_painter );
            canvas.restore();

        }
        // draw indicator
        m_painter.setColor( Color.BLACK );
        m_painter.setStyle( Paint.Style.FILL );
        // Drawn after the items so the two bars lie on top of them.
        canvas.drawRect( mRectIndicatorHead, m_painter );
        canvas.drawRect( mRectIndicatorFoot, m_painter );

    }

    /**
     * Compute vertical distance to the wheel center.
     * 
     * @param degree
     *            the degree
     * @return the int
     */
    private int computeSpace( float degree )
    {
        // This is the position of a point at this angle on a wheel with a radius of half the drawn
        // height.
        return (int)( Math.sin( Math.toRadians( degree ) ) * ( mRectDrawn.height() / 2 ) );
    }

    /**
     * Compute depth of wheel.
     * 
     * @param degree
     *            the degree
     * @return the int
     */
    private int computeDepth( float degree )
    {
        // This depth grows from 0 at the center to the full radius at ±90 degrees, which pushes
        // the outer items back.
        return (int)( mRectDrawn.height() / 2 - Math.cos( Math.toRadians( degree ) ) * ( mRectDrawn.height() / 2 ) );
    }

    /**
     * Gets the wheel item selected position.
     * 
     * @return the selected item position
     */
    protected int getSelectedItemPosition()
    {
        return mSelectedItemPosition;
    }

    /**
     * Sets the current wheel item selected position.
     * 
     * @param position
     *            the position
     */
    protected void setSelectedItemPosition( int position )
    {
        if ( !mScroller.isFinished() )
        {
            mScroller.abortAnimation();
        }
        mSelectedItemPosition = position;
        // The position is clamped to 0 .. m_data.size() - 1. The offset resets to 0 because
        // offsets are measured from this position.
        if ( mSelectedItemPosition < 0 )
        {
            mSelectedItemPosition = 0;
        }
        else if ( mSelectedItemPosition >= m_data.size() )
        {
            mSelectedItemPosition = m_data.size() - 1;
        }
        mScrollOffsetY = 0;
        computeFlingLimitY();
        postInvalidate();
    }

    /**
     * Sets the item align.
     * 
     * @param align
     *            the new item align
     */
    public void setItemAlign( int align )
    {
        mItemAlign = align;
        updateItemTextAlign();
        computeDrawnCenter();
    }

    /**
     * Update item text align.
     */
    private void updateItemTextAlign()
    {
        switch ( mItemAlign )
        {
            case ALIGN_LEFT:
                m_painter.setTextAlign( Paint.Align.LEFT );
                break;

            case ALIGN_RIGHT:
                m_painter.setTextAlign( Paint.Align.RIGHT );
                break;

            default:
            case ALIGN_CENTER:
                m_painter.setTextAlign( Paint.Align.CENTER );
                break;
        }
    }

    /**
     * Compute drawn center according to {@link #mItemAlign}.
     */
    private void computeDrawnCenter()
    {
        switch ( mItemAlign )
        {
            case ALIGN_LEFT:
                mCenterX = mRectDrawn.left;
                break;

            case ALIGN_RIGHT:
                mCenterX = mRectDrawn.right;
                break;

            default:
            case ALIGN_CENTER:
                mCenterX = mRectDrawn.centerX();
                break;
        }

        // ascent is negative and descent positive, so this centers the text on the row. Example:
        // ascent -28 and descent 8 put the baseline 10 px below the center.
        mCenterY = (int)( mRectDrawn.centerY() - ( m_painter.ascent() + m_painter.descent() ) / 2 );
    }

    /**
     * Compute indicator rect.
     */
    private void computeIndicatorRect()
    {
        int halfIndicatorSize = mIndicatorSize / 2;
        // The bars sit half an item below and above the center and frame the selected row.
        int lineHeadCenterY = mRectDrawn.centerY() + mItemHeight / 2;
        int lineFootCenterY = mRectDrawn.centerY() - mItemHeight / 2;
        mRectIndicatorHead.set( mRectDrawn.left, lineHeadCenterY - halfIndicatorSize, mRectDrawn.right, lineHeadCenterY + halfIndicatorSize );
        mRectIndicatorFoot.set( mRectDrawn.left, lineFootCenterY - halfIndicatorSize, mRectDrawn.right, lineFootCenterY + halfIndicatorSize );
    }

    /**
     * Compute fling max and min y.
     */
    private void computeFlingLimitY()
    {
        // A positive offset moves toward lower indices. Example: 24 items, position 5, height 40
        // give min -720, which reaches index 23, and max 200, which reaches index 0.
        int currentItemOffset = mSelectedItemPosition * mItemHeight;
        m_MinFlingY = -mItemHeight * ( m_data.size() - 1 ) + currentItemOffset;
        m_MaxFlingY = currentItemOffset;
    }
}
