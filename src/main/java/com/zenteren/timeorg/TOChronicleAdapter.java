/*
 * Pager adapter with three fixed pages (chronicle main, detail and edit) that also keeps track of
 * the live fragment at each position. instantiateItem records the fragment and destroyItem drops
 * it, so getRegisteredFragment returns null for pages that do not currently exist.
 */
package com.zenteren.timeorg;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public class TOChronicleAdapter extends FragmentPagerAdapter {

	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	
    public TOChronicleAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) 
    {
   	    switch (position) 
	    {
            case 0: 
                return new TOFragmentChronicleMain();
            case 1: 
                return new TOFragmentChronicleDetail();
            case 2: 
                return new TOFragmentChronicleEdit();
            default:
                // Not reached through the pager, since getCount limits positions to 0–2.
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a fragment the FragmentManager already holds rather than
        // calling getItem, so recording it here also covers restored pages.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before destruction, so a destroyed page is never returned by
        // getRegisteredFragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }
    
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() { return 3; }

}
