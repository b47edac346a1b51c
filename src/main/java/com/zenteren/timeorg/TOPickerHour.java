package com.zenteren.timeorg;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The Class TOPickerHour.
 */
public class TOPickerHour extends TOPicker
{

    public TOPickerHour( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        for ( int i = 0; i < 24; i++ )
        {
            // Zero-padded to two digits so all items match the width measured from the first one.
            String item = String.format( "%1$02d", i );
            m_data.add( item );
        }
        // Must follow filling m_data, because computeTextSize reads the first item.
        computeTextSize();  // compute text size, for measure
    }

    /**
     * Instantiates a new wheel picker.
     * 
     * @param context
     *            the context
     */
    public TOPickerHour( Context context )
    {
        this( context, null );
    }
}
