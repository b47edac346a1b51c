package com.zenteren.timeorg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The Class TOSelectButton.
 */
public class TOSelectButton extends Button
{

    /** The Constant TO_BUTTON_STATE_SET. */
    private static final int[] TO_BUTTON_STATE_SET = { R.attr.state_selected };

    /** The is selected. */
    private boolean isSelected = false;

    /**
     * Instantiates a new TO select button.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public TOSelectButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.TextView#onCreateDrawableState(int)
     */
    @Override
    protected int[] onCreateDrawableState( int extraSpace )
    {
        // One extra slot is reserved so mergeDrawableStates has room for the custom selected
        // state.
        final int[] drawableState = super.onCreateDrawableState( extraSpace + 1 );
        if ( isSelected )
        {
            mergeDrawableStates( drawableState, TO_BUTTON_STATE_SET );
        }
        return drawableState;
    }

    /**
     * Sets the selected state of the button.
     * 
     * @param state
     *            the new selected state
     */
    public void SetSelectedState( boolean state )
    {
        isSelected = state;
        // This rebuilds the drawable state through onCreateDrawableState so the background
        // selector reflects isSelected.
        refreshDrawableState();
    }
}
