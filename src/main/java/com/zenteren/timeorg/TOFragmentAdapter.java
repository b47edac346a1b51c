/*
 * Supplies the main pager's three pages, building a new fragment for position 0, 1 or 2 whenever
 * FragmentPagerAdapter asks for one. getCount caps positions at 3, so the null default is reached
 * only outside that range.
 */
package com.zenteren.timeorg;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The main pager: 0 start/stop, 1 chronicle, 2 settings.
 */
public class TOFragmentAdapter extends FragmentPagerAdapter
{
    public TOFragmentAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                return new TOFragmentStartStop();
            case 1:
                return new TOFragmentChronicle();
            case 2:
                return new TOFragmentSettings();
            default:
                return null;
        }
    }

    @Override
    public int getCount() { return 3; }
}
