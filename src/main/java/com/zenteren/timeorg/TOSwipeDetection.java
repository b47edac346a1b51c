package com.zenteren.timeorg;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The Class TOSwipeDetection.
 */
public class TOSwipeDetection implements View.OnTouchListener
{
    /**
     * The Enum Action.
     */
    public static enum Action
    {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    /** The down x. */
    private float downX;

    /** The up x. */
    private float upX;

    /** The up y. */
    private float upY;

    /** The down y. */
    private float downY;

    /** The touch slop. */
    private int mTouchSlop;

    /** The swipe detected. */
    private Action mSwipeDetected = Action.None;

    /**
     * Instantiates a new TO swipe detection.
     * 
     * @param context
     *            the context
     */
    public TOSwipeDetection( Context context )
    {
        // The slop is scaled for screen density. Half of it is the horizontal threshold, for
        // example 16 px gives 8 px.
        mTouchSlop = ViewConfiguration.get( context ).getScaledTouchSlop();
    }

    /**
     * Returns whether a swipe was detected.
     * 
     * @return true, if a swipe was detected
     */
    public boolean swipeDetected()
    {
        return mSwipeDetected != Action.None;
    }

    /**
     * Returns the Action performed.
     * 
     * @return an Action objact if swipe detected or Action None if none performed
     */

    public Action getAction()
    {
        return mSwipeDetected;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        switch ( event.getAction() )
        {
            case MotionEvent.ACTION_DOWN:
                {
                    downX = event.getX();
                    downY = event.getY();
                    // Each new gesture clears the previous result. The result then stays set until
                    // the next DOWN.
                    mSwipeDetected = Action.None;
                    return false; // allow other events like Click to be processed

                }

            case MotionEvent.ACTION_MOVE:
                {
                    upX = event.getX();
                    upY = event.getY();

                    // deltaX is down minus current, so a negative value means the finger moved
                    // right.
                    float deltaX = downX - upX;

                    // horizontal swipe detection
                    if ( Math.abs( deltaX ) > mTouchSlop / 2 )
                    {
                        // left or right
                        if ( deltaX < 0 )
                        {
                            mSwipeDetected = Action.LR;
                        }
                        if ( deltaX > 0 )
                        {
                            mSwipeDetected = Action.RL;
                        }

                    }
                    return false; // allow other events like Click to be processed
                }
        }
        // Every path returns false, so the view still handles the touch itself. Callers read the
        // result through getAction.
        return false;
    }
}
