package com.zenteren.timeorg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The Class TOSelectImageButton.
 */
public class TOSelectImageButton extends ImageButton
{

    /** The Constant TO_BUTTON_STATE_SET. */
    private static final int[] TO_BUTTON_STATE_SET = { R.attr.state_selected };

    /** The is selected. */
    private boolean isSelected = false;

    /**
     * Instantiates a new TO select image button.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public TOSelectImageButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ImageView#onCreateDrawableState(int)
     */
    @Override
    public int[] onCreateDrawableState( int extraSpace )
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
        // This rebuilds the drawable state through onCreateDrawableState so the image selector
        // reflects isSelected.
        refreshDrawableState();
    }
}
