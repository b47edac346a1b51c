/*
 * Supplies four settings fragments to a view pager by position and tracks which fragment is
 * currently attached at each position. instantiateItem records each fragment the pager shows and
 * destroyItem drops it, so getRegisteredFragment returns a live page or null for positions not
 * attached.
 */
package com.zenteren.timeorg;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * The Class TOSettingsAdapter.
 */
public class TOSettingsAdapter extends FragmentPagerAdapter
{

    /** The registered fragments. */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    /**
     * Instantiates a new TO settings adapter.
     * 
     * @param fm
     *            the fm
     */
    public TOSettingsAdapter( FragmentManager fm )
    {
        super( fm );
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem( int position )
    {
        // Positions 0 to 3 map to the main, work time, time picker and backup settings; any other
        // position yields null.
        switch ( position )
        {
            case 0:
                return new TOFragmentSettingsMain();

            case 1:
                return new TOFragmentSettingsWorktime();

            case 2:
                return new TOFragmentSettingsTimepicker();

            case 3:
                return new TOFragmentSettingsBackup();

            default:
                return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentPagerAdapter#instantiateItem(android.view.ViewGroup, int)
     */
    @Override
    public Object instantiateItem( ViewGroup container, int position )
    {
        // The superclass may hand back a fragment the fragment manager already holds instead of
        // calling getItem, so registering here captures the instance actually shown.
        Fragment fragment = (Fragment)super.instantiateItem( container, position );
        registeredFragments.put( position, fragment );
        return fragment;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentPagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
     */
    @Override
    public void destroyItem( ViewGroup container, int position, Object object )
    {
        // Removing the entry first means getRegisteredFragment returns null once the page is
        // destroyed.
        registeredFragments.remove( position );
        super.destroyItem( container, position, object );
    }

    /**
     * Gets the registered fragment.
     * 
     * @param position
     *            the position
     * @return the registered fragment
     */
    public Fragment getRegisteredFragment( int position )
    {
        return registeredFragments.get( position );
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount()
    {
        // Must equal the number of cases getItem handles.
        return 4;
    }

}
