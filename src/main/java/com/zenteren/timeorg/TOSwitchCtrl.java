/*
 * Reports changes the user makes to a switch to a single listener. toggle covers taps, and
 * onTouchEvent covers thumb drags by comparing the checked state before and after the framework
 * handles the event.
 */
package com.zenteren.timeorg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

/**
 * The clock-in switch. The listener hears of a change made by the user, by a tap or by dragging
 * the thumb, with the new state; setChecked from code does not call it.
 */
public class TOSwitchCtrl extends Switch
{
    public interface OnChangeAttemptListener
    {
        void onChangeAttempted(boolean isChecked);
    }

    private OnChangeAttemptListener mListener = null;

    public TOSwitchCtrl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnChangeAttemptListener(OnChangeAttemptListener listener)
    {
        mListener = listener;
    }

    @Override
    public void toggle()
    {
        // The state is flipped first, so isChecked() already returns the new value the listener
        // receives.
        super.toggle();
        if (mListener != null)
            mListener.onChangeAttempted(isChecked());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // A drag of the thumb sets the state inside onTouchEvent; a tap toggles later through
        // performClick.
        boolean wasChecked = isChecked();
        boolean handled = super.onTouchEvent(ev);
        // Only a change made inside this event is reported here. A tap leaves the state alone at
        // this point and is reported once, through toggle.
        if (wasChecked != isChecked() && mListener != null)
            mListener.onChangeAttempted(isChecked());
        return handled;
    }
}
